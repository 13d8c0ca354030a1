// Stand-in for Minecraft's net.minecraft.world.level.EntityGetter, written from the mod's callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface EntityGetter {
    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate);
    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB box, Predicate<? super T> predicate);
    List<? extends Player> players();

    default List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> !e.isSpectator()); }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.forClass(type), box, predicate);
    }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> !e.isSpectator()); }
    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return getEntitiesOfClass(type, box); }
    default <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) { return getEntitiesOfClass(type, box, predicate); }

    default List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        if (box.getSize() < 1.0E-7) return List.of();
        List<VoxelShape> out = new ArrayList<>();
        // The filter passed here does not exclude spectators, unlike the game, which adds a
        // no-spectator test before the collision checks.
        for (Entity other : getEntities(entity, box.inflate(1.0E-7), e -> entity == null || entity.canCollideWith(e)))
            if (other.canBeCollidedWith(entity)) out.add(Shapes.create(other.getBoundingBox()));
        return out;
    }
    default List<VoxelShape> m_183134_(Entity entity, AABB box) { return getEntityCollisions(entity, box); }

    default Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }
    default Player getNearestPlayer(double x, double y, double z, double range, Predicate<Entity> predicate) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : players()) {
            if (predicate != null && !predicate.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((range < 0 || d < range * range) && d < bestD) { bestD = d; best = p; }
        }
        return best;
    }
    default Player getNearestPlayer(double x, double y, double z, double range, boolean survivalOnly) {
        return getNearestPlayer(x, y, z, range, survivalOnly ? e -> !e.isSpectator() && !((Player) e).isCreative() : e -> !e.isSpectator());
    }
    default Player getNearestPlayer(Entity entity, double range) { return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), range, false); }
    default boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
        // A negative range never matches here, since range * range is positive; the game treats a
        // negative range as no limit, as getNearestPlayer above does.
        for (Player p : players()) if (p.isAlive() && !p.isSpectator() && p.distanceToSqr(x, y, z) < range * range) return true;
        return false;
    }
}
