/*
 * Wraps ServerPlayer calls for playing a sound to one player, reading and setting the respawn
 * point, and teleporting between levels. The three respawn getters fall back when the player has
 * no respawn config: the overworld, a null position and an angle of 0.
 */
package com.dorrolia.scorchedarchitect.port;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

/** Small player helpers for sounds, respawn points and teleports. */
public final class PortPlayers {
    private PortPlayers() {}

    public static void sound(ServerPlayer player, SoundEvent event, SoundSource source,
                             float volume, float pitch) {
        // Sent only on this player's connection, so nearby players hear nothing. It plays at the
        // player's current coordinates and takes its seed from the player's random.
        player.connection.send(new ClientboundSoundPacket(Holder.direct(event), source,
                player.getX(), player.getY(), player.getZ(), volume, pitch, player.getRandom().nextLong()));
    }

    public static ResourceKey<Level> respawnDimension(ServerPlayer player) {
        return player.getRespawnConfig() == null ? Level.OVERWORLD
                : player.getRespawnConfig().respawnData().dimension();
    }

    public static BlockPos respawnPosition(ServerPlayer player) {
        // Returns null when no respawn point is set, so callers must check for null before using
        // the position.
        return player.getRespawnConfig() == null ? null
                : player.getRespawnConfig().respawnData().pos();
    }

    public static float respawnAngle(ServerPlayer player) {
        return player.getRespawnConfig() == null ? 0F
                : player.getRespawnConfig().respawnData().yaw();
    }

    public static void respawnPosition(ServerPlayer player, ResourceKey<Level> dimension, BlockPos position,
                                       float angle, boolean force, boolean chatMessage) {
        // A null position clears the respawn point. Any other position becomes a respawn record
        // with a pitch of 0, and force and chatMessage are passed through unchanged.
        player.setRespawnPosition(position == null ? null : new ServerPlayer.RespawnConfig(
                LevelData.RespawnData.of(dimension, position, angle, 0F), force), chatMessage);
    }

    public static boolean teleport(ServerPlayer player, ServerLevel level,
                                   double x, double y, double z, float yaw, float pitch) {
        // An empty relative set makes x, y and z absolute coordinates. The result is whatever
        // teleportTo reports.
        return player.teleportTo(level, x, y, z, Set.of(), yaw, pitch, false);
    }
}
