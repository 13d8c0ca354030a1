/*
 * Picks the player a boss looks at by filtering the players in its level down to living,
 * non-removed, non-spectator players that are not ReplayMod cameras. Among those it takes the one
 * closest by squared distance at interpolated positions, and breaks ties by the smaller UUID.
 */
package com.dorrolia.scorchedarchitect.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Renderer-free helpers for picking the player the boss looks at. */
public final class ArchitectGaze {
    /**
     * ClassValue caches the result per class, so the superclass walk runs once per type; matching
     * by name needs no ReplayMod classes at compile time.
     */
    private static final ClassValue<Boolean> REPLAY_CAMERA = new ClassValue<>() {
        @Override protected Boolean computeValue(Class<?> type) {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                if (current.getName().equals("com.replaymod.replay.camera.CameraEntity")) return true;
            }
            return false;
        }
    };

    private ArchitectGaze() {}

    /** Matches ReplayMod's camera entity, or a subclass of it, by class name. */
    public static boolean isReplayCamera(Class<?> type) {
        return REPLAY_CAMERA.get(type);
    }

    public static boolean isScenePlayer(Entity entity) {
        return entity instanceof Player player && !isReplayCamera(player.getClass())
                && player.isAlive() && !player.isRemoved() && !player.isSpectator();
    }

    public static Player nearestPlayer(Entity boss, Iterable<? extends Player> players, float partial) {
        // Clamping keeps out-of-range tick deltas from extrapolating positions.
        float progress = Mth.clamp(partial, 0.0F, 1.0F);
        Vec3 origin = boss.getPosition(progress);
        Player nearest = null;
        double best = Double.POSITIVE_INFINITY;
        for (Player player : players) {
            if (player.level() != boss.level() || !isScenePlayer(player)) continue;
            double distance = origin.distanceToSqr(player.getPosition(progress));
            // Equal distances go to the smaller UUID, so the pick does not depend on iteration
            // order.
            if (distance < best || distance == best && nearest != null
                    && player.getUUID().compareTo(nearest.getUUID()) < 0) {
                nearest = player;
                best = distance;
            }
        }
        return nearest;
    }

    public static Vec3 bodyPoint(Player player, float partial) {
        // Null passes through; otherwise the point sits at 65% of the box height, for example 1.17
        // above the feet for a 1.8-tall player.
        return player == null ? null : player.getPosition(Mth.clamp(partial, 0.0F, 1.0F))
                .add(0.0, player.getBbHeight() * 0.65, 0.0);
    }

    /** Body point of the nearest scene player in the boss's level, or null if there is none. */
    public static Vec3 nearestBodyPoint(Entity boss, float partial) {
        return bodyPoint(nearestPlayer(boss, boss.level().players(), partial), partial);
    }
}
