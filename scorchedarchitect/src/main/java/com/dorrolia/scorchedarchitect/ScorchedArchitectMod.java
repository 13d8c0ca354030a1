/*
 * Mod entry point: the mod loader builds this class with the mod event bus and container, and the
 * constructor attaches every content register, config and mod-bus listener, then puts static
 * handler classes on the game bus. Deferred registers go to the mod bus, while gameplay handlers
 * go to NeoForge.EVENT_BUS. A JVM system property can add a test bootstrap that is loaded by
 * reflection. Two private listeners fill creative tabs and give each custom living entity type its
 * default attributes.
 */
package com.dorrolia.scorchedarchitect;

import com.mojang.logging.LogUtils;
import com.dorrolia.scorchedarchitect.combat.ArenaBindings;
import com.dorrolia.scorchedarchitect.combat.ArenaEntityDelivery;
import com.dorrolia.scorchedarchitect.combat.ArenaSurvival;
import com.dorrolia.scorchedarchitect.combat.ArmorEscrowService;
import com.dorrolia.scorchedarchitect.combat.ArmorFractureEffect;
import com.dorrolia.scorchedarchitect.combat.AugmentDamageEvents;
import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.combat.EncounterRecovery;
import com.dorrolia.scorchedarchitect.combat.EncounterShield;
import com.dorrolia.scorchedarchitect.combat.EquipmentLaw;
import com.dorrolia.scorchedarchitect.combat.FireStormTrial;
import com.dorrolia.scorchedarchitect.combat.FractureCleansing;
import com.dorrolia.scorchedarchitect.combat.InversionMarks;
import com.dorrolia.scorchedarchitect.combat.ItemRitualService;
import com.dorrolia.scorchedarchitect.combat.PlayerControlService;
import com.dorrolia.scorchedarchitect.combat.SolarPartyService;
import com.dorrolia.scorchedarchitect.combat.SoulFractureService;
import com.dorrolia.scorchedarchitect.combat.TrialFlight;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.config.ArchitectSettings;
import com.dorrolia.scorchedarchitect.entity.CinderSentinelEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.entity.TestFighterEntity;
import com.dorrolia.scorchedarchitect.event.ArchitectCommands;
import com.dorrolia.scorchedarchitect.event.CommandOrigin;
import com.dorrolia.scorchedarchitect.init.CreativeRegistry;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.init.ParticleRegistry;
import com.dorrolia.scorchedarchitect.item.HandWayfarerPortal;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.port.PortEntityData;
import com.dorrolia.scorchedarchitect.port.PortTickets;
import com.dorrolia.scorchedarchitect.world.ArenaAftermath;
import com.dorrolia.scorchedarchitect.world.ArenaBuildLedger;
import com.dorrolia.scorchedarchitect.world.ArenaProtection;
import com.dorrolia.scorchedarchitect.world.ArenaRestyle;
import com.dorrolia.scorchedarchitect.world.ArenaTravel;
import com.dorrolia.scorchedarchitect.world.CustomRuinLibrary;
import com.dorrolia.scorchedarchitect.world.EncounterScenery;
import com.dorrolia.scorchedarchitect.world.QuietStarExploration;
import com.dorrolia.scorchedarchitect.world.ReactiveFloor;
import com.dorrolia.scorchedarchitect.world.RealmSoulDrops;
import com.dorrolia.scorchedarchitect.world.RemnantLoot;
import com.dorrolia.scorchedarchitect.world.ReturnJourney;
import com.dorrolia.scorchedarchitect.world.SummitPolish;
import com.dorrolia.scorchedarchitect.world.TerrainRestoration;
import com.dorrolia.scorchedarchitect.world.ThroneSanctum;
import com.dorrolia.scorchedarchitect.world.TravelerEchoes;
import com.dorrolia.scorchedarchitect.world.VoyageJournal;
import com.dorrolia.scorchedarchitect.world.WorldContent;
import com.dorrolia.scorchedarchitect.world.WorldDevouring;

import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

import org.slf4j.Logger;

/**
 * Mod bootstrap wires the registries, configs, network, event handlers and commands.
 */
@Mod(ScorchedArchitectMod.MODID)
public final class ScorchedArchitectMod {
    public static final String MODID = "scorchedarchitect";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ScorchedArchitectMod(
            IEventBus bus,
            ModContainer context
    ) {
        // CustomRuinLibrary.prepare() runs first in the constructor, before any register is
        // attached or any listener added.
        CustomRuinLibrary.prepare();
        WorldContent.register(bus);
        PortEntityData.TYPES.register(bus);
        PortTickets.TYPES.register(bus);
        // PortTickets is used two ways: its TYPES register goes on the mod bus, and the class
        // itself goes on the game bus for its static event handlers.
        NeoForge.EVENT_BUS.register(PortTickets.class);
        // Boolean.getBoolean is true only when the JVM system property exists and equals "true"
        // ignoring case, so by default the test bootstrap is never loaded.
        if (Boolean.getBoolean("scorchedarchitect.nativeTests")) {
            // The GameTest bootstrap is loaded reflectively and only when the system property is set.
            try {
                // The class is named only by a string and its static register(IEventBus) is
                // invoked with a null receiver, so it needs to be present only when the property
                // is set.
                Class.forName("com.dorrolia.scorchedarchitect.gametest.Native26TestBootstrap")
                        .getMethod("register", IEventBus.class).invoke(null, bus);
            } catch (ReflectiveOperationException exception) {
                // Any reflective failure, such as a missing class or method, is rethrown unchecked
                // and aborts mod construction instead of running without the tests.
                throw new IllegalStateException(exception);
            }
        }
        // ModContent.register attaches the loot modifier, menu, entity, item, effect and sound
        // registers, and it must stay inside this constructor so they are attached before
        // registration runs.
        ModContent.register(bus);
        ParticleRegistry.TYPES.register(bus);
        CreativeRegistry.TABS.register(bus);
        // addListener with a method reference uses the method's parameter type as the event type,
        // so attributes and creativeTab each receive only their own event.
        bus.addListener(this::attributes);
        bus.addListener(this::creativeTab);
        // The server spec is registered with type SYNCED and the client spec with type CLIENT, and
        // both come from ArchitectConfig.
        context.registerConfig(ModConfig.Type.SYNCED, ArchitectConfig.SERVER);
        context.registerConfig(ModConfig.Type.CLIENT, ArchitectConfig.CLIENT);
        // ArchitectSettings::reloaded and ArchitectNetwork::register listen on the mod bus, unlike
        // the class registrations that follow.
        bus.addListener(ArchitectSettings::reloaded);
        bus.addListener(ArchitectNetwork::register);
        // Registering a Class on NeoForge.EVENT_BUS subscribes its static @SubscribeEvent methods,
        // so these handlers keep no instance and share state only through static fields.
        NeoForge.EVENT_BUS.register(PlayerControlService.class);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(AugmentDamageEvents.class);
        NeoForge.EVENT_BUS.register(HandWayfarerPortal.class);
        NeoForge.EVENT_BUS.register(ArenaSurvival.class);
        NeoForge.EVENT_BUS.register(EncounterShield.class);
        NeoForge.EVENT_BUS.register(WorldDevouring.class);
        NeoForge.EVENT_BUS.register(FireStormTrial.class);
        NeoForge.EVENT_BUS.register(FractureCleansing.class);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(ArmorFractureEffect.class);
        NeoForge.EVENT_BUS.register(TrialFlight.class);
        NeoForge.EVENT_BUS.register(EquipmentLaw.class);
        NeoForge.EVENT_BUS.register(CinematicService.class);
        NeoForge.EVENT_BUS.register(ItemRitualService.class);
        NeoForge.EVENT_BUS.register(SolarPartyService.class);
        NeoForge.EVENT_BUS.register(CommandOrigin.class);
        NeoForge.EVENT_BUS.register(ArenaTravel.class);
        NeoForge.EVENT_BUS.register(ReturnJourney.class);
        NeoForge.EVENT_BUS.register(ThroneSanctum.class);
        NeoForge.EVENT_BUS.register(ArenaAftermath.class);
        NeoForge.EVENT_BUS.register(ArenaBuildLedger.class);
        NeoForge.EVENT_BUS.register(SummitPolish.class);
        NeoForge.EVENT_BUS.register(SoulFractureService.class);
        NeoForge.EVENT_BUS.register(InversionMarks.class);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(ArmorEscrowService.class);
        NeoForge.EVENT_BUS.register(ArenaBindings.class);
        NeoForge.EVENT_BUS.register(EncounterRecovery.class);
        NeoForge.EVENT_BUS.register(ArenaEntityDelivery.class);
        NeoForge.EVENT_BUS.register(ArenaProtection.class);
        NeoForge.EVENT_BUS.register(ArenaRestyle.class);
        NeoForge.EVENT_BUS.register(ReactiveFloor.class);
        NeoForge.EVENT_BUS.register(EncounterScenery.class);
        NeoForge.EVENT_BUS.register(TerrainRestoration.class);
        NeoForge.EVENT_BUS.register(RemnantLoot.class);
        NeoForge.EVENT_BUS.register(RealmSoulDrops.class);
        NeoForge.EVENT_BUS.register(QuietStarExploration.class);
        NeoForge.EVENT_BUS.register(VoyageJournal.class);
        NeoForge.EVENT_BUS.register(TravelerEchoes.class);
        // Commands are hooked with addListener on the game bus, so ArchitectCommands::register's
        // parameter type decides which event it handles.
        NeoForge.EVENT_BUS.addListener(ArchitectCommands::register);
    }

    /**
     * This is called once per creative tab, and it adds items only when that tab is the spawn-egg
     * or ingredients tab; every other tab is left unchanged.
     */
    private void creativeTab(BuildCreativeModeTabContentsEvent event) {
        // Tab keys are compared by identity, which works because vanilla interns ResourceKey
        // instances.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            // The holders are resolved here because tab contents are built after registration,
            // when get() returns the registered item.
            event.accept(ItemRegistry.SCORCHED_ARCHITECT_SPAWN_EGG.get());
        }
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            event.accept(ModContent.HANDHELD_SOLAR_SYSTEM.get());
            event.accept(ModContent.SCORCHED_SOLAR_SYSTEM.get());
            event.accept(WorldContent.SAND_ITEM.get());
        }
    }

    /**
     * Each living entity type registered by the mod gets its default attribute set here, and every
     * put builds a fresh supplier from its builder.
     */
    private void attributes(EntityAttributeCreationEvent event) {
        event.put(
                EntityRegistry.CINDER_SENTINEL.get(),
                CinderSentinelEntity.attributes().build()
        );
        event.put(
                ModContent.ARCHITECT.get(),
                ScorchedArchitectEntity.createAttributes().build()
        );
        // TEST_FIGHTER, RANGED_FIGHTER and FLYING_FIGHTER all use TestFighterEntity.attributes(),
        // so changing that builder changes all three types at once.
        event.put(
                EntityRegistry.TEST_FIGHTER.get(),
                TestFighterEntity.attributes().build()
        );
        event.put(
                EntityRegistry.RANGED_FIGHTER.get(),
                TestFighterEntity.attributes().build()
        );
        event.put(
                EntityRegistry.FLYING_FIGHTER.get(),
                TestFighterEntity.attributes().build()
        );
    }
}
