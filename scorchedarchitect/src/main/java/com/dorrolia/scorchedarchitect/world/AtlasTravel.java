package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.QuietStars;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Journal travel to a found quiet star: a safe roof landing on its spire in the arena. The search
 * is the arena travel one, which loads chunks without forcing them; a landing that drifts off the
 * spire is refused.
 */
public final class AtlasTravel {
    /** A landing may lie this far from the site horizontally and vertically. */
    private static final double REACH = 12.0D, RISE = 9.0D;

    private AtlasTravel() {}

    /** Empty outside the arena, for a site other than 0 to 4, or when the spire has no footing. */
    public static Optional<Vec3> destination(ServerPlayer player, int site) {
        if (site < 0 || site >= 5 || !(player.level() instanceof ServerLevel level)
                || !level.dimension().equals(WorldContent.ARENA)) return Optional.empty();
        CinematicMath.Point star = QuietStars.site(RealmExpeditions.set(player), site);
        return ArenaTravel.findLanding(level, player, new Vec3(star.x(), star.y(), star.z()))
                .filter(at -> Math.hypot(at.x - star.x(), at.z - star.z()) <= REACH
                        && Math.abs(at.y - star.y()) <= RISE);
    }
}
