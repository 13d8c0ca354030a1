/*
 * Plays a short four-note cue to a player after listen registers one for page 28, 29 or 46. tick
 * then plays notes at game-time ages 1, 7, 13 and 26 after the start. It drops the cue once the
 * age passes 28, the player dies, leaves the arena dimension, or moves more than ten blocks from
 * the source. Entries sit in a WeakHashMap keyed by player, so an unreachable player's entry can
 * disappear without removal.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.port.PortPlayers;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** Short note cue played to a player who opens page 28, 29 or 46 while staying near its source. */
final class NightRollSignal {
    /**
     * organ is false only for page 28, which selects the bell. Pages 29 and 46 use the flute.
     */
    private record Listening(BlockPos source, long start, boolean organ) {}
    private static final Map<ServerPlayer, Listening> playing = new WeakHashMap<>();

    static void listen(ServerPlayer player, BlockPos source, int page) {
        if (page != 28 && page != 29 && page != 46) return;
        // putIfAbsent keeps an unfinished cue running, so reopening a page does not restart it
        // until tick has removed the old entry.
        playing.putIfAbsent(player, new Listening(source.immutable(), player.level().getGameTime(),
                page != 28));
    }

    static void tick(ServerPlayer player) {
        var cue = playing.get(player);
        if (cue == null) return;
        long age = player.level().getGameTime() - cue.start();
        // 100 is the squared distance, so the limit is ten blocks from the source block's centre.
        // A negative age also ends the cue.
        if (age < 0 || age > 28 || !player.isAlive()
                || !player.level().dimension().equals(WorldContent.ARENA)
                || player.distanceToSqr(cue.source().getX() + .5, cue.source().getY() + .5,
                        cue.source().getZ() + .5) > 100) {
            playing.remove(player);
            return;
        }
        // Between the four note ticks the cue stays registered but plays nothing.
        if (age != 1 && age != 7 && age != 13 && age != 26) return;
        SoundEvent sound = cue.organ() ? SoundEvents.NOTE_BLOCK_FLUTE.value()
                : SoundEvents.NOTE_BLOCK_BELL.value();
        float pitch = age == 7 ? 1.18920f : age == 13 ? 1.49830f : 1.0f;
        // The final note at age 26 is played at lower volume than the first three.
        PortPlayers.sound(player, sound, SoundSource.BLOCKS,
                age == 26 ? .23f : .59f, pitch);
    }
    private NightRollSignal() {}
}
