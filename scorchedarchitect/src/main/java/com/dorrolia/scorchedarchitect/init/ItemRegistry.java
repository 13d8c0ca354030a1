/*
 * Declares the mod's items as deferred entries: each static field pairs a registry name with a
 * supplier, and a supplier runs only when ITEMS is processed during registration, so no item
 * object exists when the class loads. Other code reaches the items through the DeferredHolder
 * fields, or through dimmedStar for the five tiered stars. The spawn-egg suppliers look up their
 * entity type from EntityRegistry inside the lambda, so they depend on those entity holders
 * already being resolvable when items are built.
 */
package com.dorrolia.scorchedarchitect.init;

import com.dorrolia.scorchedarchitect.item.ArchitectHandAugmentItem;
import com.dorrolia.scorchedarchitect.item.ArchitectHandItem;
import com.dorrolia.scorchedarchitect.item.AstronomyJournalItem;
import com.dorrolia.scorchedarchitect.item.CinderwakeItem;
import com.dorrolia.scorchedarchitect.item.DimmedStarItem;
import com.dorrolia.scorchedarchitect.item.ForgottenGalaxyItem;
import com.dorrolia.scorchedarchitect.item.FracturedArmorItem;
import com.dorrolia.scorchedarchitect.item.HorizonPiercerItem;
import com.dorrolia.scorchedarchitect.item.PrintedStarChart;
import com.dorrolia.scorchedarchitect.item.QuietStarAtlasItem;
import com.dorrolia.scorchedarchitect.item.SolarSystemItem;
import com.dorrolia.scorchedarchitect.item.SovereignFieldGuideItem;
import com.dorrolia.scorchedarchitect.item.SovereignSealItem;
import com.dorrolia.scorchedarchitect.item.VinylPackageItem;
import com.dorrolia.scorchedarchitect.item.WorldEaterItem;
import com.dorrolia.scorchedarchitect.port.PortItems;
import com.dorrolia.scorchedarchitect.world.StarwireWrench;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.equipment.ArmorType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ItemRegistry {

    /**
     * Every field below registers through this one register, so it must be attached to the mod
     * event bus for any holder to resolve; calling get() on a holder before registration has run
     * fails because its supplier has not been called yet. The namespace string is the prefix of
     * every ID here, e.g. scorchedarchitect:world_eater, and those IDs are what saved worlds
     * store, so renaming one orphans existing stacks.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(BuiltInRegistries.ITEM, "scorchedarchitect");

    /**
     * The entity type is fetched with get() inside the lambda rather than outside it, so the
     * lookup happens when the item is built during registration, not when this class loads. The
     * same string is passed both to register and to PortItems.properties.
     */
    public static final DeferredHolder<Item, Item> SCORCHED_ARCHITECT_SPAWN_EGG = ITEMS.register(
            "scorched_architect_spawn_egg",
            () -> new SpawnEggItem(PortItems.properties("scorched_architect_spawn_egg")
                    .spawnEgg(EntityRegistry.SCORCHED_ARCHITECT.get())));

    /**
     * Both solar system items share SolarSystemItem and differ only by the constructor flag: false
     * here, true for the scorched variant below.
     */
    public static final DeferredHolder<Item, Item> HANDHELD_SOLAR_SYSTEM = ITEMS.register(
            "handheld_solar_system",
            () -> new SolarSystemItem(false));

    public static final DeferredHolder<Item, Item> SCORCHED_SOLAR_SYSTEM = ITEMS.register(
            "scorched_solar_system",
            () -> new SolarSystemItem(true));

    /**
     * Registry name and entity holder names differ: this egg spawns EntityRegistry.TEST_FIGHTER,
     * while the ranged and flying eggs below pair with RANGED_FIGHTER and FLYING_FIGHTER.
     */
    public static final DeferredHolder<Item, Item> SPARRING_CONSTRUCT_SPAWN_EGG = ITEMS.register(
            "sparring_construct_spawn_egg",
            () -> new SpawnEggItem(PortItems.properties("sparring_construct_spawn_egg")
                    .spawnEgg(EntityRegistry.TEST_FIGHTER.get())));

    public static final DeferredHolder<Item, Item> RANGED_CONSTRUCT_SPAWN_EGG = ITEMS.register(
            "ranged_construct_spawn_egg",
            () -> new SpawnEggItem(PortItems.properties("ranged_construct_spawn_egg")
                    .spawnEgg(EntityRegistry.RANGED_FIGHTER.get())));

    public static final DeferredHolder<Item, Item> FLYING_CONSTRUCT_SPAWN_EGG = ITEMS.register(
            "flying_construct_spawn_egg",
            () -> new SpawnEggItem(PortItems.properties("flying_construct_spawn_egg")
                    .spawnEgg(EntityRegistry.FLYING_FIGHTER.get())));

    /**
     * The four armor pieces share FracturedArmorItem and differ only in the ArmorType slot passed
     * in.
     */
    public static final DeferredHolder<Item, Item> FRACTURED_HELMET = ITEMS.register(
            "fractured_helmet", () -> new FracturedArmorItem(ArmorType.HELMET));
    public static final DeferredHolder<Item, Item> FRACTURED_CHESTPLATE = ITEMS.register(
            "fractured_chestplate", () -> new FracturedArmorItem(ArmorType.CHESTPLATE));
    public static final DeferredHolder<Item, Item> FRACTURED_LEGGINGS = ITEMS.register(
            "fractured_leggings", () -> new FracturedArmorItem(ArmorType.LEGGINGS));
    public static final DeferredHolder<Item, Item> FRACTURED_BOOTS = ITEMS.register(
            "fractured_boots", () -> new FracturedArmorItem(ArmorType.BOOTS));

    /**
     * From here on, many entries use a constructor reference as the supplier, which the register
     * calls once to make the single shared instance of that item.
     */
    public static final DeferredHolder<Item, Item> SOVEREIGN_SEAL = ITEMS.register(
            "sovereign_seal", SovereignSealItem::new);

    public static final DeferredHolder<Item, Item> VINYL_PACKAGE = ITEMS.register(
            "vinyl_package", VinylPackageItem::new);

    public static final DeferredHolder<Item, Item> HORIZON_PIERCER = ITEMS.register(
            "horizon_piercer", HorizonPiercerItem::new);

    public static final DeferredHolder<Item, Item> CINDERWAKE = ITEMS.register(
            "cinderwake", CinderwakeItem::new);

    public static final DeferredHolder<Item, Item> WORLD_EATER = ITEMS.register(
            "world_eater", WorldEaterItem::new);

    public static final DeferredHolder<Item, Item> QUIET_STAR_ATLAS = ITEMS.register(
            "quiet_star_atlas", QuietStarAtlasItem::new);

    /**
     * Names carry a 1-based suffix while the constructor takes a 0-based tier, so dimmed_star_1 is
     * DimmedStarItem(0) and dimmed_star_5 is DimmedStarItem(4); dimmedStar relies on this same 0
     * to 4 order.
     */
    public static final DeferredHolder<Item, Item> DIMMED_STAR_1 = ITEMS.register("dimmed_star_1", () -> new DimmedStarItem(0));
    public static final DeferredHolder<Item, Item> DIMMED_STAR_2 = ITEMS.register("dimmed_star_2", () -> new DimmedStarItem(1));
    public static final DeferredHolder<Item, Item> DIMMED_STAR_3 = ITEMS.register("dimmed_star_3", () -> new DimmedStarItem(2));
    public static final DeferredHolder<Item, Item> DIMMED_STAR_4 = ITEMS.register("dimmed_star_4", () -> new DimmedStarItem(3));
    public static final DeferredHolder<Item, Item> DIMMED_STAR_5 = ITEMS.register("dimmed_star_5", () -> new DimmedStarItem(4));

    public static final DeferredHolder<Item, Item> FORGOTTEN_GALAXY = ITEMS.register(
            "forgotten_galaxy", ForgottenGalaxyItem::new);

    /** Maps any index onto one of the five dimmed star items, wrapping around. */
    public static net.minecraft.world.item.Item dimmedStar(int tier) {
        // floorMod keeps the result in 0 to 4 even for negative input: tier 7 gives 2 and returns
        // DIMMED_STAR_3, tier -1 gives 4 and falls to default, returning DIMMED_STAR_5. Because it
        // calls get(), it can only be used after item registration has run.
        return switch (Math.floorMod(tier, 5)) {
            case 0 -> DIMMED_STAR_1.get();
            case 1 -> DIMMED_STAR_2.get();
            case 2 -> DIMMED_STAR_3.get();
            case 3 -> DIMMED_STAR_4.get();
            default -> DIMMED_STAR_5.get();
        };
    }

    public static final DeferredHolder<Item, Item> SOVEREIGN_FIELD_GUIDE = ITEMS.register(
            "sovereign_field_guide", SovereignFieldGuideItem::new);

    public static final DeferredHolder<Item, Item> STARWIRE_WRENCH = ITEMS.register(
            "starwire_wrench", StarwireWrench::new);

    public static final DeferredHolder<Item, Item> ASTRONOMY_JOURNAL = ITEMS.register(
            "astronomy_journal", AstronomyJournalItem::new);
    public static final DeferredHolder<Item, Item> PRINTED_STAR_CHART = ITEMS.register(
            "printed_star_chart", PrintedStarChart::new);

    public static final DeferredHolder<Item, Item> ARCHITECTS_HAND = ITEMS.register(
            "architects_hand", ArchitectHandItem::new);

    // The hand's augments, each constructed with its ability index.
    public static final DeferredHolder<Item, Item> HAND_AUGMENT_SURVEYORS_EYE = ITEMS.register("hand_augment_surveyors_eye",
            () -> new ArchitectHandAugmentItem(0));
    /**
     * Augment indices run 0 through 15 in declaration order with no gap or repeat, so the next
     * free index is 16; apart from the registry name, the index is the only thing that tells the
     * augments apart.
     */
    public static final DeferredHolder<Item, Item> HAND_AUGMENT_FOUNDATION = ITEMS.register("hand_augment_foundation",
            () -> new ArchitectHandAugmentItem(1));
    public static final DeferredHolder<Item, Item> HAND_AUGMENT_TELEKINESIS = ITEMS.register("hand_augment_telekinesis",
            () -> new ArchitectHandAugmentItem(2));
    public static final DeferredHolder<Item, Item> HAND_AUGMENT_FACADE = ITEMS.register("hand_augment_facade",
            () -> new ArchitectHandAugmentItem(3));
    public static final DeferredHolder<Item, Item> HAND_AUGMENT_SPAN = ITEMS.register("hand_augment_span",
            () -> new ArchitectHandAugmentItem(4));
    public static final DeferredHolder<Item, Item> HAND_AUGMENT_STAIR = ITEMS.register("hand_augment_stair",
            () -> new ArchitectHandAugmentItem(5));
    public static final DeferredHolder<Item, Item> HAND_AUGMENT_LANTERN = ITEMS.register("hand_augment_lantern",
            () -> new ArchitectHandAugmentItem(6));
    public static final DeferredHolder<Item, Item> HAND_AUGMENT_QUARRY = ITEMS.register("hand_augment_quarry",
            () -> new ArchitectHandAugmentItem(7));
    public static final DeferredHolder<Item, Item> HAND_AUGMENT_SEAM = ITEMS.register("hand_augment_seam",
            () -> new ArchitectHandAugmentItem(8));
    public static final DeferredHolder<Item, Item> HAND_AUGMENT_TIMBER = ITEMS.register("hand_augment_timber",
            () -> new ArchitectHandAugmentItem(9));
    public static final DeferredHolder<Item, Item> HAND_AUGMENT_HARVEST = ITEMS.register("hand_augment_harvest",
            () -> new ArchitectHandAugmentItem(10));
    public static final DeferredHolder<Item, Item> HAND_AUGMENT_RECLAIMER = ITEMS.register("hand_augment_reclaimer",
            () -> new ArchitectHandAugmentItem(11));
    public static final DeferredHolder<Item, Item> HAND_AUGMENT_TETHER = ITEMS.register("hand_augment_tether",
            () -> new ArchitectHandAugmentItem(12));
    public static final DeferredHolder<Item, Item> HAND_AUGMENT_SKYVAULT = ITEMS.register("hand_augment_skyvault",
            () -> new ArchitectHandAugmentItem(13));
    public static final DeferredHolder<Item, Item> HAND_AUGMENT_CINDERSTEP = ITEMS.register("hand_augment_cinderstep",
            () -> new ArchitectHandAugmentItem(14));
    public static final DeferredHolder<Item, Item> HAND_AUGMENT_RIFT_ASCENT = ITEMS.register("hand_augment_rift_ascent",
            () -> new ArchitectHandAugmentItem(15));

    /**
     * Blocks instantiation from outside; the class is used only through its static members.
     */
    private ItemRegistry() {}
}
