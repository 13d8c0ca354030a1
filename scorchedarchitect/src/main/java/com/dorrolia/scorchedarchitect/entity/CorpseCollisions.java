/*
 * Wraps an EntityGetter, passing entity and player queries straight through, and adds refined.
 * refined takes the ordinary entity collision shapes for a moving entity and replaces each corpse
 * collider's broad box with that collider's precise pieces. Colliders are matched to shapes by
 * equal bounds, and every other shape is kept unchanged.
 */
package com.dorrolia.scorchedarchitect.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.EntityGetter;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Collision view that refines corpse collider hulls into their precise pieces. */
public final class CorpseCollisions implements EntityGetter {
    private final EntityGetter world;
    public CorpseCollisions(EntityGetter world) { this.world = world; }
    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) { return world.getEntities(except, box, predicate); }
    @Override public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB box, Predicate<? super T> predicate) { return world.getEntities(type, box, predicate); }
    @Override public List<? extends Player> players() { return world.players(); }

    /**
     * Returns the unrefined list early when there is nothing to replace or the world has no
     * registered collider.
     */
    public List<VoxelShape> refined(Entity moving, AABB area) {
        var original = getEntityCollisions(moving, area);
        if (original.isEmpty() || !CorpseColliderEntity.present(world)) return original;
        // The tiny inflation also catches colliders whose box only touches the area's edge. The
        // filter repeats the collision checks, so only colliders that can contribute shapes are
        // matched.
        var colliders = getEntities(moving, area.inflate(1.0E-7), candidate -> candidate instanceof CorpseColliderEntity && candidate.canBeCollidedWith(moving) && (moving == null || moving.canCollideWith(candidate)));
        if (colliders.isEmpty()) return original;
        // This relies on each collider's ordinary shape having the same bounds as its bounding
        // box; if two colliders share an identical box, the later one wins.
        var byBox = new HashMap<AABB, CorpseColliderEntity>();
        for (var collider : colliders) byBox.put(collider.getBoundingBox(), (CorpseColliderEntity) collider);
        var pieces = new ArrayList<VoxelShape>();
        // Each collider's hull is replaced by its precise pieces; other shapes pass through.
        for (var vanilla : original) {
            var proxy = byBox.get(vanilla.bounds());
            if (proxy != null) pieces.addAll(proxy.collisionPieces(area.inflate(1.0E-7)));
            else pieces.add(vanilla);
        }
        // Returns an unmodifiable copy of the combined list.
        return List.copyOf(pieces);
    }
}
