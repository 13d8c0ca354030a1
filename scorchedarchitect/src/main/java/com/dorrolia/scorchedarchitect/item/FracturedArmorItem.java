package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.client.FracturedArmorVisuals;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.port.PortConfiguredAttributes;
import com.dorrolia.scorchedarchitect.port.PortItems;
import com.dorrolia.scorchedarchitect.port.PortStacks;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.Equippable;

public final class FracturedArmorItem extends Item implements PortConfiguredAttributes {
    /**
     * Key under which shell stores the owner UUID and owned reads it back.
     */
    public static final String TOKEN = "ArchitectFractureToken";
    private final ArmorType type;

    public ArmorType getType() { return type; }

    public FracturedArmorItem(final ArmorType type) {
        super(PortItems.properties("fractured_" + type.getName())
                .component(DataComponents.EQUIPPABLE, Equippable.builder(type.getSlot())
                        .setEquipSound(SovereignMaterial.FRACTURED.equipSound())
                        .setAsset(SovereignMaterial.FRACTURED.assetId())
                        .build())
                .durability(1)
                .fireResistant()
                .rarity(Rarity.UNCOMMON));
        this.type = type;
    }

    public void initializeClient(final java.util.function.Consumer<net.neoforged.neoforge.client.extensions.common.IClientItemExtensions> consumer) {
        consumer.accept(new FracturedArmorVisuals());
    }

    /**
     * Always empty, so a shell adds no modifiers of its own, whatever its type or the original it
     * replaces.
     */
    @Override
    public ItemAttributeModifiers configureAttributes(ItemStack stack, ItemAttributeModifiers orig) { return ItemAttributeModifiers.EMPTY; }

    public static ItemStack shell(
            final ItemStack original, final EquipmentSlot slot, final UUID token, final HolderLookup.Provider registries
    ) {
        // Only the four armor slots map to a shell; any other slot throws, so callers must pass
        // HEAD, CHEST, LEGS or FEET.
        final Item item = switch (slot) {
            case HEAD -> ItemRegistry.FRACTURED_HELMET.get();
            case CHEST -> ItemRegistry.FRACTURED_CHESTPLATE.get();
            case LEGS -> ItemRegistry.FRACTURED_LEGGINGS.get();
            case FEET -> ItemRegistry.FRACTURED_BOOTS.get();
            default -> throw new IllegalArgumentException("Not an armor slot");
        };
        final ItemStack stack = new ItemStack(item);
        // The token and the serialized original go into one tag that is written back once, so both
        // entries are stored together.
        final CompoundTag tag = PortItemData.read(stack);
        tag.store(TOKEN, UUIDUtil.CODEC, token);
        // Unbreakable keeps the one-point durability from running out; hiding modifiers and
        // enchantments keeps the curse and empty modifiers out of the tooltip.
        stack.set(DataComponents.UNBREAKABLE, Unit.INSTANCE);
        stack.set(DataComponents.TOOLTIP_DISPLAY, new TooltipDisplay(false, new LinkedHashSet<>(List.of(DataComponents.ATTRIBUTE_MODIFIERS, DataComponents.ENCHANTMENTS))));
        tag.put("OriginalSnapshot", PortStacks.save(original, registries));
        PortItemData.write(stack, tag);
        // Binding keeps a survival wearer from taking the shell off through the armor slots.
        stack.enchant(registries.lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.BINDING_CURSE), 1);
        // The name wraps the original's hover name, so a shell still shows what it replaced.
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable("item.scorchedarchitect.fractured_named", original.getHoverName()));
        return stack;
    }

    public static boolean owned(final ItemStack stack, final UUID token) {
        // Stacks without data or without the token return false rather than throwing, because the
        // presence check runs before orElseThrow.
        return stack.getItem() instanceof FracturedArmorItem
                && PortItemData.has(stack)
                && PortItemData.read(stack).read(TOKEN, UUIDUtil.CODEC).isPresent()
                && PortItemData.read(stack).read(TOKEN, UUIDUtil.CODEC).orElseThrow().equals(token);
    }

    @Override
    public void appendHoverText(final ItemStack stack, final TooltipContext context, final TooltipDisplay displays, final java.util.function.Consumer<Component> tooltip, final TooltipFlag flag) {
        // Sealed shells return early, so the generic fractured line shows only on unsealed ones.
        if (PortItemData.has(stack) && PortItemData.read(stack).getBooleanOr("ModulesSealed", false)) {
            tooltip.accept(Component.literal("Modules and protection sealed for this encounter."));
            tooltip.accept(Component.literal("Your original equipment returns when you leave."));
            return;
        }
        tooltip.accept(Component.translatable("tooltip.scorchedarchitect.fractured"));
    }
}
