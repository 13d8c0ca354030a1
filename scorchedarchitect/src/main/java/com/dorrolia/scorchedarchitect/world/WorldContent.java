/*
 * Declares the mod's dimension keys and builds the deferred registers that hold its world blocks,
 * block entity types and chunk generator codecs. Block items for these blocks go into
 * ItemRegistry.ITEMS through the helpers shaped and stone. Most entries are suppliers that run
 * only when the registry fires, so a block can be read lazily from another holder. The register
 * method attaches the three registers to the mod event bus, after running
 * CivilizationBlocks.bootstrap().
 */
package com.dorrolia.scorchedarchitect.world;

import com.mojang.serialization.MapCodec;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.port.PortItems;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ColorRGBA;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ColoredFallingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WorldContent {
    /**
     * Current arena dimension id, paired with the legacy id below so both names have their own
     * dimension key.
     */
    public static final Identifier ARENA_ID =
        Identifier.fromNamespaceAndPath("scorchedarchitect", "sovereign_summit");
    public static final Identifier LEGACY_ARENA_ID =
        Identifier.fromNamespaceAndPath("scorchedarchitect", "ashen_colosseum");
    public static final ResourceKey<Level> ARENA =
        ResourceKey.create(Registries.DIMENSION, ARENA_ID);
    public static final ResourceKey<Level> LEGACY_ARENA =
        ResourceKey.create(Registries.DIMENSION, LEGACY_ARENA_ID);
    /**
     * Id and key of a separate dimension, independent of the two arena keys.
     */
    public static final Identifier STAR_MEMORY_ID =
        Identifier.fromNamespaceAndPath("scorchedarchitect", "star_memory");
    public static final ResourceKey<Level> STAR_MEMORY =
        ResourceKey.create(Registries.DIMENSION, STAR_MEMORY_ID);
    public static final DeferredRegister<Block> BLOCKS =
        DeferredRegister.create(BuiltInRegistries.BLOCK, "scorchedarchitect");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "scorchedarchitect");
    /**
     * The set of valid blocks is built inside the supplier, so
     * CivilizationBlocks.CHART_CABINET.get() runs when the block entity type registers, not when
     * this class loads.
     */
    public static final Supplier<BlockEntityType<ChartCabinet.InventoryEntity>> CHART_DRAWERS =
        BLOCK_ENTITIES.register("chart_cabinet", () -> new BlockEntityType<>(
            ChartCabinet.InventoryEntity::new, Set.of(CivilizationBlocks.CHART_CABINET.get())));
    public static final Supplier<BlockEntityType<SuspendedStarlightBlock.Core>> STAR_CORES =
        BLOCK_ENTITIES.register("suspended_starlight", () -> new BlockEntityType<>(
            SuspendedStarlightBlock.Core::new, Set.of(CivilizationBlocks.SUSPENDED_STARLIGHT.get())));
    /**
     * The valid-block set lists 24 blocks: the on and _OFF form of six colours for both the plain
     * wire and the assembly. Only blocks in this set are valid for the Parts entity type, so a new
     * colour or state needs its entry here.
     */
    public static final Supplier<BlockEntityType<StarwireAssembly.Parts>> STARWIRE_PARTS =
        BLOCK_ENTITIES.register("starwire_parts", () -> new BlockEntityType<>(
            StarwireAssembly.Parts::new,
            java.util.Set.of(
                CivilizationBlocks.STARWIRE_EMBER.get(),
                CivilizationBlocks.STARWIRE_EMBER_OFF.get(),
                CivilizationBlocks.STARWIRE_GOLD.get(),
                CivilizationBlocks.STARWIRE_GOLD_OFF.get(),
                CivilizationBlocks.STARWIRE_JADE.get(),
                CivilizationBlocks.STARWIRE_JADE_OFF.get(),
                CivilizationBlocks.STARWIRE_GLACIER.get(),
                CivilizationBlocks.STARWIRE_GLACIER_OFF.get(),
                CivilizationBlocks.STARWIRE_COBALT.get(),
                CivilizationBlocks.STARWIRE_COBALT_OFF.get(),
                CivilizationBlocks.STARWIRE_ORCHID.get(),
                CivilizationBlocks.STARWIRE_ORCHID_OFF.get(),
                CivilizationBlocks.STARWIRE_EMBER_ASSEMBLY.get(),
                CivilizationBlocks.STARWIRE_EMBER_ASSEMBLY_OFF.get(),
                CivilizationBlocks.STARWIRE_GOLD_ASSEMBLY.get(),
                CivilizationBlocks.STARWIRE_GOLD_ASSEMBLY_OFF.get(),
                CivilizationBlocks.STARWIRE_JADE_ASSEMBLY.get(),
                CivilizationBlocks.STARWIRE_JADE_ASSEMBLY_OFF.get(),
                CivilizationBlocks.STARWIRE_GLACIER_ASSEMBLY.get(),
                CivilizationBlocks.STARWIRE_GLACIER_ASSEMBLY_OFF.get(),
                CivilizationBlocks.STARWIRE_COBALT_ASSEMBLY.get(),
                CivilizationBlocks.STARWIRE_COBALT_ASSEMBLY_OFF.get(),
                CivilizationBlocks.STARWIRE_ORCHID_ASSEMBLY.get(),
                CivilizationBlocks.STARWIRE_ORCHID_ASSEMBLY_OFF.get())));

    /**
     * Holds chunk generator codecs, which let a dimension's generator type be decoded by id.
     */
    public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERATORS =
        DeferredRegister.create(Registries.CHUNK_GENERATOR, "scorchedarchitect");

    /**
     * Falling block whose dust particle colour is 0x242225; strength 0.5 with sand sounds and a
     * black map colour.
     */
    public static final DeferredHolder<Block, Block> BLACK_SAND = BLOCKS.register(
        "black_sand", () -> new ColoredFallingBlock(
            new ColorRGBA(0x242225),
            PortItems.blockProperties("black_sand")
                .mapColor(MapColor.COLOR_BLACK)
                .strength(0.5F)
                .sound(SoundType.SAND)));
    /**
     * Registers the legacy generator codec under the old "ashen_colosseum" id, so that type id
     * still decodes to LegacyAshenChunkGenerator.
     */
    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<? extends ChunkGenerator>> COLOSSEUM =
        GENERATORS.register("ashen_colosseum", () -> LegacyAshenChunkGenerator.CODEC);
    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<? extends ChunkGenerator>> SUMMIT =
        GENERATORS.register("sovereign_summit", () -> AshenChunkGenerator.CODEC);
    /**
     * BLACK_SAND goes into BLOCKS directly rather than through shaped, so its item is registered
     * here by hand under the same name.
     */
    public static final DeferredHolder<Item, Item>
        SAND_ITEM = ItemRegistry.ITEMS.register(
            "black_sand",
            () -> new BlockItem(BLACK_SAND.get(), PortItems.properties("black_sand").useBlockDescriptionPrefix()));

    /**
     * Each stone call registers a block and a fire-resistant item; the int is a constant light
     * level, 0 for dark blocks.
     */
    public static final DeferredHolder<Block, Block> ABYSSAL_STONE = stone("abyssal_stone", 0);
    public static final DeferredHolder<Block, Block> ABYSSAL_COBBLESTONE = stone("abyssal_cobblestone", 0);
    public static final DeferredHolder<Block, Block> SOVEREIGN_TILES = stone("sovereign_tiles", 0);
    public static final DeferredHolder<Block, Block> CINDER_BRICKS = stone("cinder_bricks", 0);
    public static final DeferredHolder<Block, Block> RELIC_BASALT = stone("relic_basalt", 0);
    /**
     * Engraved basalt gives off a faint light of 3, while the lantern below gives 12.
     */
    public static final DeferredHolder<Block, Block> ENGRAVED_BASALT = stone("engraved_basalt", 3);
    public static final DeferredHolder<Block, Block> EMBER_LANTERN = stone("ember_lantern", 12);
    
    /**
     * Shared by every black sandstone variant, stairs and slabs: hardness 2.0, blast resistance
     * 8.0, stone sound, drops only with the correct tool.
     */
    private static BlockBehaviour.Properties sandstoneProperties(String name) {
        return PortItems.blockProperties(name)
            .mapColor(MapColor.COLOR_BLACK).strength(2.0F, 8.0F)
            .requiresCorrectToolForDrops().sound(SoundType.STONE);
    }

    /**
     * Plain full-cube sandstone variant, built through shaped so it also gets an item.
     */
    private static DeferredHolder<Block, Block> sandstone(String name) {
        return shaped(name, () -> new Block(sandstoneProperties(name)));
    }

    /**
     * Registers the block, then a BlockItem under the same name. The item supplier calls
     * value.get() only when items register, which needs the block already registered.
     */
    private static DeferredHolder<Block, Block> shaped(
            String name, java.util.function.Supplier<Block> block) {
        DeferredHolder<Block, Block> value = BLOCKS.register(name, block);
        ItemRegistry.ITEMS.register(name, () -> new BlockItem(
            value.get(), PortItems.properties(name).useBlockDescriptionPrefix()));
        return value;
    }

    public static final DeferredHolder<Block, Block> BLACK_SANDSTONE =
        sandstone("black_sandstone");
    public static final DeferredHolder<Block, Block> CUT_BLACK_SANDSTONE =
        sandstone("cut_black_sandstone");
    public static final DeferredHolder<Block, Block> SMOOTH_BLACK_SANDSTONE =
        sandstone("smooth_black_sandstone");
    public static final DeferredHolder<Block, Block> CHISELED_BLACK_SANDSTONE =
        sandstone("chiseled_black_sandstone");
    public static final DeferredHolder<Block, Block> BLACK_SANDSTONE_BRICKS =
        sandstone("black_sandstone_bricks");
    public static final DeferredHolder<Block, Block> CRACKED_BLACK_SANDSTONE_BRICKS =
        sandstone("cracked_black_sandstone_bricks");
    /**
     * The stair supplier reads BLACK_SANDSTONE's default state as it runs. BLACK_SANDSTONE was
     * added to BLOCKS earlier, so its holder is filled by then.
     */
    public static final DeferredHolder<Block, Block> BLACK_SANDSTONE_STAIRS =
        shaped("black_sandstone_stairs", () -> new StairBlock(
            BLACK_SANDSTONE.get().defaultBlockState(), sandstoneProperties("black_sandstone_stairs")));
    /**
     * Slabs need no base state, only the shared sandstone properties.
     */
    public static final DeferredHolder<Block, Block> BLACK_SANDSTONE_SLAB =
        shaped("black_sandstone_slab", () -> new SlabBlock(sandstoneProperties("black_sandstone_slab")));
    /**
     * Smooth stairs take their base state from SMOOTH_BLACK_SANDSTONE, in the same way as the
     * plain stairs.
     */
    public static final DeferredHolder<Block, Block> SMOOTH_BLACK_SANDSTONE_STAIRS =
        shaped("smooth_black_sandstone_stairs", () -> new StairBlock(
            SMOOTH_BLACK_SANDSTONE.get().defaultBlockState(),
            sandstoneProperties("smooth_black_sandstone_stairs")));
    public static final DeferredHolder<Block, Block> SMOOTH_BLACK_SANDSTONE_SLAB =
        shaped("smooth_black_sandstone_slab", () -> new SlabBlock(
            sandstoneProperties("smooth_black_sandstone_slab")));
    /**
     * Brick stairs take their base state from BLACK_SANDSTONE_BRICKS.
     */
    public static final DeferredHolder<Block, Block> BLACK_SANDSTONE_BRICK_STAIRS =
        shaped("black_sandstone_brick_stairs", () -> new StairBlock(
            BLACK_SANDSTONE_BRICKS.get().defaultBlockState(),
            sandstoneProperties("black_sandstone_brick_stairs")));
    public static final DeferredHolder<Block, Block> BLACK_SANDSTONE_BRICK_SLAB =
        shaped("black_sandstone_brick_slab", () -> new SlabBlock(
            sandstoneProperties("black_sandstone_brick_slab")));

    /**
     * The name "cooled_core" yields a CooledCoreBlock and any other name a plain Block. Both get
     * strength 40.0 with resistance 1200.0, deepslate sound, a tool requirement and the fixed
     * light level for every state. The item is marked fireResistant.
     */
    private static DeferredHolder<Block, Block> stone(String name, int light) {
        DeferredHolder<Block, Block> value = BLOCKS.register(name, () ->
            name.equals("cooled_core")
                ? new CooledCoreBlock(PortItems.blockProperties(name)
                    .mapColor(MapColor.COLOR_BLACK).strength(40.0F, 1200.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.DEEPSLATE)
                    .lightLevel(state -> light))
                : new Block(PortItems.blockProperties(name)
                    .mapColor(MapColor.COLOR_BLACK).strength(40.0F, 1200.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.DEEPSLATE)
                    .lightLevel(state -> light)));
        ItemRegistry.ITEMS.register(name, () -> new BlockItem(
            value.get(),
            PortItems.properties(name).useBlockDescriptionPrefix().fireResistant()));
        return value;
    }

    /**
     * Compares block identity against six of the stone blocks; ABYSSAL_COBBLESTONE is not counted.
     * Calling get() needs the blocks already registered, so this is for use after registration.
     */
    public static boolean isMasonry(Block block) {
        return block == ABYSSAL_STONE.get() || block == SOVEREIGN_TILES.get() ||
            block == CINDER_BRICKS.get() || block == RELIC_BASALT.get() ||
            block == ENGRAVED_BASALT.get() || block == EMBER_LANTERN.get();
    }

    /**
     * Strength -1.0 makes it unbreakable, with 3,600,000 blast resistance. It has no collision, no
     * occlusion, full light 15 and no loot table, and no item is registered for it.
     */
    public static final DeferredHolder<Block, Block> CONTAINED_LAVA =
        BLOCKS.register("contained_lava", () -> new ContainedLavaBlock(
            PortItems.blockProperties(
                    "contained_lava").mapColor(MapColor.FIRE)
                .strength(-1.0F, 3_600_000.0F).noCollision().noOcclusion()
                .lightLevel(state -> 15).noLootTable()));

    /**
     * bootstrap runs before the registers attach to the bus. ItemRegistry.ITEMS, which holds the
     * block items added from this class, is not attached here.
     */
    public static void register(IEventBus bus) {
        CivilizationBlocks.bootstrap();
        BLOCKS.register(bus);
        BLOCK_ENTITIES.register(bus);
        GENERATORS.register(bus);
    }

    /**
     * Static holder only; never instantiated.
     */
    private WorldContent() {}
}
