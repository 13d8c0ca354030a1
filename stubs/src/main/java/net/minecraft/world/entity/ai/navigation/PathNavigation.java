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

    public Path createPath(BlockPos pos, int accuracy) {
        return new Path(List.of(new Node(pos.getX(), pos.getY(), pos.getZ())), pos, true);
    }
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
