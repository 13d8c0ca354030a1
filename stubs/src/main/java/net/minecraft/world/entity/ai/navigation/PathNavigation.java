// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation, written from the mod's callers.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Walks a mob in a straight line toward a target point at a speed; done on arrival or stop. */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    /**
     * A walking path to pos: a search over the blocks the mob can stand in (free at feet and head,
     * solid below), stepping up one block or dropping up to three, within its follow range. The
     * path ends within accuracy blocks of pos, or, if pos can't be reached, at the nearest spot found
     * (canReach false). A mob that doesn't stand on anything heads straight for pos.
     */
    public Path createPath(BlockPos pos, int accuracy) {
        BlockPos start = mob.blockPosition();
        if (level == null || !standable(start)) return new Path(List.of(new Node(pos.getX(), pos.getY(), pos.getZ())), pos, true);
        double range = Math.max(16.0, mob.getAttributeValue(Attributes.FOLLOW_RANGE));
        java.util.Map<BlockPos, BlockPos> parent = new java.util.HashMap<>();
        java.util.Map<BlockPos, Integer> cost = new java.util.HashMap<>();
        java.util.PriorityQueue<BlockPos> open = new java.util.PriorityQueue<>(java.util.Comparator.comparingInt(
                (BlockPos p) -> cost.get(p) + manhattan(p, pos)));
        cost.put(start, 0);
        open.add(start);
        BlockPos best = start;
        int visits = 0;
        while (!open.isEmpty() && visits++ < 4096) {
            BlockPos at = open.poll();
            if (manhattan(at, pos) < manhattan(best, pos)) best = at;
            if (manhattan(at, pos) <= accuracy) { best = at; break; }
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                BlockPos next = step(at, at.relative(d));
                if (next == null || next.distSqr(start) > range * range) continue;
                int g = cost.get(at) + 1 + Math.abs(next.getY() - at.getY());
                if (g >= cost.getOrDefault(next, Integer.MAX_VALUE)) continue;
                cost.put(next, g);
                parent.put(next, at);
                open.remove(next);
                open.add(next);
            }
        }
        java.util.LinkedList<Node> nodes = new java.util.LinkedList<>();
        for (BlockPos p = best; p != null; p = parent.get(p)) nodes.addFirst(new Node(p.getX(), p.getY(), p.getZ()));
        return new Path(nodes, pos, manhattan(best, pos) <= accuracy);
    }

    /** Where a walk from at into the column beside it ends: level, one up, or up to three down; null if blocked. */
    private BlockPos step(BlockPos at, BlockPos beside) {
        if (standable(beside)) return beside;
        if (standable(beside.above()) && free(at.above(2))) return beside.above();
        if (!free(beside) || !free(beside.above())) return null;
        for (int down = 1; down <= 3; down++) {
            BlockPos below = beside.below(down);
            if (standable(below)) return below;
            if (!free(below)) return null;
        }
        return null;
    }

    private static int manhattan(BlockPos a, BlockPos b) {
        return Math.abs(a.getX() - b.getX()) + Math.abs(a.getY() - b.getY()) + Math.abs(a.getZ() - b.getZ());
    }

    private boolean standable(BlockPos feet) { return free(feet) && free(feet.above()) && !free(feet.below()); }

    private boolean free(BlockPos pos) { return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty(); }
    public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }
    public Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }
    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(x, y, z, 1), speed); }
    public boolean moveTo(Entity entity, double speed) { return moveTo(createPath(entity, 1), speed); }
    public boolean moveTo(Path path, double speed) {
        this.path = path;
        this.speedModifier = speed;
        return path != null;
    }
    public Path getPath() { return path; }
    public boolean isDone() { return path == null || path.isDone(); }
    public boolean isInProgress() { return !isDone(); }
    public void stop() { path = null; }
    public void setSpeedModifier(double speed) { speedModifier = speed; }

    public void tick() {
        if (isDone()) return;
        Node node = path.getNode(path.getNextNodeIndex());
        Vec3 target = new Vec3(node.x + 0.5, node.y, node.z + 0.5);
        Vec3 to = target.subtract(mob.position());
        double flat = Math.sqrt(to.x * to.x + to.z * to.z);
        if (flat < 0.5) { path.advance(); if (path.isDone()) stop(); return; }
        double step = Math.min(flat, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier);
        Vec3 m = mob.getDeltaMovement();
        mob.setDeltaMovement(to.x / flat * step, m.y, to.z / flat * step);
        mob.setYRot((float) (Math.atan2(to.z, to.x) * 180.0 / Math.PI) - 90.0F);
    }
}
