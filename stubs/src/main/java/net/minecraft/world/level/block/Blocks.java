// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks, written from the mod's callers.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ColorRGBA;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootParams;

/** The vanilla blocks the mod names, registered in {@link BuiltInRegistries#BLOCK} under minecraft ids. */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air().noCollision().noLootTable().replaceable()));
    /**
     * These plain Blocks share stone's 1.5 strength and 6 resistance, whatever class and numbers
     * the game gives each; only the light levels set some of them apart.
     */
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    /**
     * Bedrock breaks here like stone, where the game's is unbreakable.
     */
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block BEE_NEST = register("bee_nest", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block BIRCH_PLANKS = register("birch_planks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block BLACKSTONE = register("blackstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block BOOKSHELF = register("bookshelf", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CHISELED_POLISHED_BLACKSTONE = register("chiseled_polished_blackstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block COAL_BLOCK = register("coal_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block CRACKED_DEEPSLATE_TILES = register("cracked_deepslate_tiles", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = register("cracked_polished_blackstone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(BlockBehaviour.Properties.of().lightLevel(s -> 10).strength(1.5F, 6.0F)));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block DARK_PRISMARINE = register("dark_prismarine", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    /**
     * Ice here has ordinary friction and never melts, unlike the game's slippery ice.
     */
    public static final Block ICE = register("ice", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    /**
     * Jigsaw and structure blocks can be broken here, unlike in the game.
     */
    public static final Block JIGSAW = register("jigsaw", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block LAPIS_BLOCK = register("lapis_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block LODESTONE = register("lodestone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    /**
     * Magma here only gives light; the game's also hurts entities that stand on it.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(BlockBehaviour.Properties.of().lightLevel(s -> 3).strength(1.5F, 6.0F)));
    public static final Block MELON = register("melon", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block NETHERRACK = register("netherrack", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    /**
     * Obsidian resists here like stone, where the game gives it 50 strength and 1200 resistance.
     */
    public static final Block OBSIDIAN = register("obsidian", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block OCHRE_FROGLIGHT = register("ochre_froglight", new Block(BlockBehaviour.Properties.of().lightLevel(s -> 15).strength(1.5F, 6.0F)));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block PRISMARINE_BRICKS = register("prismarine_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block PUMPKIN = register("pumpkin", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block PURPUR_BLOCK = register("purpur_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block QUARTZ_BRICKS = register("quartz_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(BlockBehaviour.Properties.of().lightLevel(s -> 15).strength(1.5F, 6.0F)));
    public static final Block SHROOMLIGHT = register("shroomlight", new Block(BlockBehaviour.Properties.of().lightLevel(s -> 15).strength(1.5F, 6.0F)));
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    /**
     * minecraft:snow is a plain full block here; in the game that id is the snow layer, with its
     * layers property.
     */
    public static final Block SNOW = register("snow", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block TNT = register("tnt", new TntBlock(BlockBehaviour.Properties.of().instabreak()));
    public static final Block GLASS = register("glass", new Block(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion().sound(SoundType.GLASS)));
    /**
     * Iron bars and glass panes are plain full cubes here, without the game's thin shape that
     * joins its neighbours.
     */
    public static final Block IRON_BARS = register("iron_bars", new Block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).noOcclusion()));
    public static final Block GLASS_PANE = register("glass_pane", new Block(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion().sound(SoundType.GLASS)));
    public static final Block TINTED_GLASS = register("tinted_glass", new Block(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion().sound(SoundType.GLASS)));
    public static final RotatedPillarBlock BASALT = register("basalt", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final RotatedPillarBlock POLISHED_BASALT = register("polished_basalt", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final RotatedPillarBlock QUARTZ_PILLAR = register("quartz_pillar", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final RotatedPillarBlock MUSHROOM_STEM = register("mushroom_stem", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final RotatedPillarBlock IRON_CHAIN = register("iron_chain", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final RotatedPillarBlock DEEPSLATE = register("deepslate", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block SAND = register("sand", new ColoredFallingBlock(new ColorRGBA(14406560), BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.SAND)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of().noCollision().replaceable().noLootTable().strength(100.0F)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, BlockBehaviour.Properties.of().lightLevel(s -> 15).noCollision().replaceable().noLootTable().strength(100.0F)));
    /**
     * Fire is a plain block here, so it neither spreads nor burns out as the game's does.
     */
    public static final Block FIRE = register("fire", new Block(BlockBehaviour.Properties.of().lightLevel(s -> 15).noCollision().replaceable().instabreak().noLootTable()));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(BlockBehaviour.Properties.of().lightLevel(s -> 10).noCollision().replaceable().instabreak().noLootTable()));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(BlockBehaviour.Properties.of().noCollision().replaceable().noLootTable()));
    public static final Block VINE = register("vine", new Block(BlockBehaviour.Properties.of().noCollision().replaceable().strength(0.2F)));
    public static final Block COCOA = register("cocoa", new Block(BlockBehaviour.Properties.of().randomTicks().strength(0.2F).noOcclusion()));
    public static final Block BAMBOO = register("bamboo", new Block(BlockBehaviour.Properties.of().randomTicks().strength(1.0F).noOcclusion()));
    public static final Block CACTUS = register("cactus", new CactusBlock(BlockBehaviour.Properties.of().randomTicks().strength(0.4F)));
    public static final Block WHEAT = register("wheat", new CropBlock(BlockBehaviour.Properties.of().noCollision().randomTicks().instabreak(), () -> Items.WHEAT));
    public static final Block CARROTS = register("carrots", new CropBlock(BlockBehaviour.Properties.of().noCollision().randomTicks().instabreak(), () -> Items.CARROT));
    public static final Block POTATOES = register("potatoes", new CropBlock(BlockBehaviour.Properties.of().noCollision().randomTicks().instabreak(), () -> Items.POTATO));
    public static final Block BEETROOTS = register("beetroots", new CropBlock(BlockBehaviour.Properties.of().noCollision().randomTicks().instabreak(), () -> Items.BEETROOT));
    public static final RotatedPillarBlock OAK_LOG = register("oak_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block IRON_ORE = ore("iron_ore", () -> Items.RAW_IRON);
    public static final Block DIAMOND_ORE = ore("diamond_ore", () -> Items.DIAMOND);
    public static final Block FLOWERING_AZALEA_LEAVES = register("flowering_azalea_leaves", new LeavesBlock(BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion()));
    public static final Block JUKEBOX = register("jukebox", new JukeboxBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block ANVIL = register("anvil", new AnvilBlock(BlockBehaviour.Properties.of().strength(5.0F)));
    /**
     * The furnace is a plain block here, with no facing, lit state or block entity as in the game.
     */
    public static final Block FURNACE = register("furnace", new Block(BlockBehaviour.Properties.of().strength(3.5F)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block REDSTONE_WIRE = register("redstone_wire", new RedstoneWireBlock(BlockBehaviour.Properties.of().noCollision().instabreak()));
    // The redstone sources and the piston, as the game has them.
    public static final Block LEVER = register("lever", new LeverBlock(BlockBehaviour.Properties.of().noCollision().strength(0.5F)));
    public static final Block STONE_BUTTON = register("stone_button", new ButtonBlock(20, BlockBehaviour.Properties.of().noCollision().strength(0.5F)));
    public static final Block STONE_PRESSURE_PLATE = register("stone_pressure_plate", new PressurePlateBlock(BlockBehaviour.Properties.of().noCollision().strength(0.5F)));
    public static final Block REDSTONE_TORCH = register("redstone_torch", new RedstoneTorchBlock(BlockBehaviour.Properties.of().noCollision().instabreak().lightLevel(s -> s.getValue(RedstoneTorchBlock.LIT) ? 7 : 0)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(BlockBehaviour.Properties.of().strength(5.0F, 6.0F)));
    public static final Block PISTON = register("piston", new net.minecraft.world.level.block.piston.PistonBaseBlock(BlockBehaviour.Properties.of().strength(1.5F)));
    public static final Block PISTON_HEAD = register("piston_head", new net.minecraft.world.level.block.piston.PistonHeadBlock(BlockBehaviour.Properties.of().strength(1.5F).noLootTable()));
    public static final Block POLISHED_BLACKSTONE_BRICK_SLAB = register("polished_blackstone_brick_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_BLACKSTONE_SLAB = register("polished_blackstone_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block SMOOTH_QUARTZ_SLAB = register("smooth_quartz_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block POLISHED_BLACKSTONE_BRICK_STAIRS = register("polished_blackstone_brick_stairs", new StairBlock(POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), BlockBehaviour.Properties.ofLegacyCopy(POLISHED_BLACKSTONE_BRICKS)));
    public static final Block POLISHED_BLACKSTONE_BRICK_WALL = register("polished_blackstone_brick_wall", new WallBlock(BlockBehaviour.Properties.ofLegacyCopy(POLISHED_BLACKSTONE_BRICKS)));

    /** One bed block per dye colour, registered as minecraft:COLOR_bed. */
    public static final ColorSet BED = new ColorSet("bed");

    public static final Block f_50016_ = AIR;
    public static final Block f_50069_ = STONE;
    public static final Block f_50087_ = CHEST;
    public static final Block f_50090_ = register("diamond_block", new Block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F)));
    public static final Block f_50131_ = JUKEBOX;
    public static final Block f_152550_ = DEEPSLATE;
    public static final Block f_152559_ = DEEPSLATE_TILES;
    public static final Block f_152595_ = CRACKED_DEEPSLATE_TILES;
    public static final Block f_152499_ = register("powder_snow", new Block(BlockBehaviour.Properties.of().strength(0.25F).noCollision()));
    public static final Block f_50450_ = MAGMA_BLOCK;
    public static final Block f_50128_ = CACTUS;
    /**
     * Campfires always give light here; the game's give it only while lit.
     */
    public static final Block f_50683_ = register("campfire", new CampfireBlock(BlockBehaviour.Properties.of().strength(2.0F).noOcclusion().lightLevel(st -> 15)));
    public static final Block f_50684_ = register("soul_campfire", new CampfireBlock(BlockBehaviour.Properties.of().strength(2.0F).noOcclusion().lightLevel(st -> 10)));
    public static final Block f_50685_ = register("sweet_berry_bush", new Block(BlockBehaviour.Properties.of().noCollision().randomTicks()));
    public static final Block f_50730_ = BLACKSTONE;

    static {
        // Vanilla blocks the mod looks up by id only.
        for (String id : new String[]{"waxed_copper_block", "waxed_cut_copper", "waxed_oxidized_cut_copper",
                "red_terracotta", "yellow_terracotta", "brown_terracotta"})
            register(id, new Block(BlockBehaviour.Properties.of().strength(1.25F, 4.2F)));
        register("waxed_cut_copper_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(3.0F, 6.0F)));
        // The Sanctum blueprint's materials, end stone and the custom-ruin examples' blocks.
        for (String id : new String[]{"cut_copper", "copper_block", "iron_block", "chiseled_quartz_block", "polished_andesite",
                "blast_furnace", "lectern", "smithing_table", "end_stone", "mossy_stone_bricks", "spruce_planks"})
            register(id, new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
        register("ladder", new Block(BlockBehaviour.Properties.of().strength(0.4F).noOcclusion()));
        register("lantern", new Block(BlockBehaviour.Properties.of().strength(3.5F).lightLevel(s -> 15).noOcclusion()));
        for (String id : new String[]{"cyan_stained_glass", "blue_stained_glass", "yellow_stained_glass"})
            register(id, new StainedGlassBlock(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion().sound(SoundType.GLASS)));
        // The vanilla block tags the mod tests, with the members named here.
        tag(net.minecraft.tags.BlockTags.LEAVES, FLOWERING_AZALEA_LEAVES);
        tag(net.minecraft.tags.BlockTags.LOGS, OAK_LOG);
        // Each tag holds only the blocks passed in, so a test against another member of the game's
        // tag, such as podzol for dirt or birch logs for logs, is false here.
        tag(net.minecraft.tags.BlockTags.DIRT, DIRT, GRASS_BLOCK, MOSS_BLOCK);
        tag(net.minecraft.tags.BlockTags.f_13076_, FIRE, SOUL_FIRE);
    }

    private static void tag(net.minecraft.tags.TagKey<Block> tag, Block... members) {
        java.util.List<net.minecraft.resources.ResourceKey<Block>> keys = new java.util.ArrayList<>();
        for (Block b : members) BuiltInRegistries.BLOCK.getResourceKey(b).ifPresent(keys::add);
        BuiltInRegistries.BLOCK.bindTag(tag, keys);
    }

    /** An ore: mined, it drops what the game's loot table says (raw iron, a diamond). */
    private static Block ore(String id, java.util.function.Supplier<net.minecraft.world.item.Item> drop) {
        return register(id, new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.0F, 3.0F)) {
            // The same single item drops every time, whatever the tool, silk touch or fortune, all
            // of which the game's loot table takes into account.
            @Override protected java.util.List<ItemStack> getDrops(BlockState state, LootParams.Builder params) { return java.util.List.of(new ItemStack(drop.get())); }
        });
    }

    private static <T extends Block> T register(String id, T block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(id), block);
    }

    public static final class ColorSet {
        private final Map<DyeColor, Block> blocks = new EnumMap<>(DyeColor.class);

        ColorSet(String suffix) {
            for (DyeColor color : DyeColor.values())
                blocks.put(color, register(color.getName() + "_" + suffix,
                    new BedBlock(color, BlockBehaviour.Properties.of().strength(0.2F).noOcclusion())));
        }

        public Block pick(DyeColor color) { return blocks.get(color); }
    }
}
