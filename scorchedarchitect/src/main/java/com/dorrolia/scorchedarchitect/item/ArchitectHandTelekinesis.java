/*
 * Moves entities and blocks along a player's look direction on the server. Use either grabs the
 * targeted movable entity or lifts the targeted block into a falling block, and when something is
 * already held it places or releases it instead. Each player has at most one HELD entry, which
 * tick pulls toward a point along the look vector. throwHeld moves falling blocks into that
 * player's THROWN list, where tickThrown flies them until they settle, while other entities are
 * recovered and pushed. Saved flags live in each entity's persistent data so recover can restore
 * them, and sync broadcasts positions to tracking clients.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.HandMotionPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Server-authoritative pickup, carrying, falling-block placement, and launch
 * physics for the Architect Hand.
 *
 * <p>Lifted blocks are converted into a {@link FallingBlockEntity} that is moved
 * server-side. Other entities are only marked no-AI/no-gravity, then returned to
 * their saved state when released.</p>
 */
public final class ArchitectHandTelekinesis {
    /**
     * Persistent-data keys: OWNER marks an entity as carried, GRAVITY and AI keep its earlier
     * flags for recover, and ORIGIN keeps the packed position a lifted block came from as a
     * fallback placement target.
     */
    private static final String OWNER = "ArchitectHandCarrier";
    private static final String GRAVITY = "ArchitectHandOldGravity";
    private static final String AI = "ArchitectHandOldAi";
    private static final String ORIGIN = "ArchitectHandOrigin";

    /**
     * One carried or thrown entity. reach is the carry distance that adjustReach clamps to 2..24,
     * velocity is the displacement per tick, and flight counts ticks since a throw so tickThrown
     * can settle the block after 60.
     */
    private static final class Hold {
        final Entity entity;
        final ServerLevel world;
        final UUID owner;
        double reach = 5.0;
        Vec3 velocity = Vec3.ZERO; int flight;
        Hold(Entity e, ServerLevel w, UUID o) { entity = e; world = w; owner = o; }
    }
    /**
     * HELD maps each player UUID to their single held entity; THROWN keeps up to four flying
     * blocks per player, oldest first. Both are static maps shared across all levels.
     */
    private static final Map<UUID, Hold> HELD = new HashMap<>();
    private static final Map<UUID, List<Hold>> THROWN = new HashMap<>();

    /**
     * Carried status rests only on the OWNER tag. Falling blocks keep this tag after release
     * because recover returns early for them, which is why movable also checks both maps.
     */
    public static boolean carried(Entity e) { return e.getPersistentData().contains(OWNER); }
    public static boolean movable(Entity e, ServerPlayer p) {
        if (e == p || e instanceof Player || !e.isAlive() || e.isPassenger() || e.isVehicle()) return false;
        // A carried falling block can be grabbed again only when no hold or flight list still
        // references it, so a leftover block that could not be placed can be picked up again.
        if (carried(e)) return e instanceof FallingBlockEntity
                && HELD.values().stream().noneMatch(h -> h.entity == e)
                && THROWN.values().stream().flatMap(List::stream).noneMatch(h -> h.entity == e);
        if (e instanceof FallingBlockEntity) return true;
        // Items become movable once their pickup delay has run out, and only if they have no
        // target or are targeted at this player.
        if (e instanceof ItemEntity item)
            return !item.hasPickUpDelay()
                    && (item.getTarget() == null || item.getTarget().equals(p.getUUID()));
        // Only mobs pass, and only those with at most 200 max health, 2 width and 3.5 height that
        // are not leashed and are not one of the listed bosses; every other entity type is
        // refused.
        if (!(e instanceof Mob mob) || mob.getMaxHealth() > 200f || mob.getBbWidth() > 2f || mob.getBbHeight() > 3.5 || mob.isLeashed()
                || e instanceof EnderDragon || e instanceof WitherBoss || e instanceof ScorchedArchitectEntity) return false;
        if (e instanceof TamableAnimal tame && tame.isTame() && !tame.isOwnedBy(p)) return false;
        // Types from the mod's own namespace, and types with no registry key, are refused.
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()); return id != null && !id.getNamespace().equals("scorchedarchitect");
    }
    /**
     * Returns the movable entity whose box, grown by 0.3, the look ray hits first, and only if
     * that hit is nearer than the first solid block. The +0.1 lets an entity pressed against that
     * block still win. With no block hit the limit is range squared, e.g. 256 for range 16.
     */
    public static Entity target(ServerPlayer p, double range) {
        Vec3 start = p.getEyePosition(), end = start.add(p.getLookAngle().scale(range));
        var block = p.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        double nearest = block.getType() == HitResult.Type.BLOCK ? start.distanceToSqr(block.getLocation()) + 0.1 : range * range;
        Entity chosen = null;
        // The search box sweeps the player's box along the look vector and grows it by one block,
        // so entities at the edge of the ray are still candidates.
        var candidates = p.level().getEntitiesOfClass(Entity.class, p.getBoundingBox().expandTowards(p.getLookAngle().scale(range)).inflate(1.0),
                e -> movable(e, p));
        for (Entity e : candidates) {
            var hit = e.getBoundingBox().inflate(0.30).clip(start, end);
            if (hit.isPresent() && start.distanceToSqr(hit.get()) < nearest) { nearest = start.distanceToSqr(hit.get()); chosen = e; }
        }
        return chosen;
    }

    /**
     * Works as a toggle. When something is held, a falling block is placed in the cell beside the
     * face that a 10-block ray hits; if that fails, or the held thing is not a block, the hold is
     * released. With nothing held, an entity within 16 is chosen before a block. Every branch
     * returns true.
     */
    public static boolean use(ServerPlayer p) {
        Hold held = HELD.get(p.getUUID());
        if (held != null) {
            if (held.entity instanceof FallingBlockEntity f) {
                BlockHitResult hit = ray(p, 10);
                // Only the map entry is removed here, because a successful place has already
                // discarded the falling block.
                if (hit.getType() == HitResult.Type.BLOCK && place(p, f, hit.getBlockPos().relative(hit.getDirection()))) { HELD.remove(p.getUUID()); return true; }
            }
            release(p); return true;
        }
        Entity target = target(p, 16); if (target != null) { grab(p, target); return true; }
        BlockHitResult hit = ray(p, 16); if (hit.getType() == HitResult.Type.BLOCK) lift(p, hit.getBlockPos()); return true;
    }
    /**
     * Uses OUTLINE shapes, unlike the COLLIDER clip in target, so blocks are hit by their outline
     * rather than by their collision shape.
     */
    private static BlockHitResult ray(ServerPlayer p, double range) {
        return p.level().clip(new ClipContext(p.getEyePosition(), p.getEyePosition().add(p.getLookAngle().scale(range)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
    }

    /** Lifts an unprotected block into a carried falling block. */
    public static boolean lift(ServerPlayer p, BlockPos pos) {
        // 289 is 17 squared, so the block's centre must lie within 17 blocks of the player.
        if (!ArchitectHandService.capable(p) || !p.level().hasChunkAt(pos) || p.distanceToSqr(Vec3.atCenterOf(pos)) > 289D
                || !p.level().mayInteract(p, pos) || !p.level().getWorldBorder().isWithinBounds(pos)) return false;
        BlockState state = p.level().getBlockState(pos);
        if (state.isAir()) return false;
        // Posting a break event lets protection handlers cancel the lift, just as they could
        // cancel a normal break.
        var veto = new BreakBlockEvent(p.level(), pos, state, p); NeoForge.EVENT_BUS.post(veto); if (veto.isCanceled()) return false;
        BlockEntity source = p.level().getBlockEntity(pos);
        // The block entity is saved with full metadata and removed before fall replaces the block.
        // The tag travels in blockData so that restoreData can rebuild it later.
        CompoundTag saved = source == null ? null : source.saveWithFullMetadata(p.level().registryAccess());
        if (source != null) p.level().removeBlockEntity(pos);
        FallingBlockEntity f = FallingBlockEntity.fall(p.level(), pos, state); f.blockData = saved;
        // If the spawned entity is not registered in the level, the block and its data are put
        // back and the lift fails.
        if (p.level().getEntity(f.getId()) != f) {
            f.discard(); p.level().setBlock(pos, state, 3); restoreData(p.level(), pos, f); return false;
        }
        // The block never drops as an item and never damages entities, and its origin is stored as
        // a packed long for fallback placement.
        f.dropItem = false; f.setHurtsEntities(0f, 0); f.getPersistentData().putLong(ORIGIN, pos.asLong());
        grab(p, f); return true;
    }

    /**
     * Releases any earlier hold first, so a player holds at most one entity. Gravity and AI flags
     * are saved only on the first capture, so a re-grabbed entity keeps its true original values
     * rather than the forced ones.
     */
    private static void grab(ServerPlayer p, Entity e) {
        release(p);
        CompoundTag d = e.getPersistentData();
        if (!carried(e)) {
            d.putString(OWNER, p.getUUID().toString()); d.putBoolean(GRAVITY, e.isNoGravity());
            if (e instanceof Mob m) { d.putBoolean(AI, m.isNoAi()); m.setNoAi(true); }
        }
        // Held items cannot be picked up; recover restores the default pickup delay.
        if (e instanceof ItemEntity item) item.setNeverPickUp();
        e.setNoGravity(true); e.setDeltaMovement(Vec3.ZERO);
        HELD.put(p.getUUID(), new Hold(e, p.level(), p.getUUID())); sync(HELD.get(p.getUUID()), true);
    }
    /** Intentionally does nothing. */
    public static void captureMined(ServerPlayer p, BlockPos at, Set<UUID> previous) {}

    /**
     * Succeeds only for a loaded, in-bounds, empty cell that the player may interact with and that
     * no living entity occupies. The state is set with flag 2, which notifies clients without
     * updating neighbours, and then a place event is posted. If the event cancels, the set fails,
     * or anything throws before acceptance, the finally block restores the earlier snapshot.
     */
    private static boolean place(ServerPlayer p, FallingBlockEntity f, BlockPos pos) {
        ServerLevel level = (ServerLevel) f.level();
        if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)
                || !level.isEmptyBlock(pos) || !level.mayInteract(p, pos)
                || !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos), e -> e.isAlive()).isEmpty()) return false;
        var snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        boolean accepted = false;
        try {
            if (!level.setBlock(pos, f.getBlockState(), 2)) return false;
            // onBlockPlace returns true when a handler cancelled the placement.
            if (EventHooks.onBlockPlace(p, snapshot, Direction.UP)) return false;
            restoreData(level, pos, f); accepted = true; level.updateNeighborsAt(pos, f.getBlockState().getBlock());
            f.discard(); return true;
        } finally { if (!accepted) snapshot.restore(3); }
    }
    /**
     * Copies the saved tag and rewrites x, y and z so the block entity loads at the new cell
     * rather than at the cell it was lifted from. Nothing happens without saved data or when the
     * placed state has no block entity.
     */
    private static void restoreData(ServerLevel level, BlockPos pos, FallingBlockEntity f) {
        if (f.blockData == null || !f.getBlockState().hasBlockEntity()) return;
        CompoundTag data = f.blockData.copy(); data.putInt("x", pos.getX()); data.putInt("y", pos.getY()); data.putInt("z", pos.getZ());
        BlockEntity restored = BlockEntity.loadStatic(pos, f.getBlockState(), data, level.registryAccess());
        if (restored != null) { level.setBlockEntity(restored); restored.setChanged(); }
    }

    /**
     * Advances thrown blocks first, then the held entity. The hold is released when the player no
     * longer holds or is capable of using the hand, selected is not 2, the entity is removed or in
     * another level, or the player sneaks.
     */
    public static void tick(ServerPlayer p) {
        tickThrown(p); Hold h = HELD.get(p.getUUID()); if (h == null) return; Entity e = h.entity;
        if (!ArchitectHandService.holds(p) || !ArchitectHandService.capable(p) || ArchitectHandService.selected(p) != 2 || e.isRemoved()
                || e.level() != p.level() || p.isShiftKeyDown()) { release(p); return; }
        // Aims the entity's vertical centre at a point reach blocks along the look direction; if a
        // solid block is in the way, the point is pulled back 0.8 from the hit.
        double reach = h.reach; Vec3 desired = p.getEyePosition().add(p.getLookAngle().scale(reach)).add(0, -e.getBbHeight() * 0.5, 0);
        var wall = p.level().clip(new ClipContext(p.getEyePosition(), desired, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (wall.getType() == HitResult.Type.BLOCK) desired = wall.getLocation().subtract(p.getLookAngle().scale(0.80)).add(0, -e.getBbHeight() * 0.5, 0);
        Vec3 delta = desired.subtract(e.position());
        // If the target point is more than 40 blocks away (1600 squared), the hold ends.
        if (delta.lengthSqr() > 40.0 * 40.0) { release(p); return; }
        // Moves 55% of the gap each tick, capped at 2.5 blocks: a 10-block gap gives 5.5, cut to
        // 2.5, while a 2-block gap gives 1.1.
        h.velocity = delta.scale(0.55); if (h.velocity.lengthSqr() > 2.5 * 2.5) h.velocity = h.velocity.normalize().scale(2.5);
        // A move that would cross the world border is skipped, not shortened. MoverType.SELF keeps
        // block collisions.
        if (e.level().getWorldBorder().isWithinBounds(e.getBoundingBox().move(h.velocity))) e.move(MoverType.SELF, h.velocity);
        // Zeroing motion and fall distance stops vanilla physics from adding its own drift and
        // keeps fall damage from building up while carried.
        e.setDeltaMovement(Vec3.ZERO); e.fallDistance = 0f;
        // Send position snapshots to tracking clients every other tick.
        if (p.tickCount % 2 == 0) sync(h, true);
    }
    /**
     * Sends position and active state to tracking clients. The owner is included only while this
     * hold is still the owner's current HELD entry, so a thrown block is sent without its thrower.
     */
    private static void sync(Hold h, boolean active) {
        Entity e = h.entity;
        HandMotionPacket packet = new HandMotionPacket(e.getId(), e.getUUID(), e.getX(), e.getY(), e.getZ(), active,
                HELD.get(h.owner) == h ? h.owner : new UUID(0, 0));
        ArchitectNetwork.tracking(e, packet);
    }

    /**
     * Accepts only steps of exactly +1 or -1 and clamps the result to 2..24; for example, 24 + 1
     * stays 24.
     */
    public static boolean adjustReach(ServerPlayer p, int direction) {
        Hold h = HELD.get(p.getUUID());
        if (h == null || Math.abs(direction) != 1 || !ArchitectHandService.capable(p) || !ArchitectHandService.holds(p) || ArchitectHandService.selected(p) != 2) return false;
        h.reach = Math.max(2.0, Math.min(24.0, h.reach + direction));
        return true;
    }
    /**
     * A falling block joins the flight list with velocity 2.4 along the look plus 0.12 upward. At
     * four flights the oldest is settled first, so no more than four fly at once. Other entities
     * have their flags restored and get vanilla motion of 1.7 plus 0.15 upward, and syncVelocity
     * makes clients see the push.
     */
    public static boolean throwHeld(ServerPlayer p) {
        Hold h = HELD.get(p.getUUID()); if (h == null || !ArchitectHandService.capable(p)) return false; HELD.remove(p.getUUID());
        if (h.entity instanceof FallingBlockEntity) {
            sync(h, true); var flights = THROWN.computeIfAbsent(p.getUUID(), ignored -> new ArrayList<>());
            if (flights.size() >= 4) { Hold oldest = flights.remove(0); settle(p, oldest); }
            h.velocity = p.getLookAngle().scale(2.4).add(0, 0.12, 0); h.flight = 0; flights.add(h);
        } else {
            sync(h, false); recover(h.entity); h.entity.setDeltaMovement(p.getLookAngle().scale(1.7).add(0, 0.15, 0));
            h.entity.syncVelocity = true;
        }
        p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.65f, 0.75f); return true;
    }
    /**
     * Tries the cell where the block stopped and up to two cells above it, then its origin. The
     * inactive sync is sent whether or not placement worked.
     */
    private static void settle(ServerPlayer p, Hold h) {
        if (!(h.entity instanceof FallingBlockEntity f) || f.isRemoved()) return; boolean placed = false;
        BlockPos at = f.blockPosition();
        for (int dy = 0; dy <= 2 && !placed; dy++) placed = place(p, f, at.above(dy));
        if (!placed && f.getPersistentData().contains(ORIGIN)) place(p, f, BlockPos.of(f.getPersistentData().getLongOr(ORIGIN, 0)));
        sync(h, false);
    }
    /**
     * Each tick velocity is scaled by 0.99 and 0.045 is subtracted from y; for a level throw y
     * goes from 0.12 to 0.0738.
     */
    private static void tickThrown(ServerPlayer p) {
        var flights = THROWN.get(p.getUUID()); if (flights == null) return;
        flights.removeIf(h -> {
            // A flight ends after 60 ticks, on a level change, or when the player dies, and the
            // block is then settled.
            Entity e = h.entity; if (e.isRemoved()) return true; if (e.level() != p.level() || !p.isAlive() || ++h.flight > 60) { settle(p, h); return true; }
            h.velocity = h.velocity.scale(0.99).add(0, -0.045, 0); Vec3 before = e.position(), desired = before.add(h.velocity);
            if (!h.world.hasChunkAt(BlockPos.containing(desired)) || !h.world.getWorldBorder().isWithinBounds(e.getBoundingBox().move(h.velocity))) {
                settle(p, h); return true;
            }
            e.move(MoverType.SELF, h.velocity); e.setDeltaMovement(Vec3.ZERO); e.fallDistance = 0f;
            // A final position more than 0.1 blocks from the target (0.01 squared) means a
            // collision stopped the block, so it is settled where it is.
            if (e.position().distanceToSqr(desired) > 0.01) { settle(p, h); return true; }
            if (p.tickCount % 2 == 0) sync(h, true); return false;
        });
        // Empty lists are removed, so THROWN holds only players with active flights.
        if (flights.isEmpty()) THROWN.remove(p.getUUID());
    }
    /**
     * Restores the saved gravity and AI flags and clears the tags. Falling blocks are only frozen
     * in place and keep their tags.
     */
    public static void recover(Entity e) {
        CompoundTag n = e.getPersistentData(); if (!n.contains(OWNER)) return;
        if (e instanceof FallingBlockEntity) { e.setNoGravity(true); e.setDeltaMovement(Vec3.ZERO); return; }
        e.setNoGravity(n.getBooleanOr(GRAVITY, false));
        if (e instanceof Mob m) m.setNoAi(n.getBooleanOr(AI, false));
        if (e instanceof ItemEntity item) item.setDefaultPickUpDelay();
        n.remove(OWNER); n.remove(GRAVITY); n.remove(AI);
    }
    /**
     * A falling block is placed at its current cell, or else at its origin; any other entity is
     * recovered and stopped. The HELD entry is removed in every outcome.
     */
    public static void release(ServerPlayer p) {
        Hold h = HELD.get(p.getUUID()); if (h == null) return; sync(h, false);
        if (h.entity instanceof FallingBlockEntity f && !f.isRemoved()) {
            boolean done = place(p, f, f.blockPosition()); if (!done && f.getPersistentData().contains(ORIGIN)) done = place(p, f, BlockPos.of(f.getPersistentData().getLongOr(ORIGIN, 0)));
            if (!done) { HELD.remove(p.getUUID()); return; }
        } else { recover(h.entity); h.entity.setDeltaMovement(Vec3.ZERO); }
        HELD.remove(p.getUUID());
    }
    /**
     * Releases the held entity, then settles every block this player has in flight.
     */
    public static void forget(ServerPlayer p) { release(p); var flights = THROWN.remove(p.getUUID()); if (flights != null) flights.forEach(h -> settle(p, h)); }
    /**
     * Recovers every held and thrown entity without placing blocks, then empties both maps.
     */
    public static void clear() { HELD.values().forEach(h -> recover(h.entity)); HELD.clear(); THROWN.values().forEach(l -> l.forEach(h -> recover(h.entity))); THROWN.clear(); }
    private ArchitectHandTelekinesis() {}
}
