/*
 * Keeps one invisible, invulnerable collider entity for each piece of an ArchitectRemnantEntity's
 * corpse. bind writes the owner, piece index, box size and, for body pieces, the parent's yaw and
 * position into one synced tag, and every later read is derived from that tag: bounding box,
 * dimensions, precise pieces and owner lookup. Because of this, a client rebuilds the same state
 * when the tag arrives. A static per-world count, raised once per entity in applyBox and lowered
 * in remove, lets CorpseCollisions skip refinement in worlds with no colliders. On the server,
 * tick discards a collider whose parent stays missing for five consecutive checks.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.CorpseShape;
import com.dorrolia.scorchedarchitect.core.CorpseSpace;
import com.dorrolia.scorchedarchitect.port.PortEntityData;
import com.dorrolia.scorchedarchitect.port.TagSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Invisible collider for one piece of a boss corpse. */
public final class CorpseColliderEntity extends Entity {
    /**
     * All of the collider's state lives in this one synced tag; it starts empty, and an empty tag
     * means bind has not run yet, which applyBox and getDimensions check before using it.
     */
    private static final EntityDataAccessor<CompoundTag> DATA = SynchedEntityData.defineId(CorpseColliderEntity.class, PortEntityData.COMPOUND.get());
    /**
     * Counts consecutive 20-tick checks that found no live parent; it is reset to zero whenever
     * the parent is found.
     */
    private int missing;
    /**
     * Records whether this entity has added itself to ACTIVE, so the count is raised at most once
     * and only lowered after a matching raise.
     */
    private boolean registered;
    /**
     * Cached precise shapes for a body piece; onSyncedDataUpdated clears it so collisionPieces
     * rebuilds from the new tag.
     */
    private List<VoxelShape> precise;
    /** Number of registered colliders per live world. */
    private static final Map<Level, Integer> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Whether any collider is registered in the given world; lets collision
     * queries skip the corpse refinement when none is present.
     */
    public static boolean present(Object world) {
        // A world stays a key only while its count is at least one, because remove deletes the
        // entry instead of storing zero.
        synchronized (ACTIVE) {
            return ACTIVE.containsKey(world);
        }
    }

    /**
     * Colliders never fall and cannot be damaged; hurtServer also refuses all damage.
     */
    public CorpseColliderEntity(EntityType<? extends CorpseColliderEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        setPermanentlyInvulnerable(true);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA, new CompoundTag());
    }

    /**
     * The entity is placed at the box's bottom centre and the size is stored, so applyBox rebuilds
     * the same box from position and size; e.g. a box from (0,0,0) to (4,2,6) puts the entity at
     * (2,0,3) with W=4, H=2, D=6.
     */
    public void bind(ArchitectRemnantEntity parent, int index, AABB box) {
        CompoundTag tag = new CompoundTag();
        tag.store("Owner", UUIDUtil.CODEC, parent.getUUID()); tag.putInt("Index", index);
        tag.putDouble("W", box.getXsize()); tag.putDouble("H", box.getYsize()); tag.putDouble("D", box.getZsize());
        // Only indices inside CorpseShape.BODY get yaw and origin; collisionPieces uses the
        // presence of Yaw to choose precise pieces over the plain box.
        if (index < CorpseShape.BODY.length) {
            tag.putDouble("Yaw", parent.getYRot());
            tag.putDouble("OX", parent.getX());
            tag.putDouble("OY", parent.getY());
            tag.putDouble("OZ", parent.getZ());
        }
        entityData.set(DATA, tag);
        setPos((box.minX + box.maxX) * 0.5, box.minY, (box.minZ + box.maxZ) * 0.5); applyBox();
    }

    /**
     * False when no Owner has been stored.
     */
    public boolean ownedBy(UUID id) { var tag = entityData.get(DATA); return tag.read("Owner", UUIDUtil.CODEC).isPresent() && tag.read("Owner", UUIDUtil.CODEC).orElseThrow().equals(id); }
    public int index() { return entityData.get(DATA).getIntOr("Index", 0); }

    /**
     * Resolves only on the server; returns null on the client, when no Owner is stored, or when
     * the UUID names an entity that is not an ArchitectRemnantEntity.
     */
    private ArchitectRemnantEntity parent() {
        if (!(level() instanceof ServerLevel s)) return null;
        var tag = entityData.get(DATA);
        return tag.read("Owner", UUIDUtil.CODEC).isPresent() && s.getEntity(tag.read("Owner", UUIDUtil.CODEC).orElseThrow()) instanceof ArchitectRemnantEntity r ? r : null;
    }

    /**
     * Registration happens on the first call with a non-empty tag, on whichever side sees the
     * data. Each size is clamped to 0.05..40, so a missing or zero value gives 0.05 and W=55
     * becomes 40.
     */
    private void applyBox() {
        var tag = entityData.get(DATA); if (tag.isEmpty()) return;
        if (!registered) { registered = true; synchronized (ACTIVE) { ACTIVE.merge(level(), 1, Integer::sum); } }
        double w = Math.max(0.05, Math.min(40, tag.getDoubleOr("W", 0))), h = Math.max(0.05, Math.min(40, tag.getDoubleOr("H", 0))), d = Math.max(0.05, Math.min(40, tag.getDoubleOr("D", 0)));
        setBoundingBox(new AABB(getX() - w / 2, getY(), getZ() - d / 2, getX() + w / 2, getY() + h, getZ() + d / 2));
    }

    @Override public void tick() {
        // Zeroing movement and reapplying the box every tick keeps the collider fixed where bind
        // put it.
        super.tick(); setDeltaMovement(Vec3.ZERO); applyBox();
        // Five misses in a row, about 100 ticks, discard the collider; a single successful lookup
        // resets the count.
        if (!level().isClientSide() && tickCount % 20 == 0) { var parent = parent(); if (parent == null || parent.isRemoved()) { if (++missing >= 5) discard(); } else missing = 0; }
    }

    /**
     * The footprint is square, using the larger of W and D (W=4, D=6 gives width 6); only height
     * gets the 0.05 floor here, while the real box comes from applyBox.
     */
    @Override public EntityDimensions getDimensions(Pose pose) {
        var tag = entityData.get(DATA); if (tag.isEmpty()) return super.getDimensions(pose);
        return EntityDimensions.fixed((float) Math.max(tag.getDoubleOr("W", 0), tag.getDoubleOr("D", 0)), (float) Math.max(0.05, tag.getDoubleOr("H", 0)));
    }
    /**
     * A new tag drops the cached pieces and resizes the entity before the box is rebuilt.
     */
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) { super.onSyncedDataUpdated(key); if (DATA.equals(key)) { precise = null; refreshDimensions(); applyBox(); } }

    /**
     * The axis-aligned synced box is only a broad-phase handle. Body pieces are
     * built from the parent's transformed shape, cached until the synced data
     * changes and filtered by the caller's query.
     */
    public List<VoxelShape> collisionPieces(AABB query) {
        var tag = entityData.get(DATA);
        // Pieces bound without Yaw collide with their plain box.
        if (!tag.contains("Yaw")) return List.of(Shapes.create(getBoundingBox()));
        if (precise == null) {
            int index = index();
            // An out-of-range index yields no shapes and leaves the cache null.
            if (index < 0 || index >= CorpseShape.BODY.length) return List.of();
            var origin = new CinematicMath.Point(tag.getDoubleOr("OX", 0), tag.getDoubleOr("OY", 0), tag.getDoubleOr("OZ", 0));
            var shapes = new ArrayList<VoxelShape>();
            // Each entry holds min x, y, z then max x, y, z, computed from the parent's origin and
            // yaw converted to radians.
            for (double[] b : CorpseSpace.collisionPieces(index, origin, Math.toRadians(tag.getDoubleOr("Yaw", 0)))) shapes.add(Shapes.create(new AABB(b[0], b[1], b[2], b[3], b[4], b[5])));
            precise = List.copyOf(shapes);
        }
        // Only the pieces touching the query.
        return precise.stream().filter(shape -> shape.bounds().intersects(query)).toList();
    }

    /**
     * Lowers the world count, removing the entry when it reaches one, so present turns false once
     * the last collider is gone.
     */
    @Override public void remove(RemovalReason reason) {
        if (registered) { registered = false; synchronized (ACTIVE) { ACTIVE.computeIfPresent(level(), (world, count) -> count <= 1 ? null : count - 1); } }
        super.remove(reason);
    }
    /**
     * Any entity may collide with it until it is removed.
     */
    @Override public boolean canBeCollidedWith(Entity other) { return !isRemoved(); }
    public boolean isPushable() { return false; }
    @Override public boolean isPickable() { return true; }
    /**
     * Interactions go to the parent; on the client, or without a parent, parent() is null and the
     * result is PASS.
     */
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hitLocation) {
        var parent = parent(); return parent == null ? InteractionResult.PASS : parent.interact(player, hand, hitLocation);
    }
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    /**
     * Save and load use an empty tag, so DATA is not stored; a collider loaded from disk has no
     * owner and is discarded by tick after five checks.
     */
    protected void readAdditionalSaveData(ValueInput input) { readAdditionalSaveData(TagSnapshot.read(input)); }
    protected void readAdditionalSaveData(CompoundTag input) {}
    protected void addAdditionalSaveData(ValueOutput output) { var tag = new CompoundTag(); addAdditionalSaveData(tag); TagSnapshot.write(output, tag); }
    protected void addAdditionalSaveData(CompoundTag output) {}
    @Override public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity entity) { return super.getAddEntityPacket(entity); }
}
