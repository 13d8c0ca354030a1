/*
 * Declares the mod's deferred registers and the holders for its entities, items, one mob effect
 * and its sound events, and attaches those registers to the mod event bus. Entity and item
 * registers and holders are re-exported from EntityRegistry and ItemRegistry, while the effect and
 * every sound are registered here. Each sound goes through the sound helper, which picks the
 * sound's range from its name. Holders are created during static initialization but resolve only
 * once register has attached the registers and the registry events have fired, so code should call
 * get() only after that.
 */
package com.dorrolia.scorchedarchitect;

import com.dorrolia.scorchedarchitect.combat.ArmorFractureEffect;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.init.SovereignMenuRegistry;
import com.dorrolia.scorchedarchitect.item.MusicDiscs;
import com.dorrolia.scorchedarchitect.loot.AugmentLootModifier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Central registry references and registration for entities, items, effects, sounds, loot modifiers and menus.
 */
public final class ModContent {
    /**
     * ENTITIES and ITEMS are the same register objects as EntityRegistry.ENTITIES and
     * ItemRegistry.ITEMS, so the ENTITIES.register(bus) and ITEMS.register(bus) calls below also
     * register every entry added through those classes.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES = EntityRegistry.ENTITIES;
    public static final DeferredRegister<Item> ITEMS = ItemRegistry.ITEMS;
    /**
     * EFFECTS and SOUNDS must be declared above every holder that uses them, because static fields
     * initialize in textual order; if they came later, sound() would read a null SOUNDS and class
     * initialization would fail.
     */
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(BuiltInRegistries.MOB_EFFECT, ScorchedArchitectMod.MODID);
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, ScorchedArchitectMod.MODID);
    /**
     * ARCHITECT and the two solar system items are aliases of holders defined in the registry
     * classes, kept here so other code can reach them through one class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ScorchedArchitectEntity>> ARCHITECT =
            EntityRegistry.SCORCHED_ARCHITECT;
    public static final DeferredHolder<Item, Item> HANDHELD_SOLAR_SYSTEM =
            ItemRegistry.HANDHELD_SOLAR_SYSTEM;
    public static final DeferredHolder<Item, Item> SCORCHED_SOLAR_SYSTEM =
            ItemRegistry.SCORCHED_SOLAR_SYSTEM;
    /**
     * The constructor reference is only a supplier, so the ArmorFractureEffect instance is created
     * when the mob effect registry fires, not when this class loads.
     */
    public static final DeferredHolder<MobEffect, MobEffect> ARMOR_FRACTURE =
            EFFECTS.register("armor_fracture", ArmorFractureEffect::new);
    /**
     * Each sound(...) call adds one entry to SOUNDS. The string is both the registry path and the
     * sound id, so a name like "music.fracture" becomes scorchedarchitect:music.fracture and must
     * match the sound definitions the game loads.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FRACTURE_MUSIC =
            sound("music.fracture");
    public static final DeferredHolder<SoundEvent, SoundEvent> UNRAVELING_MUSIC =
            sound("music.unraveling");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRANSITION_MUSIC =
            sound("music.transition_swell");
    public static final DeferredHolder<SoundEvent, SoundEvent> PHASE_ONE =
            sound("music.construction");
    public static final DeferredHolder<SoundEvent, SoundEvent> PHASE_TWO =
            sound("music.inversion");
    public static final DeferredHolder<SoundEvent, SoundEvent> DESPERATION =
            sound("music.desperation");
    public static final DeferredHolder<SoundEvent, SoundEvent> DESPERATION_RISE =
            sound("music.desperation_rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> DESPERATION_FURY =
            sound("music.desperation_fury");
    public static final DeferredHolder<SoundEvent, SoundEvent> DESPERATION_NOT_MY_VOICE =
            sound("music.desperation_not_my_voice");
    public static final DeferredHolder<SoundEvent, SoundEvent> DESPERATION_BEFORE_I_BEND =
            sound("music.desperation_before_i_bend");
    public static final DeferredHolder<SoundEvent, SoundEvent> DESPERATION_BEHIND_MY_EYES =
            sound("music.desperation_behind_my_eyes");
    public static final DeferredHolder<SoundEvent, SoundEvent> DESPERATION_LEAVE_IT_HERE =
            sound("music.desperation_leave_it_here");
    public static final DeferredHolder<SoundEvent, SoundEvent> DESPERATION_THEN_I_HAVENT_LOST =
            sound("music.desperation_then_i_havent_lost");
    public static final DeferredHolder<SoundEvent, SoundEvent> FINAL_IMPACT =
            sound("music.final_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> FINALE =
            sound("music.curse_broken");
    /**
     * IMPACT and WARNING lack the "music." prefix, so they become fixed-range events at 96 blocks,
     * unlike the music holders around them.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPACT =
            sound("impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARNING =
            sound("warning");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASSEMBLY_MUSIC =
            sound("music.assembly");
    public static final DeferredHolder<SoundEvent, SoundEvent> RETALIATION_MUSIC =
            sound("music.retaliation");
    public static final DeferredHolder<SoundEvent, SoundEvent> AFTERMATH_MUSIC =
            sound("music.aftermath");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASSEMBLY_IMPACT =
            sound("assembly_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH_ROAR =
            sound("death_roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> RELEASE_CHIME =
            sound("release_chime");
    public static final DeferredHolder<SoundEvent, SoundEvent> AUTHORITY_FRACTURE =
            sound("authority_fracture");
    /**
     * RECALL_SOUND is named "portal_recall" without the prefix, so it is fixed-range even though
     * it sits next to the two music holders.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent>
            RECALL_MUSIC = sound("music.recall");
    public static final DeferredHolder<SoundEvent, SoundEvent>
            WAITING_MUSIC = sound("music.waiting");
    public static final DeferredHolder<SoundEvent, SoundEvent>
            RECALL_SOUND = sound("portal_recall");
    public static final DeferredHolder<SoundEvent, SoundEvent> RITUAL_BURN =
            sound("ritual_burn");
    public static final DeferredHolder<SoundEvent, SoundEvent> RITUAL_TRANSIT =
            sound("ritual_transit");
    public static final DeferredHolder<SoundEvent, SoundEvent> SNARE_LATCH =
            sound("snare_latch");
    public static final DeferredHolder<SoundEvent, SoundEvent> STONE_COLLAPSE =
            sound("stone_collapse");
    public static final DeferredHolder<SoundEvent, SoundEvent> NOVA_DROP =
            sound("supernova_drop");
    public static final DeferredHolder<SoundEvent, SoundEvent> NOVA_BLAST =
            sound("supernova_blast");
    /**
     * PEACE_0 to PEACE_8 are nine separate fields split into two groups, with no collection in
     * this class joining them, and all use the "music." prefix.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PEACE_0 =
            sound("music.peace_black_sand_stars");
    public static final DeferredHolder<SoundEvent, SoundEvent> PEACE_1 =
            sound("music.peace_returning_horizons");
    public static final DeferredHolder<SoundEvent, SoundEvent> PEACE_2 =
            sound("music.peace_ashes_to_stars");
    public static final DeferredHolder<SoundEvent, SoundEvent> PEACE_3 =
            sound("music.peace_freedom");
    public static final DeferredHolder<SoundEvent, SoundEvent>
            CHAIN_RUPTURE = sound("chain_rupture");
    public static final DeferredHolder<SoundEvent, SoundEvent> HANG_RUMBLE = sound("hang_rumble");
    public static final DeferredHolder<SoundEvent, SoundEvent> SNAP_WHOOSH = sound("snap_whoosh");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLAM_THUD = sound("slam_thud");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLADE_HANG = sound("blade_hang");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLADE_CUT = sound("blade_cut");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLADE_BITE = sound("blade_bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRAB_SNAP = sound("grab_snap");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEAM_FIRE = sound("beam_fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> STAGGER_BREAK = sound("stagger_break");
    public static final DeferredHolder<SoundEvent, SoundEvent>
            STAGGER_RECOVER = sound("stagger_recover");
    public static final DeferredHolder<SoundEvent, SoundEvent> HIT_RING = sound("hit_ring");
    public static final DeferredHolder<SoundEvent, SoundEvent> STARGAZING_LINK =
            sound("stargazing.star_link");
    public static final DeferredHolder<SoundEvent, SoundEvent> STARGAZING_COMPLETE =
            sound("stargazing.constellation_complete");
    public static final DeferredHolder<SoundEvent, SoundEvent> RAGE_ROAR =
            sound("rage_roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> PEACE_4 =
            sound("music.peace_ruins_after_battle");
    public static final DeferredHolder<SoundEvent, SoundEvent> PEACE_5 =
            sound("music.peace_windswept");
    public static final DeferredHolder<SoundEvent, SoundEvent> PEACE_6 =
            sound("music.peace_transformed_scale");
    public static final DeferredHolder<SoundEvent, SoundEvent> PEACE_7 =
            sound("music.peace_tipped_scale");
    public static final DeferredHolder<SoundEvent, SoundEvent> PEACE_8 =
            sound("music.peace_after_the_final_stand");

    /**
     * The private constructor keeps the class from being instantiated, since it only holds static
     * fields and methods.
     */
    private ModContent() {
    }

    // Music tracks use variable range; all other sounds carry a fixed 96-block range.
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        // The lambda runs when the sound registry fires, not when this helper is called, so each
        // SoundEvent is built lazily, but the holder it returns exists right away.
        return SOUNDS.register(name, () -> {
            // The id is built from the mod id and the same name passed to SOUNDS.register, so the
            // event's location always equals its registry key.
            Identifier id = Identifier.fromNamespaceAndPath(ScorchedArchitectMod.MODID, name);
            // The check is on an exact prefix: "music.recall" is variable-range, while
            // "stargazing.star_link" and "rage_roar" both fall to the fixed 96-block branch.
            return name.startsWith("music.")
                    ? SoundEvent.createVariableRangeEvent(id)
                    : SoundEvent.createFixedRangeEvent(id, 96.0F);
        });
    }

    /**
     * Must be called once from mod construction with the mod event bus, before the registry events
     * fire, so that every register here is attached in time.
     */
    public static void register(IEventBus bus) {
        // Loot modifier types and menu types are attached here too, so this one call covers all
        // content registers named in this class besides its own.
        AugmentLootModifier.TYPES.register(bus);
        // MusicDiscs.register() takes no bus, unlike the other calls, and runs before ENTITIES,
        // ITEMS, EFFECTS and SOUNDS are attached.
        MusicDiscs.register();
        SovereignMenuRegistry.MENUS.register(bus);
        ENTITIES.register(bus);
        ITEMS.register(bus);
        EFFECTS.register(bus);
        SOUNDS.register(bus);
    }
}
