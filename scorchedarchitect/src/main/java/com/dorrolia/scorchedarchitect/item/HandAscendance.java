/*
 * Manages flight that comes from the Architect's Hand. tick grants the ability to fly while a Hand
 * is carried. When the Hand leaves, tick revokes it with a slow-fall cushion, using a
 * HandFlightGranted flag in the journal memory so it only revokes flight it granted. controls
 * records client input and may call launch. launch hops a grounded player or starts gliding in the
 * air. Per-player Flight records keep the launch window and last input tick, which tick turns into
 * glide starts and sprint boosts.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.world.StarFields;
import com.dorrolia.scorchedarchitect.world.VoyageJournal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class HandAscendance {
    /**
     * launchUntil of -1 means no pending launch. inputAt starts at -100, so now minus inputAt
     * exceeds the 8-tick boost window until controls first runs.
     */
    private static final class Flight {
        long launchUntil = -1;
        long inputAt = -100;
        boolean sprint;
    }

    /**
     * Weak keys let an entry vanish once its player object is unreachable. Entries are also
     * dropped whenever authorization fails.
     */
    private static final java.util.Map<ServerPlayer, Flight> FLIGHTS = new java.util.WeakHashMap<>();

    public static boolean carries(final Player player) {
        for (int slot = 0; slot <= 40; slot++) {
            if (player.getInventory().getItem(slot).getItem() instanceof ArchitectHandItem) return true;
        }
        return false;
    }

    public static boolean selected(final Player player) {
        // 0x40 is the bit HandAugments.install sets for utility 6, so some carried Hand must hold
        // that augment. Creative players report every bit.
        if ((HandAugments.carried(player) & 0x40) == 0) return false;
        for (int slot = 0; slot <= 40; slot++) {
            final ItemStack hand = player.getInventory().getItem(slot);
            if (hand.getItem() instanceof ArchitectHandItem
                    && ArchitectHandService.model(hand) == 7) return true;
        }
        return false;
    }

    private static boolean authorized(final ServerPlayer player) {
        return selected(player) && ArchitectHandService.available(player, 6)
                && ArchitectHandService.capable(player);
    }

    /**
     * The client checks only selected; the server additionally requires authorized.
     */
    public static boolean canGlide(final Player player) {
        return player.isAlive()
                && !player.isSpectator()
                && !player.isPassenger()
                && !player.onGround()
                && !player.isInWater()
                && !player.isInLava()
                && !player.hasEffect(MobEffects.LEVITATION)
                && !player.getAbilities().flying
                && player.getAbilities().mayfly
                && selected(player)
                && (!(player instanceof ServerPlayer serverPlayer) || authorized(serverPlayer));
    }

    /**
     * This reduces to half the current velocity plus 0.85 times look, so repeated calls approach
     * 1.7 times look. From rest with look (1,0,0), x goes to 0.85, then 1.275.
     */
    public static Vec3 boostedVelocity(final Vec3 source, final Vec3 look) {
        final Vec3 toward = source.add(look.scale(0.1));
        return toward.add(look.scale(1.5).subtract(source).scale(0.5));
    }

    public static void controls(final ServerPlayer player, final int flags) {
        if (!authorized(player)) {
            FLIGHTS.remove(player);
            return;
        }
        final Flight flight = FLIGHTS.computeIfAbsent(player, owner -> new Flight());
        flight.inputAt = player.tickCount;
        // Bit 8 carries sprint and bit 16 requests a launch. Each call refreshes inputAt, so
        // boosting ends 8 ticks after the last input.
        flight.sprint = (flags & 8) != 0;
        if ((flags & 16) != 0) launch(player);
    }

    public static void launch(final ServerPlayer player) {
        if (!authorized(player) || player.isInWater() || player.isInLava() || player.hasEffect(MobEffects.LEVITATION)
                || player.isFallFlying()) return;
        final var abilities = player.getAbilities();
        abilities.flying = false;
        if (!abilities.mayfly) {
            if (!player.isCreative()) {
                // Flight granted here outside creative is flagged so tick can revoke it later.
                VoyageJournal.memory(player).putBoolean("HandFlightGranted", true);
            }
            abilities.mayfly = true;
        }
        player.onUpdateAbilities();

        final Flight flight = FLIGHTS.computeIfAbsent(player, owner -> new Flight());
        // Gives tick 12 ticks to turn the hop into a glide. Gliding starts on the first of those
        // ticks where canGlide holds, which needs the player off the ground.
        flight.launchUntil = player.tickCount + 12;
        if (player.onGround()) {
            // Needs 1.7 blocks clear above the bounding box; under a low ceiling the window is
            // cleared and the player does not move.
            if (!player.level().noCollision(player, player.getBoundingBox().expandTowards(0, 1.7, 0))) {
                flight.launchUntil = -1;
                return;
            }
            final Vec3 horizon = player.getLookAngle().multiply(1, 0, 1).normalize().scale(0.30D);
            // Horizontal speed drops to 40% plus 0.30 along the flattened look. Vertical speed
            // becomes exactly 0.80 because y is multiplied by 0 first.
            player.setDeltaMovement(player.getDeltaMovement().multiply(0.4D, 0, 0.4D)
                    .add(horizon).add(0, 0.80D, 0));
            player.syncVelocity = true;
        } else {
            player.startFallFlying();
            flight.launchUntil = -1;
        }
        player.fallDistance = 0;
    }

    public static void tick(final ServerPlayer player) {
        // Grant flight while a Hand is carried and revoke it once it leaves the inventory.
        final CompoundTag memory = VoyageJournal.memory(player);
        final var abilities = player.getAbilities();
        // Creative and spectator players keep their own flight abilities; only the flag is dropped
        // for them.
        if (!player.isCreative() && !player.isSpectator()) {
            final boolean entitled = (carries(player) && player.isAlive()
                    && ArchitectHandService.available(player, 6))
                    || StarFields.flight(player);
            if (entitled && !abilities.mayfly) {
                memory.putBoolean("HandFlightGranted", true);
                abilities.mayfly = true;
                player.onUpdateAbilities();
            } else if (!entitled && memory.getBooleanOr("HandFlightGranted", false)) {
                memory.remove("HandFlightGranted");
                abilities.flying = false;
                abilities.mayfly = false;
                player.onUpdateAbilities();
                player.fallDistance = 0;
                player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 160));
            }
        } else {
            memory.remove("HandFlightGranted");
        }

        // Periodically resynchronize abilities with the client.
        if (!player.isCreative() && !player.isSpectator() && abilities.mayfly
                && carries(player)
                && ArchitectHandService.available(player, 6)
                && player.tickCount % 20 == 0) {
            player.onUpdateAbilities();
        }

        final Flight flight = FLIGHTS.get(player);
        if (flight == null) return;
        if (!authorized(player)) {
            FLIGHTS.remove(player);
            return;
        }
        final long now = player.tickCount;
        if (flight.launchUntil >= now && canGlide(player)) {
            player.startFallFlying();
            flight.launchUntil = -1;
        }
        final boolean boosting = player.isFallFlying() && canGlide(player)
                && flight.sprint && now - flight.inputAt <= 8;
        if (boosting) {
            player.setDeltaMovement(boostedVelocity(player.getDeltaMovement(), player.getLookAngle()));
            player.fallDistance = 0;
        }
    }

    private HandAscendance() {}
}
