/*
 * Keeps players from flying while a Scorched Architect boss forces them to the ground, and hands
 * their flight back afterwards. At the end of each server tick, tick scans nearby bosses and does
 * one of three things: apply strips flight, allowTithe grants it for the Cinder Tithe window, or
 * restore hands it back. apply and allowTithe record the player's earlier flight flags under one
 * persistent-data tag the first time they run, and restore consumes that tag. The tag therefore
 * marks a player whose flight is being managed here. settleArmorFlight is a separate entry point
 * that strips flight on either side without saving anything, and the logout and dimension-change
 * handlers call restore for server players.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.ReleaseEdition;
import com.dorrolia.scorchedarchitect.core.SkillCheckMath;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Strips flight during grounded boss attacks and grants it only for the Cinder Tithe dodge. */
public final class TrialFlight {
    /**
     * Persistent-data tag holding the boss UUID as Owner and the player's flight flags from before
     * the first strip or grant. restore and settleArmorFlight check for its presence.
     */
    private static final String KEY = "ArchitectTrialFlight";

    private TrialFlight() {
    }

    /** True while a grounded attack of a combat phase is in its windup or active window. */
    public static boolean jumpCheck(ScorchedArchitectEntity boss) {
        // With windup 20 and active 10, an attackAge(0) of 29 still returns true and 30 does not.
        return boss.encounter().phase().combat()
                && SkillCheckMath.grounded(boss.attack())
                && boss.attackAge(0) < boss.attackTiming().windup()
                + boss.attackTiming().active();
    }

    /**
     * Called on every tick while the grounding holds, so each step here has to be safe to repeat.
     */
    public static void apply(ScorchedArchitectEntity boss, ServerPlayer player) {
        // Players that EncounterDamage rejects, or that stand in another level, are left with
        // whatever state they already had.
        if (!EncounterDamage.valid(player) || player.level() != boss.level()) {
            return;
        }
        // The snapshot is taken only once, because on later ticks mayfly is already false and
        // saving again would replace the real earlier flags with the stripped ones.
        if (!player.getPersistentData().contains(KEY)) {
            CompoundTag tag = new CompoundTag();
            tag.store("Owner", UUIDUtil.CODEC, boss.getUUID());
            tag.putBoolean("MayFly", player.getAbilities().mayfly);
            tag.putBoolean("Flying", player.getAbilities().flying);
            player.getPersistentData().put(KEY, tag);
        }
        // Read before clearing so the ability update is sent only on a tick that actually changes
        // something.
        boolean changed = player.getAbilities().mayfly || player.getAbilities().flying;
        player.getAbilities().mayfly = false;
        player.getAbilities().flying = false;
        if (player.isFallFlying()) {
            player.stopFallFlying();
        }
        // Above 2.5 blocks over the anchor the player is pulled down: vertical speed is cut to 70%
        // and 0.55 is subtracted, so rising at 0.4 becomes 0.28 - 0.55 = -0.27.
        if (player.getY() > boss.arenaAnchor().y + 2.5D) {
            player.setDeltaMovement(player.getDeltaMovement().multiply(1, 0.7D, 1)
                    .add(0, -0.55D, 0));
            // Motion set on the server reaches the client only when it is flagged for resync.
            player.syncVelocity = true;
        }
        // Reset on every call so the forced descent never builds up fall damage.
        player.fallDistance = 0;
        if (changed) {
            player.onUpdateAbilities();
        }
    }

    public static void restore(ServerPlayer player) {
        // An empty tag means nothing was saved, so players not managed here return at once.
        CompoundTag tag = player.getPersistentData().getCompoundOrEmpty(KEY);
        if (tag.isEmpty()) {
            return;
        }
        // Removed first so a second call does nothing.
        player.getPersistentData().remove(KEY);
        // Creative and spectator modes keep their own flight. For everyone else mayfly returns to
        // the saved value and flying is always cleared, so the player has to take off again.
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = tag.getBooleanOr("MayFly", false);
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        player.fallDistance = 0;
    }

    /** Grants temporary flight for the Cinder Tithe dodge, unless the vanilla-friendly edition is active. */
    private static void allowTithe(ScorchedArchitectEntity boss, ServerPlayer player) {
        // This edition hands out no flight and gives back any saved state instead.
        if (ReleaseEdition.VANILLA_FRIENDLY) {
            restore(player);
            return;
        }
        // Same one-time snapshot as in apply, so a later apply still restores the flags the player
        // had before either ran.
        if (!player.getPersistentData().contains(KEY)) {
            CompoundTag tag = new CompoundTag();
            tag.store("Owner", UUIDUtil.CODEC, boss.getUUID());
            tag.putBoolean("MayFly", player.getAbilities().mayfly);
            tag.putBoolean("Flying", player.getAbilities().flying);
            player.getPersistentData().put(KEY, tag);
        }
        // Only permission to fly is granted; flying is left as it is, so the player takes off
        // themselves.
        if (!player.getAbilities().mayfly) {
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
        }
        player.fallDistance = 0;
    }

    /**
     * Both phases subscribe at lowest priority and share tick, which acts only on the Post phase,
     * so flight is settled after other handlers of the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tickPre(PlayerTickEvent.Pre event) {
        tick(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tickPost(PlayerTickEvent.Post event) {
        tick(event);
    }

    public static void tick(PlayerTickEvent event) {
        var tickPlayer = event instanceof PlayerTickEvent.Pre pre ? pre.getEntity()
                : ((PlayerTickEvent.Post) event).getEntity();
        // Pre maps to START and Post to END; anything but END returns, as do players that are not
        // server players.
        if ((event instanceof PlayerTickEvent.Pre ? TickPhase.START : TickPhase.END)
                != TickPhase.END || !(tickPlayer instanceof ServerPlayer player)) {
            return;
        }
        ScorchedArchitectEntity owner = null;
        // Bosses within 160 blocks are checked in the order the level returns them, and the first
        // one that grants or grounds decides the outcome.
        for (ScorchedArchitectEntity boss : player.level().getEntitiesOfClass(
                ScorchedArchitectEntity.class, player.getBoundingBox().inflate(160), b -> !b.isRemoved())) {
            // A boss with its core open neither grounds nor grants.
            if (boss.coreIsOpen()) {
                continue;
            }
            // Range is horizontal only and reaches 8 blocks past the arena; with radius 24 the
            // squared distance must stay below 32² = 1024.
            if (boss.attack() == Attack.CINDER_TITHE && boss.attackAge(0)
                    < boss.attackTiming().windup() + boss.attackTiming().active()
                    && EncounterDamage.valid(player) && player.position().subtract(boss.arenaAnchor())
                    .horizontalDistanceSqr() < Math.pow(boss.arenaRadius() + 8, 2)) {
                // Returns at once, so on this tick neither apply nor restore runs.
                allowTithe(boss, player);
                return;
            }
            // A boss grounds the player in one of two cases: an active grounded attack within
            // range, or, anywhere inside the scan box, the player's cleansing binding naming this
            // boss.
            if ((jumpCheck(boss) && player.position().subtract(boss.arenaAnchor())
                    .horizontalDistanceSqr() < Math.pow(boss.arenaRadius() + 8, 2))
                    || (FractureCleansing.bound(player)
                    && player.getPersistentData().getCompoundOrEmpty("ArchitectCleansing")
                    .read("Owner", UUIDUtil.CODEC).orElseThrow()
                    .equals(boss.getUUID()))) {
                owner = boss;
                break;
            }
        }
        // With no grounding boss, or with a player that is no longer valid, restore runs; it
        // returns immediately when nothing was saved.
        if (owner != null && EncounterDamage.valid(player)) {
            apply(owner, player);
        } else {
            restore(player);
        }
    }

    /** Removes flight from players grounded by a nearby boss attack or armor fracture. */
    public static void settleArmorFlight(Player player) {
        // Game modes that manage their own flight are never touched.
        if (!player.isAlive() || player.isCreative() || player.isSpectator()) {
            return;
        }
        boolean grounded = false;
        if (player instanceof ServerPlayer serverPlayer) {
            // On the server only a player who already holds a snapshot can be grounded here. The
            // saved Owner UUID picks the single boss to check, with no scan.
            CompoundTag lease = serverPlayer.getPersistentData().getCompoundOrEmpty(KEY);
            if (lease.read("Owner", UUIDUtil.CODEC).isEmpty()) {
                return;
            }
            var entity = serverPlayer.level().getEntity(lease.read("Owner", UUIDUtil.CODEC)
                    .orElseThrow());
            // If the owner is gone, is not a boss, or has its core open, grounded stays false.
            if (entity instanceof ScorchedArchitectEntity boss && !boss.coreIsOpen()) {
                boolean inRange = serverPlayer.position().subtract(boss.arenaAnchor())
                        .horizontalDistanceSqr() < Math.pow(boss.arenaRadius() + 8, 2);
                CompoundTag cleanse = serverPlayer.getPersistentData()
                        .getCompoundOrEmpty("ArchitectCleansing");
                grounded = (inRange && jumpCheck(boss))
                        || (FractureCleansing.bound(serverPlayer)
                        && cleanse.read("Owner", UUIDUtil.CODEC).isPresent()
                        && cleanse.read("Owner", UUIDUtil.CODEC)
                        .orElseThrow().equals(boss.getUUID()));
                // The Cinder Tithe window overrides both grounding reasons, so the dodge flight
                // that tick grants is not taken away.
                if (boss.attack() == Attack.CINDER_TITHE && boss.attackAge(0)
                        < boss.attackTiming().windup() + boss.attackTiming().active()) {
                    grounded = false;
                }
            }
        } else if (player.level().isClientSide()) {
            // Clients judge nearby bosses by their visual phase.
            for (ScorchedArchitectEntity boss : player.level().getEntitiesOfClass(
                    ScorchedArchitectEntity.class, player.getBoundingBox().inflate(160),
                    b -> !b.isRemoved())) {
                // Players other than ServerPlayer reach this branch only on the client, which
                // holds no snapshot, so it scans bosses itself. It skips negative visual stages,
                // open cores and players beyond radius + 8.
                if (boss.coreIsOpen() || boss.visualPhase().stage() < 0
                        || player.position().subtract(boss.arenaAnchor())
                        .horizontalDistanceSqr() >= Math.pow(boss.arenaRadius() + 8, 2)) {
                    continue;
                }
                boolean active = boss.attackAge(0)
                        < boss.attackTiming().windup() + boss.attackTiming().active();
                if (boss.attack() == Attack.CINDER_TITHE && active) {
                    continue;
                }
                // && binds tighter than ||, so armor fracture alone grounds the player once any
                // boss passes the checks above, whatever its attack.
                grounded = boss.visualPhase().combat()
                        && SkillCheckMath.grounded(boss.attack()) && active
                        || player.hasEffect(ModContent.ARMOR_FRACTURE);
                if (grounded) {
                    break;
                }
            }
        }
        if (!grounded) {
            return;
        }
        // Both sides clear the flags, but only a server player sends the ability update; on the
        // client the change stays local.
        boolean changed = player.getAbilities().mayfly || player.getAbilities().flying;
        player.getAbilities().mayfly = false;
        player.getAbilities().flying = false;
        if (player.isFallFlying()) {
            player.stopFallFlying();
        }
        if (changed && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.onUpdateAbilities();
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Restores on logout so the player's own flight flags, not the stripped ones, are what
        // they leave with.
        if (event.getEntity() instanceof ServerPlayer player) {
            restore(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Hands flight back at once instead of waiting for the next tick in the new level.
        if (event.getEntity() instanceof ServerPlayer player) {
            restore(player);
        }
    }
}
