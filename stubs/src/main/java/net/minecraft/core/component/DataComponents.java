// Stand-in for Minecraft's net.minecraft.core.component.DataComponents, written from the mod's callers.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;

/** The component keys the mod reads and writes on item stacks. */
public final class DataComponents {
    private DataComponents() {}

    /**
     * These keys are only built and never put in a registry, unlike Minecraft's component types,
     * each of which is registered under its id.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = DataComponentType.<CustomData>builder().name("custom_data").persistent(CustomData.CODEC).build();
    /**
     * Values are stored as one JSON text string through Component.Serializer, whereas Minecraft's
     * codec for this component encodes the text's structure instead.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = DataComponentType.<Component>builder().name("custom_name")
        .persistent(Codec.STRING.<Component>xmap(Component.Serializer::fromJson, Component.Serializer::toJson)).build();
    public static final DataComponentType<Identifier> ITEM_MODEL = DataComponentType.<Identifier>builder().name("item_model").persistent(Identifier.CODEC).build();
    /**
     * Like every key here built without persistent, this one has a null codec(), whereas in
     * Minecraft each of these components has a codec.
     */
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = DataComponentType.<CustomModelData>builder().name("custom_model_data").build();
    public static final DataComponentType<ItemLore> LORE = DataComponentType.<ItemLore>builder().name("lore").persistent(ItemLore.CODEC).build();
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = DataComponentType.<ItemEnchantments>builder().name("enchantments").persistent(ItemEnchantments.CODEC).build();
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = DataComponentType.<ItemEnchantments>builder().name("stored_enchantments").persistent(ItemEnchantments.CODEC).build();
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = DataComponentType.<ItemAttributeModifiers>builder().name("attribute_modifiers").build();
    public static final DataComponentType<Equippable> EQUIPPABLE = DataComponentType.<Equippable>builder().name("equippable").build();
    public static final DataComponentType<net.minecraft.world.item.JukeboxPlayable> JUKEBOX_PLAYABLE = DataComponentType.<net.minecraft.world.item.JukeboxPlayable>builder().name("jukebox_playable").build();
    public static final DataComponentType<BlocksAttacks> BLOCKS_ATTACKS = DataComponentType.<BlocksAttacks>builder().name("blocks_attacks").build();
    public static final DataComponentType<Tool> TOOL = DataComponentType.<Tool>builder().name("tool").build();
    public static final DataComponentType<TooltipDisplay> TOOLTIP_DISPLAY = DataComponentType.<TooltipDisplay>builder().name("tooltip_display").build();
    public static final DataComponentType<Unit> GLIDER = DataComponentType.<Unit>builder().name("glider").persistent(Codec.unit(Unit.INSTANCE)).build();
    public static final DataComponentType<Unit> UNBREAKABLE = DataComponentType.<Unit>builder().name("unbreakable").persistent(Codec.unit(Unit.INSTANCE)).build();
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = DataComponentType.<WrittenBookContent>builder().name("written_book_content").build();
    /**
     * Codec.INT here and for DAMAGE and MAX_DAMAGE accepts any int, whereas Minecraft's codecs
     * limit max stack size to 1 to 99, damage to non-negative values and max damage to positive
     * values.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = DataComponentType.<Integer>builder().name("max_stack_size").persistent(Codec.INT).build();
    public static final DataComponentType<Integer> DAMAGE = DataComponentType.<Integer>builder().name("damage").persistent(Codec.INT).build();
    public static final DataComponentType<net.minecraft.world.food.FoodProperties> FOOD = DataComponentType.<net.minecraft.world.food.FoodProperties>builder().name("food").build();
    public static final DataComponentType<net.minecraft.world.item.alchemy.PotionContents> POTION_CONTENTS = DataComponentType.<net.minecraft.world.item.alchemy.PotionContents>builder().name("potion_contents").persistent(net.minecraft.world.item.alchemy.PotionContents.CODEC).build();
    public static final DataComponentType<Integer> MAX_DAMAGE = DataComponentType.<Integer>builder().name("max_damage").persistent(Codec.INT).build();
}
