/*
 * Declares the mod's entity types in one NeoForge deferred register, pairing each registry name
 * with a supplier that builds an EntityType through EntityType.Builder. The suppliers run only
 * when the register fires during registry setup, so the static DeferredHolder fields are handles
 * that callers resolve after that point, not finished types at class load. Each builder sets the
 * constructor factory, a MobCategory, the hitbox, and how far and how often the server syncs the
 * entity to clients. It then builds under a resource key that repeats the register name.
 */
package com.dorrolia.scorchedarchitect.init;

import com.dorrolia.scorchedarchitect.entity.ArchitectBoltEntity;
import com.dorrolia.scorchedarchitect.entity.ArchitectRemnantEntity;
import com.dorrolia.scorchedarchitect.entity.ArchitectRubbleEntity;
import com.dorrolia.scorchedarchitect.entity.CinderNodeEntity;
import com.dorrolia.scorchedarchitect.entity.CinderSentinelEntity;
import com.dorrolia.scorchedarchitect.entity.CorpseColliderEntity;
import com.dorrolia.scorchedarchitect.entity.DysonWallEntity;
import com.dorrolia.scorchedarchitect.entity.EncounterFieldEntity;
import com.dorrolia.scorchedarchitect.entity.GrabAnchorEntity;
import com.dorrolia.scorchedarchitect.entity.GroundHandTargetEntity;
import com.dorrolia.scorchedarchitect.entity.HorizonArrowEntity;
import com.dorrolia.scorchedarchitect.entity.PlantedBladeEntity;
import com.dorrolia.scorchedarchitect.entity.PyreCountersealEntity;
import com.dorrolia.scorchedarchitect.entity.RecallDisplayEntity;
import com.dorrolia.scorchedarchitect.entity.ReturnRiftEntity;
import com.dorrolia.scorchedarchitect.entity.RitualRewardEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.entity.TestFighterEntity;
import com.dorrolia.scorchedarchitect.entity.TravelerEchoEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static registration state, and the private constructor below blocks instances.
 */
public final class EntityRegistry {
    /**
     * Entries are queued under the scorchedarchitect namespace and take effect only once this
     * register is attached to the mod event bus; calling get() on any holder below before that
     * registration completes fails, because the holder is still unbound.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "scorchedarchitect");

    /**
     * The width applies to both horizontal axes, so the hitbox reaches 4.125 blocks to each side
     * of the entity's position and rises 34.65 blocks from its feet. A tracking range of 24 chunks
     * is the largest here: 24 × 16 = 384 blocks, still capped by the server's view distance. An
     * interval of 1 resends position every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ScorchedArchitectEntity>> SCORCHED_ARCHITECT =
            ENTITIES.register("scorched_architect", () -> EntityType.Builder.of(ScorchedArchitectEntity::new, MobCategory.MONSTER)
                    .sized(8.25F, 34.65F)
                    .fireImmune()
                    .clientTrackingRange(24)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:scorched_architect"))));

    /**
     * The 0.1 box is nearly point-sized, and noSummon keeps it out of the summon command; unlike
     * the other summon-blocked helpers it has no noSave, so it is written out with its chunk.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GrabAnchorEntity>> GRAB_ANCHOR =
            ENTITIES.register("grab_anchor", () -> EntityType.Builder.of(GrabAnchorEntity::new, MobCategory.MISC)
                    .sized(0.1F, 0.1F)
                    .noSummon()
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:grab_anchor"))));

    /**
     * Built through the two-argument constructor reference, while the two variants below pass a
     * third constructor argument; an update interval of 2 sends position every other tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TestFighterEntity>> TEST_FIGHTER =
            ENTITIES.register("test_fighter", () -> EntityType.Builder.<TestFighterEntity>of(TestFighterEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:test_fighter"))));

    /**
     * The registry id is ashen_bolt even though the class is ArchitectBoltEntity, so id-based
     * lookups and resources use ashen_bolt. noSave drops any bolt still in flight when its chunk
     * is saved and unloaded, instead of restoring it later.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArchitectBoltEntity>> ASHEN_BOLT =
            ENTITIES.register("ashen_bolt", () -> EntityType.Builder.<ArchitectBoltEntity>of(ArchitectBoltEntity::new, MobCategory.MISC)
                    .sized(0.64F, 0.64F)
                    .noSave()
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:ashen_bolt"))));

    /**
     * Shares TestFighterEntity with TEST_FIGHTER; the lambda passes 1 as the third constructor
     * argument, and size, range and interval are identical, so only that value and the registry
     * key set this type apart.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TestFighterEntity>> RANGED_FIGHTER =
            ENTITIES.register("ranged_fighter", () -> EntityType.Builder.<TestFighterEntity>of((t, l) -> new TestFighterEntity(t, l, 1), MobCategory.CREATURE)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:ranged_fighter"))));

    /**
     * Same setup as RANGED_FIGHTER, except that the lambda passes 2 as the third constructor
     * argument.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TestFighterEntity>> FLYING_FIGHTER =
            ENTITIES.register("flying_fighter", () -> EntityType.Builder.<TestFighterEntity>of((t, l) -> new TestFighterEntity(t, l, 2), MobCategory.CREATURE)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:flying_fighter"))));

    /**
     * A 6 by 8 block box that is neither saved nor summonable by command, so it exists only while
     * the code that spawns it keeps it loaded.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArchitectRubbleEntity>> RUBBLE =
            ENTITIES.register("architect_rubble", () -> EntityType.Builder.of(ArchitectRubbleEntity::new, MobCategory.MISC)
                    .sized(6.0F, 8.0F)
                    .noSave()
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:architect_rubble"))));

    /**
     * Flat and wide at 11 by 3.5 blocks; with no noSave call it is stored with its chunk and comes
     * back after a reload, unlike the transient helpers around it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArchitectRemnantEntity>> REMNANT =
            ENTITIES.register("architect_remnant", () -> EntityType.Builder.of(ArchitectRemnantEntity::new, MobCategory.MISC)
                    .sized(11.0F, 3.5F)
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:architect_remnant"))));

    /**
     * A narrow, tall box of 1.8 by 23.7 blocks that is saved with its chunk and resynced every
     * other tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PlantedBladeEntity>> PLANTED_BLADE =
            ENTITIES.register("planted_blade", () -> EntityType.Builder.of(PlantedBladeEntity::new, MobCategory.MISC)
                    .sized(1.8F, 23.7F)
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:planted_blade"))));

    /**
     * An interval of 20 ticks sends position updates about once per second at the normal 20 ticks
     * per second, the slowest rate among the unsaved helpers apart from DYSON_WALL.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CorpseColliderEntity>> CORPSE_COLLIDER =
            ENTITIES.register("corpse_collider", () -> EntityType.Builder.of(CorpseColliderEntity::new, MobCategory.MISC)
                    .sized(0.1F, 0.1F)
                    .noSave()
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(20)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:corpse_collider"))));

    /**
     * An interval of 5 gives four position updates per second; a range of 16 chunks tracks it out
     * to 256 blocks, subject to view distance.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EncounterFieldEntity>> ENCOUNTER_FIELD =
            ENTITIES.register("encounter_field", () -> EntityType.Builder.of(EncounterFieldEntity::new, MobCategory.MISC)
                    .sized(0.1F, 0.1F)
                    .noSave()
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(16)
                    .updateInterval(5)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:encounter_field"))));

    /**
     * No updateInterval call, so the builder's default applies. A tracking range of 1 chunk, the
     * smallest here, means only players within about 16 blocks are sent this 8 by 8 entity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RecallDisplayEntity>> RECALL_DISPLAY =
            ENTITIES.register("recall_display", () -> EntityType.Builder.of(RecallDisplayEntity::new, MobCategory.MISC)
                    .sized(8.0F, 8.0F)
                    .noSave()
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:recall_display"))));

    /**
     * At 48 blocks this is the tallest box registered here. The interval of 1,000,000 ticks is
     * 50,000 seconds at 20 ticks per second, roughly 13.9 hours between position resends.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DysonWallEntity>> DYSON_WALL =
            ENTITIES.register("dyson_wall", () -> EntityType.Builder.of(DysonWallEntity::new, MobCategory.MISC)
                    .sized(3.0F, 48.0F)
                    .noSave()
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(1_000_000) // position updates are effectively never resent
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:dyson_wall"))));

    /**
     * Uses the MONSTER category like SCORCHED_ARCHITECT, but noSave and noSummon make it exist
     * only while loaded and only when spawned by code.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CinderSentinelEntity>> CINDER_SENTINEL =
            ENTITIES.register("cinder_sentinel", () -> EntityType.Builder.of(CinderSentinelEntity::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.05F)
                    .noSave()
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:cinder_sentinel"))));

    /**
     * Unlike most entries, there is no fireImmune and no noSave, so fire can affect it and it is
     * saved with its chunk.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HorizonArrowEntity>> HORIZON_ARROW =
            ENTITIES.register("horizon_arrow", () -> EntityType.Builder.<HorizonArrowEntity>of(HorizonArrowEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:horizon_arrow"))));

    /**
     * Saved with its chunk and immune to fire; a range of 16 chunks keeps this small 0.35 block
     * entity visible out to 256 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RitualRewardEntity>> RITUAL_REWARD =
            ENTITIES.register("ritual_reward", () -> EntityType.Builder.of(RitualRewardEntity::new, MobCategory.MISC)
                    .sized(0.35F, 0.35F)
                    .fireImmune()
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:ritual_reward"))));

    /**
     * An interval of 40 ticks resends position every 2 seconds, and the entity is saved with its
     * chunk.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ReturnRiftEntity>> RETURN_RIFT =
            ENTITIES.register("return_rift", () -> EntityType.Builder.of(ReturnRiftEntity::new, MobCategory.MISC)
                    .sized(2.8F, 4.3F)
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(40)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:return_rift"))));

    /**
     * Not saved and not summonable, with per-tick position updates out to 12 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CinderNodeEntity>> CINDER_NODE =
            ENTITIES.register("cinder_node", () -> EntityType.Builder.of(CinderNodeEntity::new, MobCategory.MISC)
                    .sized(1.6F, 1.4F)
                    .noSave()
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:cinder_node"))));

    /**
     * The same transient flags as CINDER_NODE; a range of 8 chunks tracks it out to 128 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PyreCountersealEntity>> PYRE_COUNTERSEAL =
            ENTITIES.register("pyre_counterseal", () -> EntityType.Builder.of(PyreCountersealEntity::new, MobCategory.MISC)
                    .sized(2.8F, 2.8F)
                    .noSave()
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:pyre_counterseal"))));

    /**
     * An interval of 100 ticks resends position every 5 seconds, and a range of 6 chunks covers 96
     * blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TravelerEchoEntity>> TRAVELER_ECHO =
            ENTITIES.register("traveler_echo", () -> EntityType.Builder.of(TravelerEchoEntity::new, MobCategory.MISC)
                    .sized(1.8F, 1.8F)
                    .fireImmune()
                    .clientTrackingRange(6)
                    .updateInterval(100)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:traveler_echo"))));

    /**
     * Matches RUBBLE in size, flags, range and interval, so only its class and registry id differ.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GroundHandTargetEntity>> GROUND_HAND_TARGET =
            ENTITIES.register("ground_hand_target", () -> EntityType.Builder.of(GroundHandTargetEntity::new, MobCategory.MISC)
                    .sized(6.0F, 8.0F)
                    .noSave()
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("scorchedarchitect:ground_hand_target"))));

    /**
     * Only static fields are used, so an instance is never needed.
     */
    private EntityRegistry() {
    }
}
