/*
 * Gives the arena's sky time and storm flag on both sides. The server reads them from
 * ArenaAftermath. A client uses the last sample received for its level and advances it by the game
 * ticks since arrival, using ArenaSkyClock. Samples are held weakly per level, and clearClient
 * drops all of them.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.core.ArenaSkyClock;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class ArenaDayCycle {
    private record Sample(int state, long sky, long received, long revision, long serverTick, long dawnAt) {}
    private static final Map<Level, Sample> CLIENT = new WeakHashMap<>();
    private ArenaDayCycle() {}
    public static long time(Level level) {
        if (level instanceof ServerLevel server) return ArenaAftermath.skyTime(server);
        Sample s = CLIENT.get(level);
        // With no sample the time is 18000. A non-negative dawnAt selects the clock form based on
        // the server tick.
        return s == null ? 18_000L : s.dawnAt >= 0L
                ? ArenaSkyClock.clientTime(s.state, s.serverTick, s.dawnAt, level.getGameTime() - s.received)
                : ArenaSkyClock.clientTime(s.state, s.sky, level.getGameTime() - s.received);
    }
    public static double precise(Level level, double partial) {
        Sample s = CLIENT.get(level);
        if (s == null) return time(level) + partial;
        // State 2 pins the result to 6000, ignoring partial.
        if (s.state == 2) return 6_000D;
        return s.dawnAt >= 0L
                ? ArenaSkyClock.precise(s.state, s.serverTick + Math.max(0L, level.getGameTime() - s.received) + partial, s.dawnAt)
                : time(level) + partial;
    }
    public static void accept(Level level, int state, long sky, long revision, long serverTick, long dawnAt) {
        if (!level.isClientSide() || !level.dimension().equals(WorldContent.ARENA)) return;
        Sample old = CLIENT.get(level);
        // Samples with a lower revision than the stored one are ignored.
        if (old != null && old.revision > revision) return;
        // A repeat of the same state and non-negative dawnAt is ignored, so the receive time used
        // as the anchor is not reset.
        if (old != null && old.state == state && old.dawnAt == dawnAt && dawnAt >= 0L) return;
        // Sky is wrapped into 0 to 23999; for example, -1 becomes 23999.
        CLIENT.put(level, new Sample(state, Math.floorMod(sky, 24_000L), level.getGameTime(), revision, serverTick, dawnAt));
    }
    public static boolean storm(Level level) {
        if (!level.dimension().equals(WorldContent.ARENA)) return false;
        if (level instanceof ServerLevel s) return !ArenaAftermath.liberated(s);
        Sample sample = CLIENT.get(level);
        // A client with no sample yet treats the arena as stormy.
        return sample == null || sample.state != 2;
    }
    public static void clearClient() { CLIENT.clear(); }
}
