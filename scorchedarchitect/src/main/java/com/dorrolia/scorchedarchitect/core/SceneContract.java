package com.dorrolia.scorchedarchitect.core;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Small pure invariants for cinematic scene messages. */
public final class SceneContract {
    private SceneContract() {}

    public static final int MAX_TICKS = 1200;

    /** Counter-independent: an in-flight stop must name exactly the stream it stops. */
    public static UUID token(UUID owner, UUID actor, CinematicKind kind, long start) {
        // Identical owner, actor, kind and start always produce the same name-based UUID.
        String value = owner + ":" + actor + ":" + kind.name() + ":" + start;
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean valid(CinematicKind kind, int duration, long start, long sent, boolean stop) {
        // A stop may carry zero duration and arrive any time after start; any other message must
        // be sent within duration + 80 ticks of its start.
        return kind != null && duration >= 0 && (stop || duration != 0)
                && duration <= MAX_TICKS && start >= 0 && sent >= start
                && (stop || sent - start <= duration + 80L);
    }

    /** The heartbeat expires once more than 100 ticks have passed without one. */
    public static boolean heartbeatExpired(long elapsed) {
        return elapsed > 100L;
    }

    /** Only non-tableau scenes are physical. */
    public static boolean physical(CinematicKind kind) {
        return kind != null && !kind.tableau();
    }
}
