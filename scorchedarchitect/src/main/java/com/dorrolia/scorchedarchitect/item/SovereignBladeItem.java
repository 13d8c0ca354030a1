/*
 * Implements a melee item in two variants, chosen by a constructor flag: the scythe and the sword.
 * Damage is read from config, and fixed values are used until the config loads. A plain use starts
 * a bow-style charge, and a sneak-use hands off to EncounterEquipment to raise a guard. Releasing
 * after at least 24 ticks fires a wave bolt and hits up to 16 monsters in a cone. It then draws a
 * flame arc, starts a cooldown and costs durability. The cooldown and CinematicService hold checks
 * run at both use and release. Resonant bolts spend an EncounterEquipment charge only when they
 * actually fire.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.entity.ArchitectBoltEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.port.PortConfiguredAttributes;
import com.dorrolia.scorchedarchitect.port.PortItems;
import com.dorrolia.scorchedarchitect.port.PortUse;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Sword or scythe with a charged cleave and a sneak-use guard. */
public final class SovereignBladeItem extends Item implements PortConfiguredAttributes {
    /**
     * True for the scythe variant, which has a wider cone, a larger radius, faster attacks and
     * lower damage.
     */
    private final boolean scythe;

    public SovereignBladeItem(boolean scythe) {
        super(PortItems.properties(scythe ? "horizon_reaper" : "edict_of_ruin").sword(
            ToolMaterial.NETHERITE, 3.0F, -2.4F).durability(4096).fireResistant().rarity(Rarity.EPIC));
        this.scythe = scythe;
    }

    private double damage() {
        // Falls back to the default values when the config is not loaded yet.
        try {
            return scythe ? ArchitectConfig.GEAR_SCYTHE.get() : ArchitectConfig.GEAR_SWORD.get();
        } catch (IllegalStateException notLoaded) {
            // Fallback damage: 64 for the scythe, 96 for the sword.
            return scythe ? 64.0 : 96.0;
        }
    }

    /**
     * Subtracts 1 so that, with the player's base attack damage of 1, the total equals damage(),
     * for example 96 for the sword. With the player's base attack speed of 4, the speed works out
     * to 1.2 for the scythe and 0.8 for the sword.
     */
    @Override
    public ItemAttributeModifiers configureAttributes(
        ItemStack stack, ItemAttributeModifiers original
    ) {
        // Builds fresh mainhand modifiers instead of adding to the original ones.
        return ItemAttributeModifiers.builder()
            .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                BASE_ATTACK_DAMAGE_ID, damage() - 1.0, AttributeModifier.Operation.ADD_VALUE
            ), EquipmentSlotGroup.MAINHAND)
            .add(Attributes.ATTACK_SPEED, new AttributeModifier(
                BASE_ATTACK_SPEED_ID, scythe ? -2.8 : -3.2,
                AttributeModifier.Operation.ADD_VALUE
            ), EquipmentSlotGroup.MAINHAND)
            .build();
    }

    public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity actor)
    {
        return getUseDuration(stack);
    }

    public int getUseDuration(ItemStack stack) {
        // The long duration lets the charge be held freely; elapsed charge time is measured as
        // 72000 minus the remaining ticks.
        return 72000;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.BOW;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Refuse while on cooldown or held by a cinematic.
        if (player.getCooldowns().isOnCooldown(getDefaultInstance())
            || CinematicService.isHeld(player)) {
            return PortUse.fail(player.getItemInHand(hand));
        }
        // Sneak-use raises the guard instead of charging the cleave.
        if (player.isShiftKeyDown()) {
            // Only the server starts the guard; the client just reports success for its hand
            // animation.
            if (!level.isClientSide()) EncounterEquipment.beginGuard(player);
            return PortUse.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
        }
        // Starts the charge; all of the effect happens in releaseUsing.
        player.startUsingItem(hand);
        return PortUse.consume(player.getItemInHand(hand));
    }

    @Override
    public boolean releaseUsing(
        ItemStack stack, Level world, LivingEntity living, int remainingUseTicks
    ) {
        // Acts only on the server, for a player, after at least 24 ticks of charge. For example,
        // 71980 remaining ticks means 20 ticks held, so nothing happens.
        if (!(world instanceof ServerLevel level)
            || !(living instanceof Player player)
            || getUseDuration(stack) - remainingUseTicks < 24
            || player.getCooldowns().isOnCooldown(getDefaultInstance())
            || CinematicService.isHeld(player)) return false;
        // With a charge in hand the bolt is resonant and deals 0.95 of damage() instead of 0.65.
        // For the sword that is 91.2 instead of 62.4.
        boolean resonant = EncounterEquipment.charges(player) > 0;
        double radius = scythe ? 10.0 : 6.0;
        Vec3 forward = player.getLookAngle();
        // The bolt starts 0.9 blocks in front of the eyes, along the look direction.
        boolean fired = ArchitectBoltEntity.launchWave(player,
            player.getEyePosition().add(forward.scale(0.9)), forward,
            (float) (damage() * (resonant ? 0.95 : 0.65)), resonant);
        // The charge is spent only if the bolt actually launched.
        if (fired && resonant) EncounterEquipment.consume(player);
        // The search box is the player's box grown by the radius, so its corners are filtered out
        // again by the distance test. At most the first 16 living monsters from the result are
        // handled.
        for (Monster mob : level.getEntitiesOfClass(Monster.class,
            player.getBoundingBox().inflate(radius), LivingEntity::isAlive).stream().limit(16).toList()) {
            Vec3 delta = mob.getBoundingBox().getCenter().subtract(player.getEyePosition());
            // A dot product above 0.30 gives a cone about 72.5° either side of the look direction
            // for the sword. For the scythe, -0.10 gives about 95.7° either side, reaching
            // slightly behind.
            if (mob instanceof ScorchedArchitectEntity boss) {
                // The boss is hit through its nearest part inside the cone.
                Arrays.stream(boss.getParts()).filter(Entity::isPickable)
                    .filter(part -> part.getBoundingBox().getCenter()
                        .distanceToSqr(player.getEyePosition()) < radius * radius)
                    .filter(part -> part.getBoundingBox().getCenter()
                        .subtract(player.getEyePosition()).normalize().dot(forward)
                        > (scythe ? -0.10 : 0.30))
                    .min(Comparator.comparingDouble(player::distanceToSqr))
                    .ifPresent(part -> {
                        // Parts take damage only, with no knockback.
                        if (player.hasLineOfSight(part))
                            part.hurtOrSimulate(
                                level.damageSources().playerAttack(player),
                                (float) (damage() * 1.25)
                            );
                    });
            } else if (delta.lengthSqr() < radius * radius
                && delta.normalize().dot(forward) > (scythe ? -0.10 : 0.30)
                && player.hasLineOfSight(mob)) {
                // Cone hits deal 1.25 times damage(): 120 for the sword, 80 for the scythe.
                mob.hurtOrSimulate(level.damageSources().playerAttack(player), (float) (damage() * 1.25));
                // The negated look direction makes the knockback push the mob along the swing,
                // away from the player.
                mob.knockback(0.8, -forward.x, -forward.z, player.damageSources().playerAttack(player),
                    (float) (damage() * 1.25));
            }
        }
        // Flame arc along the edge of the hit cone.
        for (int i = 0; i < 32; i++) {
            // i runs from 0 to 31, mapped to -0.5..0.5, so the 32 flames span the cone's full
            // angle around the player's heading at the cone radius.
            double angle = Math.atan2(forward.z, forward.x)
                + ((i / 31.0) - 0.5) * 2.0 * Math.acos(scythe ? -0.10 : 0.30);
            level.sendParticles(ParticleTypes.FLAME, player.getX() + Math.cos(angle) * radius,
                player.getY() + 1.0, player.getZ() + Math.sin(angle) * radius, 1, 0.1, 0.2, 0.1, 0.03);
        }
        // A null player means the user also hears the sound.
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
            SoundSource.PLAYERS, 1.1F, 0.65F);
        // The cooldown is keyed by this item's registry id: 70 ticks for the scythe, 90 for the
        // sword.
        player.getCooldowns().addCooldown(BuiltInRegistries.ITEM.getKey(this), scythe ? 70 : 90);
        // Costs 6 durability from whichever hand is using the item.
        stack.hurtAndBreak(6, player, player.getUsedItemHand() == InteractionHand.MAIN_HAND
            ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        return true;
    }

    @Override
    public void appendHoverText(
        ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
        java.util.function.Consumer<Component> lines, TooltipFlag flag
    ) {
        super.appendHoverText(stack, context, display, lines, flag);
        // The variant's tooltip line is added after the default lines.
        lines.accept(Component.translatable(scythe
                ? "tooltip.scorchedarchitect.horizon_reaper"
                : "tooltip.scorchedarchitect.edict_of_ruin"));
    }
}
