/*
 * Plans where each party member should stand around a leader and the walk that takes them there.
 * plan keeps the leader fixed and handles the other players nearest first. For each of them it
 * ranks candidate slots, builds a pathfinder route to a slot, then checks that route against the
 * routes already accepted. The end of each accepted route is reserved, so later players avoid
 * earlier choices. If any single player gets no route, the whole plan is empty.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.core.SolarPartyMotion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Collision-tested gathering paths built from pathfinder nodes rather than direct shortcuts. */
public final class SolarGathering {
    /** A walking route as a polyline of points with its total length. */
    public record Route(List<Vec3> points, double length) {
        /**
         * List.copyOf makes the point list immutable and throws on null elements.
         */
        public Route { points = List.copyOf(points); }
        public Vec3 end() { return points.get(points.size() - 1); }
        /**
         * Clamps progress to 0..1, scales it by length, then subtracts whole segments until the
         * remainder falls inside one. Example: points (0,0,0), (3,0,0), (3,0,4), length 7,
         * progress 0.5 gives 3.5; after the first segment 0.5 is left, which is 0.5/4 along the
         * second segment, so the result is (3,0,0.5).
         */
        public Vec3 at(double progress) {
            double position = Math.max(0, Math.min(1, progress)) * length;
            for (int i = 1; i < points.size(); i++) {
                Vec3 a = points.get(i - 1), b = points.get(i);
                double segment = a.distanceTo(b);
                // A segment shorter than 1.0E-8 uses factor 1, which avoids dividing by zero.
                if (position <= segment) return a.lerp(b, segment < 1.0E-8 ? 1 : position / segment);
                position -= segment;
            }
            // Reached when rounding leaves a remainder past the last segment, and for one-point
            // stationary routes where the loop never runs.
            return end();
        }
    }

    private SolarGathering() {}

    /**
     * Shifts the player's own bounding box to the spot. The spot passes only if the box grown by
     * one block is loaded, the box is inside the world border, it collides with nothing, and there
     * is no fluid in the block at that position.
     */
    public static boolean clear(ServerPlayer p, Vec3 at) {
        ServerLevel level = p.level();
        AABB box = p.getBoundingBox().move(at.subtract(p.position()));
        return SafePositions.loaded(level, box.inflate(1)) && level.getWorldBorder().isWithinBounds(box)
            && level.noCollision(p, box) && level.getFluidState(BlockPos.containing(at)).isEmpty();
    }

    public static Route stationary(Vec3 at) { return new Route(List.of(at), 0); }

    /** Follows a zombie probe's path and samples it for collisions and reserved spots. */
    public static Optional<Route> route(ServerPlayer p, Vec3 target, List<Vec3> reserved) {
        if (!SafePositions.canStand(p, target)) return Optional.empty();
        // A target within 0.08 blocks becomes a zero-length route at the player's current
        // position.
        if (p.position().distanceTo(target) < .08) return Optional.of(stationary(p.position()));
        // The zombie is never added to the level here; only its navigation is used, to path from
        // the player's position.
        Zombie probe = new Zombie(EntityTypes.ZOMBIE, p.level());
        probe.setPos(p.position()); probe.setOnGround(true);
        // Accuracy 0 asks for a path to the target block itself, and paths that cannot reach it
        // are refused.
        Path path = probe.getNavigation().createPath(BlockPos.containing(target), 0);
        if (path == null || !path.canReach()) return Optional.empty();
        ArrayList<Vec3> points = new ArrayList<>(); points.add(p.position());
        for (int i = 0; i < path.getNodeCount(); i++) {
            // Node coordinates are block corners, so adding 0.5 on x and z centres each point in
            // its block.
            Node raw = path.getNode(i); Vec3 next = new Vec3(raw.x + .5, raw.y, raw.z + .5);
            Vec3 previous = points.get(points.size() - 1);
            if (previous.distanceTo(next) < .04) continue;
            // Height changes become steps rather than slopes: when rising, the point lifts in
            // place before moving across; when dropping, it moves across before lowering.
            if (next.y > previous.y + .05) points.add(new Vec3(previous.x, next.y, previous.z));
            if (next.y < previous.y - .05) points.add(new Vec3(next.x, previous.y, next.z));
            points.add(next);
        }
        // The exact target ends the polyline, even if it differs from the last node centre.
        points.add(target);
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            Vec3 a = points.get(i - 1), b = points.get(i);
            double distance = a.distanceTo(b); length += distance;
            // Samples every 0.2 blocks including both ends. A segment of 1 block gives ceil(5) =
            // 5, so n runs 0..5, six samples. Each sample must be clear and must not be within 1.8
            // vertically and 0.8 horizontally of a reserved point.
            for (int n = 0; n <= Math.ceil(distance / .20); n++) {
                Vec3 at = a.lerp(b, Math.min(1, n * .20 / Math.max(.001, distance)));
                if (!clear(p, at)
                    || reserved.stream().anyMatch(q -> Math.abs(q.y - at.y) < 1.8 && horizontal(q, at) < .8 * .8))
                    return Optional.empty();
            }
        }
        // Routes longer than 15 blocks in total are rejected.
        return length <= 15.0 ? Optional.of(new Route(points, length)) : Optional.empty();
    }

    /**
     * Replays the same walking timing the service uses, from 0 to 64 in half steps, and compares
     * positions at equal progress. A route fails if it comes within 1.8 vertically and 0.9
     * horizontally (0.81 squared) of any accepted route, including the leader's stationary one.
     */
    private static boolean separate(Route route, Collection<Route> others) {
        for (double t = 0; t <= 64.0; t += .5) {
            double progress = SolarPartyMotion.walkingProgress(t);
            Vec3 at = route.at(progress);
            for (Route other : others) {
                Vec3 there = other.at(progress);
                if (Math.abs(at.y - there.y) < 1.8 && horizontal(at, there) < .81) return false;
            }
        }
        return true;
    }

    /** Squared horizontal distance between two points. */
    public static double horizontal(Vec3 a, Vec3 b) { double x = a.x - b.x, z = a.z - b.z; return x * x + z * z; }

    public static Optional<Map<UUID, Route>> plan(ServerPlayer leader, List<ServerPlayer> players) {
        LinkedHashMap<UUID, Route> result = new LinkedHashMap<>(); ArrayList<Vec3> reserved = new ArrayList<>();
        Vec3 origin = leader.position(); result.put(leader.getUUID(), stationary(origin)); reserved.add(origin);
        // Ring radius is ceil(sqrt(count)) * 1.5, clamped to 3..8. With 5 players: sqrt is 2.24,
        // ceil gives 3, so 4.5; with 2 players it is 3; with 30 players 9 is clamped to 8.
        double radius = Math.max(3, Math.min(8, Math.ceil(Math.sqrt(players.size())) * 1.5));
        List<ServerPlayer> guests = players.stream().filter(player -> player != leader)
            .sorted(Comparator.comparingDouble(player -> player.position().distanceToSqr(origin))).toList();
        for (ServerPlayer p : guests) {
            ArrayList<Vec3> slots = new ArrayList<>();
            // A guest's current spot is a candidate only if it already lies within the radius
            // horizontally.
            if (horizontal(p.position(), origin) <= radius * radius) slots.add(p.position());
            // Grid steps of 2 skip only the centre column (x²+z² < 4) and points beyond the
            // radius. Each column adds heights 0, ±1 and ±2 at block centres.
            for (int x = -8; x <= 8; x += 2) for (int z = -8; z <= 8; z += 2) {
                if (x * x + z * z < 4 || x * x + z * z > radius * radius) continue;
                for (int y = 0; y <= 2; y++) for (int sign : y == 0 ? new int[]{1} : new int[]{-1, 1})
                    slots.add(new Vec3(Math.floor(origin.x) + .5 + x, Math.floor(origin.y) + y * sign, Math.floor(origin.z) + .5 + z));
            }
            // Cost is the distance walked plus twice the distance from the leader, which favours
            // slots close to the leader.
            slots.sort(Comparator.comparingDouble(at -> p.position().distanceTo(at) + 2 * at.distanceTo(origin)));
            Route selected = null;
            for (Vec3 slot : slots) {
                // Keep slots at least two blocks apart horizontally.
                if (reserved.stream().anyMatch(q -> horizontal(q, slot) < 4)) continue;
                Optional<Route> path = route(p, slot, reserved);
                if (path.isPresent() && separate(path.get(), result.values())) { selected = path.get(); break; }
            }
            // One guest without any usable slot fails the whole plan.
            if (selected == null) return Optional.empty();
            result.put(p.getUUID(), selected); reserved.add(selected.end());
        }
        return Optional.of(result);
    }
}
