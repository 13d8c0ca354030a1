/*
 * Implements a ritual item that must be held for 120 ticks inside the arena dimension while the
 * Architect is not awake. use rejects the wrong dimension, an awake Architect, or a ritual or
 * cinematic already running. It then starts using the item and, on the server, starts
 * ItemRitualService. While held, particles appear every 10 ticks, with one beacon sound partway
 * through. Holding for the full duration stops the ritual and summons; an early release only stops
 * the ritual, so every start is matched by a stop.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.combat.ItemRitualService;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.port.PortItems;
import com.dorrolia.scorchedarchitect.port.PortUse;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Held in the arena for the full use duration to run the ritual and summon the Scorched Architect. */
public final class SovereignSealItem extends Item {
    public SovereignSealItem() {
        super(PortItems.properties("sovereign_seal").stacksTo(1).fireResistant()
            .rarity(Rarity.EPIC));
    }

    public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity actor)
    {
        return getUseDuration(stack);
    }

    public int getUseDuration(ItemStack stack) {
        // 120 ticks, the ritual length passed to ItemRitualService.
        return 120;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        // No hand animation while holding.
        return ItemUseAnimation.NONE;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        var stack = player.getItemInHand(hand);
        if (!level.dimension().equals(WorldContent.ARENA)) {
            // Both sides refuse, but only the server sends the message, so it is not shown twice.
            if (!level.isClientSide()) {
                player.sendOverlayMessage(Component.literal(
                    "The seal answers only beneath the Sovereign's throne."));
            }
            return PortUse.fail(stack);
        }
        if (Summoning.awake(level)) {
            if (!level.isClientSide()) {
                player.sendOverlayMessage(Component.literal("The Architect is already awake."));
            }
            return PortUse.fail(stack);
        }
        // This check runs only on the server, since only a ServerPlayer carries the ritual and
        // cinematic state.
        if (player instanceof ServerPlayer serverPlayer
            && (ItemRitualService.active(serverPlayer)
                || CinematicService.isHeld(serverPlayer))) return PortUse.fail(stack);
        player.startUsingItem(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // The ritual runs for the same 120 ticks as the use duration.
            ItemRitualService.start(serverPlayer, CinematicKind.RITUAL_SEAL,
                getUseDuration(stack));
        }
        return PortUse.consume(stack);
    }

    public void onUseTick(Level level, LivingEntity actor, ItemStack stack, int remainingUseTicks) {
        // Server only, every 10 remaining ticks: 120, 110 and so on.
        if (!(level instanceof ServerLevel server) || remainingUseTicks % 10 != 0) return;
        var at = actor.getEyePosition().add(actor.getLookAngle().scale(0.8));
        server.sendParticles(ParticleTypes.ENCHANTED_HIT, at.x, at.y, at.z,
            1, 0.10, 0.10, 0.10, 0.012);
        // Remaining 80 means 40 ticks held, so the sound plays once per ritual.
        if (remainingUseTicks == 80) {
            server.playSound(null, actor.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 0.65F, 0.60F);
        }
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity actor) {
        if (actor instanceof ServerPlayer player) {
            ItemRitualService.stop(player);
            // The dimension is checked again because the player may have left the arena while
            // holding.
            if (level.dimension().equals(WorldContent.ARENA)) {
                Summoning.summon(player);
            }
        }
        // The stack is returned unchanged, so the seal is not used up.
        return stack;
    }

    @Override
    public boolean releaseUsing(
        ItemStack stack,
        Level level,
        LivingEntity actor,
        int remainingUseTicks
    ) {
        // Releasing early stops the ritual without summoning.
        if (actor instanceof ServerPlayer player) ItemRitualService.stop(player);
        return false;
    }

    @Override
    public void appendHoverText(
        ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
        Consumer<Component> lines, TooltipFlag flags
    ) {
        // Only this gray line is added; no default lines are appended first.
        lines.accept(Component.literal(
            "Hold to invoke the seal and awaken the Scorched Architect.")
            .withStyle(ChatFormatting.GRAY));
    }
}
