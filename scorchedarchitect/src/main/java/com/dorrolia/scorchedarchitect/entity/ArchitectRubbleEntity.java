/*
 * Flying rubble that carries a whole group of terrain blocks in one entity and moves along a path
 * computed from its age. launch takes blocks from the terrain and stores everything the path needs
 * in one synced compound: owner, start tick, source and target points, held flag, flight length
 * and block list. Each tick, client and server both place the entity on the path. The server then
 * removes the rubble when its owner stops fighting, warns during a start-up window, sweeps every
 * block's movement over the last tick against terrain and encounter actors, and bursts on impact
 * or when its flight ends. Saved rubble discards itself on load.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.combat.EncounterDamage;
import com.dorrolia.scorchedarchitect.combat.SafePositions;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.GroundRendShape;
import com.dorrolia.scorchedarchitect.core.RubbleMotion;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.port.PortEntityData;
import com.dorrolia.scorchedarchitect.world.TerrainRestoration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Debris projectile that carries its whole list of blocks in one entity rather than one entity per block. */
public final class ArchitectRubbleEntity extends Entity {
    /**
     * The only synced state is one compound tag, so a client can compute the same path and block
     * offsets from the same data as the server.
     */
    private static final EntityDataAccessor<CompoundTag> DATA = SynchedEntityData.defineId(
            ArchitectRubbleEntity.class, PortEntityData.COMPOUND.get());

    public ArchitectRubbleEntity(EntityType<? extends ArchitectRubbleEntity> type, Level level) {
        super(type, level);
        // Physics and gravity are off because tick sets the position directly from the path.
        noPhysics = true;
        setNoGravity(true);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(DATA, new CompoundTag()); }
    public CompoundTag data() { return entityData.get(DATA); }
    public ListTag blocks() { return data().getListOrEmpty("Blocks"); }
    /**
     * Age is measured in ticks since Start and may be fractional. For example, with Start 1000,
     * game time 1005 and partial 0.5, the age is 5.5. A missing Start counts as 0, so the age
     * equals the game time.
     */
    public double age(double partial) { return level().getGameTime() + partial - data().getLongOr("Start", 0L); }

    /**
     * Missing keys read as zero, so an absent point becomes the origin.
     */
    private static CinematicMath.Point read(CompoundTag tag, String key) {
        CompoundTag point = tag.getCompoundOrEmpty(key);
        return new CinematicMath.Point(point.getDoubleOr("X", 0.0), point.getDoubleOr("Y", 0.0), point.getDoubleOr("Z", 0.0));
    }

    private static void write(CompoundTag tag, String key, Vec3 value) {
        CompoundTag point = new CompoundTag();
        point.putDouble("X", value.x); point.putDouble("Y", value.y); point.putDouble("Z", value.z);
        tag.put(key, point);
    }

    public static boolean launch(ScorchedArchitectEntity boss, BlockPos source, Vec3 target, boolean bossPillar) {
        return launch(boss, source, target, bossPillar, false);
    }

    public static boolean launchHeld(ScorchedArchitectEntity boss, BlockPos source, Vec3 target) {
        return launch(boss, source, target, false, true);
    }

    /**
     * Returns false when the level is not a server level, the source chunk is unloaded, the boss
     * already owns eight rubble entities within 180 blocks, the entity cannot be created, or a
     * held launch took no blocks.
     */
    private static boolean launch(ScorchedArchitectEntity boss, BlockPos source, Vec3 target, boolean bossPillar, boolean held) {
        if (!(boss.level() instanceof ServerLevel level) || !level.hasChunkAt(source)) return false;
        if (level.getEntitiesOfClass(ArchitectRubbleEntity.class, boss.getBoundingBox().inflate(180.0),
                e -> e.data().read("Owner", UUIDUtil.CODEC).isPresent() && e.data().read("Owner", UUIDUtil.CODEC).orElseThrow().equals(boss.getUUID())).size() >= 8) {
            return false;
        }
        ArchitectRubbleEntity entity = EntityRegistry.RUBBLE.get().create(level, EntitySpawnReason.TRIGGERED);
        if (entity == null) return false;
        CompoundTag data = new CompoundTag();
        data.store("Owner", UUIDUtil.CODEC, boss.getUUID());
        data.putLong("Start", level.getGameTime());
        Vec3 start = Vec3.atCenterOf(source);
        write(data, "Source", start);
        write(data, "Target", target);
        data.putBoolean("Held", held);
        // Unheld flight is distance / 1.9 clamped to 24..54 ticks. A distance of 38 gives 20,
        // clamped to 24. A distance of 76 gives 40. A distance of 120 gives 63, clamped to 54.
        data.putInt("Flight", held
            ? RubbleMotion.groundFlight(start.distanceTo(target))
            : Math.max(24, Math.min(54, (int) ((start.distanceTo(target) / 1.9)))));
        ListTag authored = new ListTag();
        if (held) {
            // The shape seed mixes the boss UUID's low bits with the attack start tick, so one
            // attack always yields the same cell pattern. Only cells whose terrain could be taken
            // are kept.
            for (GroundRendShape.Cell cell : GroundRendShape.blocks(boss.getUUID().getLeastSignificantBits() ^ boss.attackStart())) {
                BlockState state = TerrainRestoration.take(boss, source.offset(cell.x(), cell.y(), cell.z()));
                if (state != null) addBlock(authored, cell.x(), cell.y(), cell.z(), state);
            }
            if (authored.isEmpty()) return false;
        } else {
        // An unheld launch takes a 5×5 slab of 25 blocks at source height. bossPillar keeps only
        // the x = z = 0 column, which is 8 blocks tall.
        for (int x = -2; x <= 2; x++)
            for (int y = 0; y < (bossPillar ? 8 : 1); y++)
                for (int z = -2; z <= 2; z++) {
                    if (bossPillar && (x != 0 || z != 0)) continue;
                    BlockPos position = source.offset(x, y, z);
                    BlockState state = TerrainRestoration.take(boss, position);
                    // Missing terrain is replaced with a fixed block, so an unheld launch never
                    // has an empty list.
                    if (state == null) state = bossPillar ? Blocks.BASALT.defaultBlockState() : Blocks.DEEPSLATE_TILES.defaultBlockState();
                    addBlock(authored, x, y, z, state);
                }
        }
        data.put("Blocks", authored);
        // The data is set before the entity is added to the level, so it already has its path on
        // its first tick.
        entity.entityData.set(DATA, data);
        entity.setPos(start);
        boolean launched = level.addFreshEntity(entity);
        // The boss is given the ground-rend path only for held rubble that was actually added.
        if (held && launched) boss.groundRendPath(start, target, data.getIntOr("Flight", 0));
        return launched;
    }

    private static void addBlock(ListTag blocks, int x, int y, int z, BlockState state) {
        CompoundTag block = new CompoundTag();
        block.putInt("X", x); block.putInt("Y", y); block.putInt("Z", z);
        // Block states are stored as numeric ids and turned back into states with Block.stateById.
        block.putInt("State", Block.getId(state));
        blocks.add(block);
    }

    /**
     * The held flag chooses which RubbleMotion curve the rubble follows. Both curves use the same
     * source, target, age and flight inputs.
     */
    private Vec3 path(double age) {
        CompoundTag data = data();
        CinematicMath.Point position = data.getBooleanOr("Held", false)
            ? RubbleMotion.heldPosition(read(data, "Source"), read(data, "Target"), age, data.getIntOr("Flight", 0))
            : RubbleMotion.position(read(data, "Source"), read(data, "Target"), age, data.getIntOr("Flight", 0));
        return new Vec3(position.x(), position.y(), position.z());
    }

    public double rotationAge(double age) {
        return data().getBooleanOr("Held", false) ? RubbleMotion.heldRotationAge(age) : age;
    }

    /**
     * A block's world centre is its grid offset, rotated by RubbleMotion at the rotation age,
     * added to the path point at that age.
     */
    private Vec3 center(CompoundTag block, double age) {
        CinematicMath.Point offset = RubbleMotion.offset(
            block.getIntOr("X", 0), block.getIntOr("Y", 0), block.getIntOr("Z", 0), rotationAge(age));
        return path(age).add(offset.x(), offset.y(), offset.z());
    }

    @Override
    public void tick() {
        super.tick();
        // Empty data means launch never filled this entity, so there is no path to follow.
        if (data().isEmpty()) return;
        double age = age(0.0);
        // This runs on both sides, so the client positions the rubble from the synced data.
        setPos(path(age));
        if (level().isClientSide()) return;
        ServerLevel level = (ServerLevel) level();
        Entity ownerEntity = data().read("Owner", UUIDUtil.CODEC).isPresent()
            ? level.getEntity(data().read("Owner", UUIDUtil.CODEC).orElseThrow()) : null;
        // The rubble is removed when its owner is missing, the encounter phase is not combat, or
        // the boss is retaliating. It is also removed when the boss is exposed, unless the rubble
        // is held.
        if (!(ownerEntity instanceof ScorchedArchitectEntity boss) || (!boss.encounter().phase().combat()
            || boss.retaliating() || (boss.exposed() && !data().getBooleanOr("Held", false)))) {
            discard();
            return;
        }
        // Outside ages 0..160 the rubble is removed, which also catches data whose Start is
        // missing.
        if (age < 0.0 || age > 160.0) { discard(); return; }
        // During the warning window the rubble cannot collide or hurt anyone: 70 ticks when held,
        // 24 otherwise.
        int warning = data().getBooleanOr("Held", false) ? 70 : 24;
        // Age here is a whole tick count, so every eighth tick of a held warning sprays particles
        // from up to 12 bottom-layer blocks. The pick is floorMod(age·13 + i·23, size). With age
        // 16 and 30 blocks, i = 0 picks block 28 and i = 1 picks block 21.
        if (data().getBooleanOr("Held", false) && age < warning && age % 8.0 == 0.0) {
            ListTag blocks = blocks();
            for (int i = 0; i < Math.min(12, blocks.size()); i++) {
                CompoundTag block = blocks.getCompoundOrEmpty(Math.floorMod((int) age * 13 + i * 23, blocks.size()));
                if (block.getIntOr("Y", 0) != 0) continue;
                Vec3 position = center(block, age);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    Block.stateById(block.getIntOr("State", 0))), position.x, position.y + 0.55, position.z, 3, 0.25, 0.12, 0.25, 0.04);
            }
            // Ages 0, 32 and 40 are multiples of 8, so these sounds fall inside the particle
            // branch.
            if (age == 0.0 || age == 32.0 || age == 40.0) {
                level.playSound(null, blockPosition(), SoundEvents.STONE_BREAK, SoundSource.HOSTILE, 2.7F, 0.55F);
            }
        }
        if (age < warning) return;
        boolean collided = false;
        Set<UUID> hit = new HashSet<>();
        int blockCount = Math.min(512, blocks().size());
        net.minecraft.world.phys.AABB volume = null;
        // The broad volume is the union of every block's box from the last tick to now, inflated
        // by 0.9. It is used both for the loaded-chunk check and for the cheap prefilters below.
        for (int i = 0; i < blockCount; i++) {
            CompoundTag block = blocks().getCompoundOrEmpty(i);
            net.minecraft.world.phys.AABB span = new net.minecraft.world.phys.AABB(
                center(block, age - 1.0), center(block, age)).inflate(0.9);
            volume = volume == null ? span : volume.minmax(span);
        }
        if (volume == null || !SafePositions.loaded(level, volume)) { discard(); return; }
        // If the whole volume touches no block collision, the per-segment terrain tests are
        // skipped.
        boolean stone = level.getBlockCollisions(this, volume).iterator().hasNext();
        final net.minecraft.world.phys.AABB sweep = volume;
        List<LivingEntity> targets = boss.combat().actors().stream()
                .filter(actor -> EncounterDamage.valid(actor) && !CinematicService.isHeld(actor)
                        && actor.getBoundingBox().inflate(0.9).intersects(sweep)).toList();
        // With no terrain nearby and no candidate targets, the per-block sweep is skipped
        // entirely.
        for (int i = 0; i < blockCount && (stone || !targets.isEmpty()); i++) {
            CompoundTag block = blocks().getCompoundOrEmpty(i);
            // Each tick is split into four quarter-tick segments so fast blocks do not skip
            // through thin targets. At age 30 the segments are 29.0–29.25, 29.25–29.5, 29.5–29.75
            // and 29.75–30.0.
            for (int st = 0; st < 4; st++) {
                double start = age - 1.0 + st / 4.0;
                double end = age - 1.0 + (st + 1) / 4.0;
                Vec3 a = center(block, start);
                Vec3 b = center(block, end);
            if (!SafePositions.loaded(level, new net.minecraft.world.phys.AABB(a, b).inflate(1.0))) {
                discard(); return;
            }
            if (stone) {
                BlockHitResult result = level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                // A segment collides if a ray hits a block collider or its 0.88-inflated box
                // overlaps any block collision.
                collided = collided || result.getType() != HitResult.Type.MISS
                    || level.getBlockCollisions(this, new net.minecraft.world.phys.AABB(a, b).inflate(0.88)).iterator().hasNext();
            }
            for (LivingEntity actor : targets) {
                net.minecraft.world.phys.AABB box = actor.getBoundingBox().inflate(0.88);
                // A set holds the hits, so an actor struck by several blocks or segments is
                // damaged once per tick.
                if (box.contains(a) || box.clip(a, b).isPresent()) hit.add(actor.getUUID());
            }
            }
        }
            for (LivingEntity actor : boss.combat().actors())
            if (hit.contains(actor.getUUID()))
                EncounterDamage.hit(boss, actor, 0.4, 11.0F, true);
        // The rubble bursts when it hits terrain or an actor, or once its age reaches warning plus
        // Flight. For example, unheld rubble with Flight 40 ends at age 64.
        if (collided || !hit.isEmpty() || age >= warning + data().getIntOr("Flight", 0)) {
            // The burst particles use the state of the first stored block.
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                Block.stateById(blocks().getCompoundOrEmpty(0).getIntOr("State", 0))), getX(), getY(), getZ(), 28, 2.0, 2.0, 2.0, 0.14);
            discard();
        }
    }

    /** Removes every rubble projectile owned by the boss and releases the terrain it took. */
    public static void clearOwner(ScorchedArchitectEntity boss) {
        // The 180-block search matches the one behind launch's cap. Terrain is released even when
        // the level is not a server level.
        if (boss.level() instanceof ServerLevel level)
            for (ArchitectRubbleEntity entity : level.getEntitiesOfClass(ArchitectRubbleEntity.class,
                    boss.getBoundingBox().inflate(180.0),
                    e -> e.data().read("Owner", UUIDUtil.CODEC).isPresent()
                            && e.data().read("Owner", UUIDUtil.CODEC).orElseThrow().equals(boss.getUUID()))) entity.discard();
        TerrainRestoration.release(boss);
    }

    /**
     * The culling box is widened because the carried blocks can be spread well away from the
     * entity's own position.
     */
    @Override public net.minecraft.world.phys.AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(16.0); }
    @Override public boolean isPickable() { return false; }
    @Override protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        readAdditionalSaveData(com.dorrolia.scorchedarchitect.port.TagSnapshot.read(input));
    }
    /**
     * Rubble loaded from a save removes itself, because addAdditionalSaveData writes nothing to
     * rebuild it.
     */
    protected void readAdditionalSaveData(CompoundTag ignored) { discard(); }
    @Override protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        addAdditionalSaveData(tag);
        com.dorrolia.scorchedarchitect.port.TagSnapshot.write(output, tag);
    }
    protected void addAdditionalSaveData(CompoundTag ignored) { }
    @Override public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity entity) { return super.getAddEntityPacket(entity); }
    /**
     * The rubble cannot be damaged.
     */
    @Override public boolean hurtServer(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) { return false; }
}
