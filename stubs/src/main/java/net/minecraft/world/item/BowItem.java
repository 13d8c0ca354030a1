// Stand-in for Minecraft's net.minecraft.world.item.BowItem, written from the mod's callers.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.Level;

/** A bow: drawn while used (with arrows to shoot, or in creative), shot on release. */
public class BowItem extends Item {
    public static final int MAX_DRAW_DURATION = 20;

    public BowItem(Item.Properties properties) { super(properties); }

    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!player.hasInfiniteMaterials() && player.getProjectile(player.getItemInHand(hand)).isEmpty()) return InteractionResult.FAIL;
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    /** Lets the arrow go: its speed grows with the draw; an arrow is spent (not in creative) and the bow wears by one. */
    @Override public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) {
        if (!(user instanceof Player player)) return false;
        ItemStack ammo = player.getProjectile(stack);
        if (ammo.isEmpty()) return false;
        float power = getPowerForTime(getUseDuration(stack, user) - remaining);
        if (power < 0.1F) return false;
        if (level instanceof ServerLevel server) {
            // Every shot is a plain arrow, whatever the ammo, and no enchantments apply; the
            // game's bow makes the projectile from the ammo item and applies enchantments such as
            // Power and Infinity.
            Arrow arrow = new Arrow(server, player);
            arrow.pickup = player.hasInfiniteMaterials() ? AbstractArrow.Pickup.CREATIVE_ONLY : AbstractArrow.Pickup.ALLOWED;
            arrow.setCritArrow(power == 1.0F);
            arrow.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, power * 3.0F, 1.0F);
            server.addFreshEntity(arrow);
            stack.hurtAndBreak(1, player, player.getUsedItemHand() == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
            if (!player.hasInfiniteMaterials()) ammo.shrink(1);
            server.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 1.0F,
                    1.0F / (server.getRandom().nextFloat() * 0.4F + 1.2F) + power * 0.5F);
        }
        return true;
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity user) { return 72000; }
    @Override public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.BOW; }
    public static float getPowerForTime(int ticks) {
        float f = ticks / 20.0F;
        f = (f * f + f * 2.0F) / 3.0F;
        return Math.min(f, 1.0F);
    }
}
