/*
 * Sovereign armor pieces, one item per ArmorType, that scale their armor and toughness modifiers
 * by a config multiplier and give set bonuses from the chestplate. configureAttributes rebuilds
 * the modifier list with those two attributes scaled and all others unchanged. fullSet checks the
 * four worn slots, and inventoryTick, on the worn chestplate only, keeps Fire Resistance up and
 * gives a low-health Absorption ward whose cooldown tick is stored in the player's persistent
 * data.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.client.SovereignArmorVisuals;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.port.PortConfiguredAttributes;
import com.dorrolia.scorchedarchitect.port.PortItems;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.equipment.ArmorType;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class SovereignArmorItem extends Item implements PortConfiguredAttributes {
    /**
     * Decides both the slot fullSet expects this piece in and whether this piece runs the set
     * bonus.
     */
    private final ArmorType type;
    public ArmorType getType() { return type; }

    public SovereignArmorItem(ArmorType type) {
        super(PortItems.properties("sovereign_" + type.getName())
                .humanoidArmor(SovereignMaterial.INSTANCE, type)
                .durability(SovereignMaterial.durability(type))
                .fireResistant().rarity(Rarity.EPIC));
        this.type = type;
    }

    @Override
    public ItemAttributeModifiers configureAttributes(ItemStack stack, ItemAttributeModifiers modifiers) {
        double multiplier;
        // Reading the config before it is available throws IllegalStateException; the multiplier
        // then falls back to 1.0, leaving amounts unchanged.
        try {
            multiplier = ArchitectConfig.GEAR_ARMOR_MULTIPLIER.get();
        } catch (IllegalStateException configUnavailable) {
            multiplier = 1.0D;
        }
        final ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
        for (var entry : modifiers.modifiers()) {
            Holder<Attribute> attribute = entry.attribute();
            final var source = entry.modifier();
            // Only armor and toughness follow the configured multiplier
            final double scale = attribute.equals(Attributes.ARMOR)
                    || attribute.equals(Attributes.ARMOR_TOUGHNESS)
                    ? multiplier : 1.0D;
            // Each modifier keeps its id, operation and slot and only its amount changes, so with
            // a multiplier of 1.5 an armor amount of 8 becomes 12.
            builder.add(attribute, new AttributeModifier(source.id(), source.amount() * scale, source.operation()), entry.slot());
        }
        return builder.build();
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new SovereignArmorVisuals());
    }

    public static boolean fullSet(Player player) {
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // Each slot must hold a sovereign piece whose own type matches that slot; an empty
            // slot or any other item fails the check.
            if (!(player.getItemBySlot(slot).getItem() instanceof SovereignArmorItem armor) || armor.type.getSlot() != slot) return false;
        }
        return true;
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity holder, EquipmentSlot slot) {
        super.inventoryTick(stack, level, holder, slot);
        // Only the chestplate applies the bonus, so wearing four pieces does not apply it four
        // times.
        if (level.isClientSide() || type != ArmorType.CHESTPLATE || !(holder instanceof Player player)) return;
        // The identity check means only the chestplate actually worn acts, not a spare one in the
        // inventory; the work runs once every 20 player ticks.
        if (player.getItemBySlot(EquipmentSlot.CHEST) != stack || player.tickCount % 20 != 0 || !fullSet(player)) return;
        // Added only when absent, so an existing Fire Resistance of any length is left as it is.
        if (!player.hasEffect(MobEffects.FIRE_RESISTANCE))
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, true, false));
        final CompoundTag root = player.getPersistentData();
        final long now = level.getGameTime();
        final long last = root.getLongOr("ArchitectWardAt", 0L);
        // Low-health absorption ward, at most once per 600 ticks
        if (player.getHealth() <= player.getMaxHealth() * 0.35F && !player.hasEffect(MobEffects.ABSORPTION)
                && (!root.contains("ArchitectWardAt") || now - last >= 600L || now < last)) {
            // Absorption at amplifier 1 for 100 ticks; the tick is stored only when the ward is
            // actually given.
            player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1, true, true));
            root.putLong("ArchitectWardAt", now);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, out, flag);
        out.accept(Component.translatable("tooltip.scorchedarchitect.sovereign_armor"));
    }
}
