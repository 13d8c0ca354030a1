// Stand-in for Minecraft's net.minecraft.world.item.Items, written from the mod's callers.
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;

/** The game's items the mod names, registered under their ids. */
public final class Items {
    private Items() {}

    public static final Item AIR = register("air", p -> new Item(p));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", Item::new);
    public static final Item BARRIER = register("barrier", Item::new);
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds", p -> new BlockItem(net.minecraft.world.level.block.Blocks.BEETROOTS, p));
    /**
     * Unlike the game's carrot, which can be eaten as well as planted, this one carries no food
     * properties. The same holds for POTATO below, and for BEETROOT, which is a plain item here.
     */
    public static final Item CARROT = register("carrot", p -> new BlockItem(net.minecraft.world.level.block.Blocks.CARROTS, p));
    public static final Item COMPASS = register("compass", Item::new);
    public static final Item ENDER_EYE = register("ender_eye", Item::new);
    /**
     * The game's ender pearl stacks to 16 and is thrown on use; this plain item sets neither.
     */
    public static final Item ENDER_PEARL = register("ender_pearl", Item::new);
    public static final Item NAME_TAG = register("name_tag", Item::new);
    public static final Item NAUTILUS_SHELL = register("nautilus_shell", Item::new);
    /**
     * The game makes netherite items fire resistant, but no netherite entry here (ingot, sword,
     * tools or armour) sets that property.
     */
    public static final Item NETHERITE_INGOT = register("netherite_ingot", Item::new);
    public static final Item NETHER_STAR = register("nether_star", Item::new);
    public static final Item PAPER = register("paper", Item::new);
    public static final Item BOOK = register("book", Item::new);
    public static final Item POTATO = register("potato", p -> new BlockItem(net.minecraft.world.level.block.Blocks.POTATOES, p));
    public static final Item STICK = register("stick", Item::new);
    public static final Item WHEAT_SEEDS = register("wheat_seeds", p -> new BlockItem(net.minecraft.world.level.block.Blocks.WHEAT, p));
    public static final Item WHEAT = register("wheat", Item::new);
    public static final Item BEETROOT = register("beetroot", Item::new);
    public static final Item RAW_IRON = register("raw_iron", Item::new);
    public static final Item BONE_MEAL = register("bone_meal", BoneMealItem::new);
    /**
     * The game's spyglass zooms the view while it is used and has its own use animation; here it
     * is a plain single-stack item with no use action.
     */
    public static final Item SPYGLASS = register("spyglass", p -> new Item(p.stacksTo(1)));
    public static final Item DIAMOND = register("diamond", Item::new);
    public static final Item SADDLE = register("saddle", p -> new Item(p.stacksTo(1)));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", p -> new Item(p.stacksTo(1)));
    public static final Item WRITTEN_BOOK = register("written_book", p -> new Item(p.stacksTo(1)));
    public static final Item ARROW = register("arrow", ArrowItem::new);
    public static final Item BOW = register("bow", p -> new BowItem(p.durability(384)));
    public static final Item CROSSBOW = register("crossbow", p -> new CrossbowItem(p.durability(465)));
    public static final Item TRIDENT = register("trident", p -> new TridentItem(p.durability(250)));
    public static final Item FIRE_CHARGE = register("fire_charge", FireChargeItem::new);
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", p -> new FlintAndSteelItem(p.durability(64)));
    /**
     * The game's fishing rod casts a bobber and its shears shear and mine faster; these two are
     * plain items with durability only.
     */
    public static final Item FISHING_ROD = register("fishing_rod", p -> new Item(p.durability(64)));
    public static final Item SHEARS = register("shears", p -> new Item(p.durability(238)));
    public static final Item SHIELD = register("shield", p -> new Item(p.durability(336).component(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS, net.minecraft.world.item.component.BlocksAttacks.SHIELD)));
    public static final Item ELYTRA = register("elytra", p -> new Item(p.durability(432).rarity(Rarity.EPIC)
            .component(net.minecraft.core.component.DataComponents.GLIDER, net.minecraft.util.Unit.INSTANCE)
            .component(net.minecraft.core.component.DataComponents.EQUIPPABLE, net.minecraft.world.item.equipment.Equippable.builder(net.minecraft.world.entity.EquipmentSlot.CHEST).build())));
    public static final Item WOODEN_SWORD = register("wooden_sword", p -> new Item(p.sword(ToolMaterial.WOOD, 3.0F, -2.4F)));
    public static final Item STONE_SWORD = register("stone_sword", p -> new Item(p.sword(ToolMaterial.STONE, 3.0F, -2.4F)));
    /**
     * The game's copper sword has a copper tool material of its own; here it is built from the
     * iron material, so it gets iron's durability and damage bonus.
     */
    public static final Item COPPER_SWORD = register("copper_sword", p -> new Item(p.sword(ToolMaterial.IRON, 3.0F, -2.4F)));
    public static final Item IRON_SWORD = register("iron_sword", p -> new Item(p.sword(ToolMaterial.IRON, 3.0F, -2.4F)));
    public static final Item GOLDEN_SWORD = register("golden_sword", p -> new Item(p.sword(ToolMaterial.GOLD, 3.0F, -2.4F)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", p -> new Item(p.sword(ToolMaterial.DIAMOND, 3.0F, -2.4F)));
    public static final Item NETHERITE_SWORD = register("netherite_sword", p -> new Item(p.sword(ToolMaterial.NETHERITE, 3.0F, -2.4F)));
    /**
     * The game gives its axe, pickaxe, shovel and hoe their own tool properties, so they mine
     * their blocks quickly. These four are built as swords with the game's damage and speed
     * numbers, so they mine as a sword does.
     */
    public static final Item NETHERITE_AXE = register("netherite_axe", p -> new Item(p.sword(ToolMaterial.NETHERITE, 5.0F, -3.0F)));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", p -> new Item(p.sword(ToolMaterial.NETHERITE, 1.0F, -2.8F)));
    public static final Item NETHERITE_SHOVEL = register("netherite_shovel", p -> new Item(p.sword(ToolMaterial.NETHERITE, 1.5F, -3.0F)));
    public static final Item NETHERITE_HOE = register("netherite_hoe", p -> new Item(p.sword(ToolMaterial.NETHERITE, -4.0F, 0.0F)));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", p -> new Item(p.humanoidArmor(ArmorMaterials.DIAMOND, net.minecraft.world.item.equipment.ArmorType.HELMET)));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", p -> new Item(p.humanoidArmor(ArmorMaterials.DIAMOND, net.minecraft.world.item.equipment.ArmorType.CHESTPLATE)));
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", p -> new Item(p.humanoidArmor(ArmorMaterials.DIAMOND, net.minecraft.world.item.equipment.ArmorType.LEGGINGS)));
    public static final Item DIAMOND_BOOTS = register("diamond_boots", p -> new Item(p.humanoidArmor(ArmorMaterials.DIAMOND, net.minecraft.world.item.equipment.ArmorType.BOOTS)));
    public static final Item NETHERITE_HELMET = register("netherite_helmet", p -> new Item(p.humanoidArmor(ArmorMaterials.NETHERITE, net.minecraft.world.item.equipment.ArmorType.HELMET)));
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", p -> new Item(p.humanoidArmor(ArmorMaterials.NETHERITE, net.minecraft.world.item.equipment.ArmorType.CHESTPLATE)));
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", p -> new Item(p.humanoidArmor(ArmorMaterials.NETHERITE, net.minecraft.world.item.equipment.ArmorType.LEGGINGS)));
    public static final Item NETHERITE_BOOTS = register("netherite_boots", p -> new Item(p.humanoidArmor(ArmorMaterials.NETHERITE, net.minecraft.world.item.equipment.ArmorType.BOOTS)));
    public static final Item CHEST = register("chest", p -> new BlockItem(net.minecraft.world.level.block.Blocks.CHEST, p));
    public static final Item CRAFTING_TABLE = register("crafting_table", p -> new BlockItem(net.minecraft.world.level.block.Blocks.CRAFTING_TABLE, p));
    public static final Item ANVIL = block("anvil");
    public static final Item FURNACE = register("furnace", p -> new BlockItem(net.minecraft.world.level.block.Blocks.FURNACE, p));
    public static final Item GLASS_PANE = register("glass_pane", p -> new BlockItem(net.minecraft.world.level.block.Blocks.GLASS_PANE, p));
    public static final Item TNT = register("tnt", p -> new BlockItem(net.minecraft.world.level.block.Blocks.TNT, p));
    public static final Item LEVER = register("lever", p -> new BlockItem(net.minecraft.world.level.block.Blocks.LEVER, p));
    public static final Item STONE_BUTTON = register("stone_button", p -> new BlockItem(net.minecraft.world.level.block.Blocks.STONE_BUTTON, p));
    public static final Item STONE_PRESSURE_PLATE = register("stone_pressure_plate", p -> new BlockItem(net.minecraft.world.level.block.Blocks.STONE_PRESSURE_PLATE, p));
    public static final Item REDSTONE_TORCH = register("redstone_torch", p -> new BlockItem(net.minecraft.world.level.block.Blocks.REDSTONE_TORCH, p));
    public static final Item REDSTONE_BLOCK = register("redstone_block", p -> new BlockItem(net.minecraft.world.level.block.Blocks.REDSTONE_BLOCK, p));
    public static final Item PISTON = register("piston", p -> new BlockItem(net.minecraft.world.level.block.Blocks.PISTON, p));
    public static final Item BUCKET = register("bucket", p -> new BucketItem(net.minecraft.world.level.material.Fluids.EMPTY, p.stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", p -> new BucketItem(net.minecraft.world.level.material.Fluids.WATER, p.stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", p -> new BucketItem(net.minecraft.world.level.material.Fluids.LAVA, p.stacksTo(1)));

    public static final Item STONE = register("stone", p -> new BlockItem(net.minecraft.world.level.block.Blocks.STONE, p));
    /** Named by the default attunement recipe (config attunementRitual.ingredients). */
    public static final Item END_STONE = block("end_stone");
    public static final Item GOLD_INGOT = register("gold_ingot", Item::new);
    public static final Item EMERALD = register("emerald", Item::new);
    /**
     * The game's disc carries a jukebox-playable component naming its song; this one sets none, so
     * JukeboxPlayable.tryInsertIntoJukebox returns PASS for it and it cannot go into a jukebox.
     */
    public static final Item MUSIC_DISC_13 = register("music_disc_13", p -> new Item(p.stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final Item JUKEBOX = block("jukebox");
    public static final Item OAK_LOG = block("oak_log");
    // Potions and food, which the arena's potion and healing rules act on.
    public static final Item GLASS_BOTTLE = register("glass_bottle", Item::new);
    public static final Item POTION = register("potion", p -> new PotionItem(p.stacksTo(1)));
    public static final Item BREAD = register("bread", p -> new Item(p.food(FoodProperties.of(5, 0.6F, false))));
    public static final Item COOKED_BEEF = register("cooked_beef", p -> new Item(p.food(FoodProperties.of(8, 0.8F, false))));
    public static final Item GOLDEN_APPLE = register("golden_apple", p -> new Item(p.rarity(Rarity.RARE).food(FoodProperties.of(4, 1.2F, true,
            new MobEffectInstance(MobEffects.REGENERATION, 100, 1), new MobEffectInstance(MobEffects.ABSORPTION, 2400, 0)))));

    static {
        // The block items of the Sanctum blueprint's materials, the ores and the custom-ruin examples' blocks.
        for (String id : new String[]{"amethyst_block", "blast_furnace", "bookshelf", "campfire", "chiseled_polished_blackstone",
                "chiseled_quartz_block", "copper_block", "cut_copper", "deepslate_bricks", "deepslate_tiles", "iron_bars", "iron_block",
                "lectern", "lodestone", "magma_block", "polished_andesite", "polished_basalt", "polished_blackstone",
                "polished_blackstone_brick_stairs", "polished_blackstone_bricks", "sea_lantern", "shroomlight", "smithing_table",
                "smooth_quartz", "iron_ore", "diamond_ore", "stone_bricks", "cracked_stone_bricks", "mossy_stone_bricks",
                "chiseled_stone_bricks", "mossy_cobblestone", "stone_brick_slab", "spruce_planks", "ladder", "lantern"})
            block(id);
        // The results of the game's smelting recipes that the host loads (host.DataRegistries).
        for (String id : new String[]{"iron_ingot", "charcoal"}) register(id, Item::new);
    }

    // SRG names used by older callers.
    public static final Item f_41905_ = STONE;
    public static final Item f_42417_ = GOLD_INGOT;
    public static final Item f_42616_ = EMERALD;
    public static final Item f_42615_ = WRITTEN_BOOK;
    public static final Item f_42752_ = MUSIC_DISC_13;
    public static final Item f_41852_ = AIR;
    public static final Item f_42740_ = SHIELD;
    public static final Item f_42472_ = DIAMOND_HELMET;
    public static final Item f_42473_ = DIAMOND_CHESTPLATE;
    public static final Item f_42474_ = DIAMOND_LEGGINGS;
    public static final Item f_42475_ = DIAMOND_BOOTS;
    public static final Item f_42480_ = NETHERITE_HELMET;
    public static final Item f_42481_ = NETHERITE_CHESTPLATE;
    public static final Item f_42482_ = NETHERITE_LEGGINGS;
    public static final Item f_42483_ = NETHERITE_BOOTS;
    public static final Item f_42388_ = DIAMOND_SWORD;
    public static final Item f_42393_ = NETHERITE_SWORD;
    public static final Item f_42741_ = ELYTRA;
    public static final Item f_42415_ = DIAMOND;
    public static final Item f_42686_ = NETHER_STAR;
    public static final Item f_42395_ = NETHERITE_PICKAXE;
    public static final Item f_42409_ = FLINT_AND_STEEL;

    /** The block item of the block registered under the same id. */
    private static Item block(String name) {
        net.minecraft.world.level.block.Block block = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(name));
        return register(name, p -> new BlockItem(block, p));
    }

    private static Item register(String name, Function<Item.Properties, Item> factory) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(new Item.Properties().setId(key)));
    }
}
