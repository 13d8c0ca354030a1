// Stand-in for Minecraft's net.minecraft.world.entity.Entity, written from the mod's callers.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Nameable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A thing in a level: position, motion, rotation, synched data, persistent data, passengers; it ticks. */
public abstract class Entity implements Nameable, SyncedDataHolder, ItemOwner {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    protected boolean onGround;
    public boolean horizontalCollision, verticalCollision;
    public int tickCount;
    /** Drawn even when its box is outside the view. */
    public boolean noCulling;
    public double fallDistance;
    public boolean noPhysics;
    /** Set when the motion changed on the server and the client needs the new velocity. */
    public boolean syncVelocity;
    public boolean hurtMarked;
    public boolean needsSync;
    public int invulnerableTime;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private boolean customNameVisible, noGravity, invisible, glowing, silent, invulnerable, permanentlyInvulnerable;
    private boolean shiftKeyDown, sprinting, swimming;
    private int remainingFireTicks;
    private Pose pose = Pose.STANDING;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    protected boolean firstTick = true;
    protected boolean wasTouchingWater;
    /** While set, items this entity drops are collected here instead of joining the level (death drops). */
    protected java.util.Collection<ItemEntity> capturedDrops;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    // ---- identity ----
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public Level getCommandSenderWorld() { return level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return level.damageSources(); }
    public RandomSource getRandom() { return random; }
    public SynchedEntityData getEntityData() { return entityData; }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    public Set<String> entityTags() { return tags; }
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    protected void readAdditionalSaveData(ValueInput input) {}
    protected void addAdditionalSaveData(ValueOutput output) {}
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}

    /** Writes position, motion, rotation and the entity's own data. */
    public void saveWithoutId(ValueOutput output) {
        // Unlike the game, which writes Pos, Motion and Rotation as lists, the UUID as an int
        // array, and also fire, air, fall distance and on-ground state, this stub writes separate
        // PosX/MotionX-style keys and a UUID string. Its output therefore does not match the
        // game's save format.
        output.putDouble("PosX", x); output.putDouble("PosY", y); output.putDouble("PosZ", z);
        output.putDouble("MotionX", deltaMovement.x); output.putDouble("MotionY", deltaMovement.y); output.putDouble("MotionZ", deltaMovement.z);
        output.putFloat("Yaw", yRot); output.putFloat("Pitch", xRot);
        output.putString("UUID", uuid.toString());
        if (customName != null) output.putString("CustomName", customName.getString());
        if (noGravity) output.putBoolean("NoGravity", true);
        if (persistentData != null && !persistentData.isEmpty()) output.store("NeoForgeData", CompoundTag.CODEC, persistentData);
        if (!tags.isEmpty()) output.store("Tags", com.mojang.serialization.Codec.STRING.listOf(), List.copyOf(tags));
        addAdditionalSaveData(output);
    }
    /** Saves the entity with its type id, so {@link EntityType#create} can make it again; false for types that aren't saved. */
    public boolean save(ValueOutput output) {
        // The game's save skips a passenger and an entity removed for a reason that isn't saved.
        // Here only the type decides.
        if (type == null || !type.canSerialize() || type.key() == null) return false;
        output.putString("id", type.key().identifier().toString());
        saveWithoutId(output);
        return true;
    }
    /** Reads what {@link #saveWithoutId} wrote. */
    public void load(ValueInput input) {
        setPos(input.getDoubleOr("PosX", x), input.getDoubleOr("PosY", y), input.getDoubleOr("PosZ", z));
        setDeltaMovement(input.getDoubleOr("MotionX", 0), input.getDoubleOr("MotionY", 0), input.getDoubleOr("MotionZ", 0));
        setYRot(input.getFloatOr("Yaw", yRot)); setXRot(input.getFloatOr("Pitch", xRot));
        String id = input.getStringOr("UUID", "");
        if (!id.isEmpty()) uuid = UUID.fromString(id);
        input.getString("CustomName").ifPresent(n -> customName = Component.literal(n));
        noGravity = input.getBooleanOr("NoGravity", false);
        input.read("NeoForgeData", CompoundTag.CODEC).ifPresent(t -> persistentData = t);
        input.read("Tags", com.mojang.serialization.Codec.STRING.listOf()).ifPresent(t -> { tags.clear(); tags.addAll(t); });
        readAdditionalSaveData(input);
    }
    /**
     * Unlike the game's, this writes no type id. It also refuses every removed entity, even one
     * removed for a reason that is saved, such as UNLOADED_TO_CHUNK.
     */
    public boolean saveAsPassenger(ValueOutput output) { if (isRemoved()) return false; saveWithoutId(output); return true; }
    public boolean shouldBeSaved() { return !isRemoved() || removalReason.shouldSave(); }

    // ---- position ----
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getX(double scale) { return x + getBbWidth() * scale; }
    public double getY(double scale) { return y + getBbHeight() * scale; }
    public double getZ(double scale) { return z + getBbWidth() * scale; }
    public double getRandomX(double scale) { return getX((2.0 * random.nextDouble() - 1.0) * scale); }
    public double getRandomY() { return getY(random.nextDouble()); }
    public double getRandomZ(double scale) { return getZ((2.0 * random.nextDouble() - 1.0) * scale); }
    public int getBlockX() { return Mth.floor(x); }
    public int getBlockY() { return Mth.floor(y); }
    public int getBlockZ() { return Mth.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public BlockPos getOnPos() { return BlockPos.containing(x, y - 0.2, z); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }
    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, x), Mth.lerp(partialTick, yo, y), Mth.lerp(partialTick, zo, z));
    }
    public void setPos(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    /**
     * In the game setPosRaw moves the entity without rebuilding its bounding box. Here it goes
     * through setPos, so the box follows.
     */
    public final void setPosRaw(double x, double y, double z) { setPos(x, y, z); }
    public void setOldPos() { xo = xOld = x; yo = yOld = y; zo = zOld = z; }
    public void setOldPosAndRot() { setOldPos(); yRotO = yRot; xRotO = xRot; }
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z); setYRot(yRot); setXRot(xRot); setOldPosAndRot();
    }
    public void snapTo(Vec3 pos, float yRot, float xRot) { snapTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public void snapTo(Vec3 pos) { snapTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { snapTo(x, y, z, yRot, xRot); }
    public void moveTo(Vec3 pos) { snapTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public void absMoveTo(double x, double y, double z) { setPos(x, y, z); setOldPos(); }
    public void teleportTo(double x, double y, double z) { snapTo(x, y, z, yRot, xRot); }
    /** Moves the entity to a position in the given level (moving it between levels when they differ). */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relatives, float yRot, float xRot, boolean setCamera) {
        // The relatives set and setCamera are ignored. Unlike in the game, every coordinate and
        // angle here is absolute.
        if (level != this.level && this.level != null) {
            // As the game's teleport does: another level is entered only if the travel event isn't cancelled.
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, level.dimension())).isCanceled()) return false;
            Level old = this.level;
            old.removeEntity(this);
            this.level = level;
            snapTo(x, y, z, yRot, xRot);
            level.addFreshEntity(this);
        } else {
            snapTo(x, y, z, yRot, xRot);
        }
        return true;
    }
    /** Moves the entity as the transition says (into its level when that differs); returns the entity. */
    public Entity teleport(net.minecraft.world.level.portal.TeleportTransition transition) {
        ServerLevel to = transition.newLevel();
        Vec3 at = transition.position();
        // teleportTo posts the travel event when the level changes.
        if (!teleportTo(to == null ? (ServerLevel) level : to, at.x, at.y, at.z, Set.of(), transition.yRot(), transition.xRot(), false)) return null;
        setDeltaMovement(transition.deltaMovement());
        transition.postTeleportTransition().onTransition(this);
        return this;
    }
    /**
     * The game's distanceTo returns a float. This one keeps the double square root, and m_20270_
     * casts it.
     */
    public double distanceTo(Entity other) { return Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public boolean closerThan(Entity other, double distance) { return distanceToSqr(other) < distance * distance; }

    // ---- motion and rotation ----
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void addDeltaMovement(Vec3 add) { setDeltaMovement(deltaMovement.add(add)); }
    public Vec3 getKnownMovement() { return deltaMovement; }
    public void push(double dx, double dy, double dz) { setDeltaMovement(deltaMovement.add(dx, dy, dz)); hurtMarked = true; }
    public void push(Vec3 v) { push(v.x, v.y, v.z); }
    /**
     * The game pushes both entities apart and skips vehicles and unpushable ones. Here only the
     * other entity moves, by 0.05 along the direction scaled by its larger component: dx 2, dz 1
     * pushes it by (0.05, 0, 0.025).
     */
    public void push(Entity other) {
        double dx = other.getX() - x, dz = other.getZ() - z;
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d >= 0.01) { dx /= d; dz /= d; other.push(dx * 0.05, 0, dz * 0.05); }
    }
    /**
     * Moves by the given offset. Blocks stop only a downward move: the entity lands on top of the
     * solid block its feet would enter (fall damage is taken then).
     */
    public void move(MoverType type, Vec3 motion) {
        double nx = x + motion.x, ny = y + motion.y, nz = z + motion.z;
        if (noPhysics || level == null) { setPos(nx, ny, nz); return; }
        // The motion the block and entity collision boxes allow (stepping up low ledges), as the game's collide does.
        Vec3 allowed = collide(motion);
        nx = x + allowed.x; ny = y + allowed.y; nz = z + allowed.z;
        boolean landed = motion.y < 0 && allowed.y != motion.y;
        if (motion.y < 0 && !landed) {
            // Still inside a block below (an entity placed into the ground): stand on its top.
            BlockPos feet = BlockPos.containing(nx, ny, nz);
            if (isSolid(feet) && level.noCollision(this, getBoundingBox().move(0, feet.getY() + 1.0 - y, 0))) { ny = feet.getY() + 1.0; landed = true; }
        }
        setPos(nx, ny, nz);
        horizontalCollision = allowed.x != motion.x || allowed.z != motion.z;
        verticalCollision = landed || allowed.y != motion.y;
        if (landed) {
            if (!onGround && fallDistance > 0) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            onGround = true;
            fallDistance = 0;
        } else if (motion.y != 0) {
            onGround = false;
            if (motion.y < 0) fallDistance -= motion.y; else fallDistance = 0;
        }
        applyEffectsFromBlocks();
    }
    /** Each block the entity's box is inside acts on it (entityInside: lava burns, ...), as after a move. */
    protected void applyEffectsFromBlocks() {
        AABB box = getBoundingBox().deflate(1.0E-5);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (isRemoved()) return;
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
            if (!state.isAir()) state.entityInside(level, pos.immutable(), this, InsideBlockEffectApplier.NOOP, true);
        }
    }
    /** How high this entity steps up onto a ledge while walking. */
    public float maxUpStep() { return 0.0F; }

    /** The part of the motion the collision boxes around allow; on the ground a blocked walk may step up by maxUpStep. */
    protected Vec3 collide(Vec3 motion) {
        AABB box = getBoundingBox();
        java.util.List<net.minecraft.world.phys.shapes.VoxelShape> entities = level.getEntityCollisions(this, box.expandTowards(motion));
        Vec3 result = motion.lengthSqr() == 0.0 ? motion : collideBoundingBox(motion, box, entities);
        boolean blockedX = motion.x != result.x, blockedZ = motion.z != result.z;
        boolean grounded = onGround || motion.y != result.y && motion.y < 0.0;
        float step = maxUpStep();
        if (step > 0.0F && grounded && (blockedX || blockedZ)) {
            Vec3 stepped = collideBoundingBox(new Vec3(motion.x, step, motion.z), box, entities);
            Vec3 up = collideBoundingBox(new Vec3(0.0, step, 0.0), box.expandTowards(motion.x, 0.0, motion.z), entities);
            if (up.y < step) {
                Vec3 across = collideBoundingBox(new Vec3(motion.x, 0.0, motion.z), box.move(up), entities).add(up);
                if (across.horizontalDistanceSqr() > stepped.horizontalDistanceSqr()) stepped = across;
            }
            if (stepped.horizontalDistanceSqr() > result.horizontalDistanceSqr())
                return stepped.add(collideBoundingBox(new Vec3(0.0, -stepped.y + motion.y, 0.0), box.move(stepped), entities));
        }
        return result;
    }

    private Vec3 collideBoundingBox(Vec3 motion, AABB box, java.util.List<net.minecraft.world.phys.shapes.VoxelShape> entities) {
        java.util.List<AABB> boxes = new java.util.ArrayList<>();
        for (var shape : entities) boxes.addAll(shape.toAabbs());
        for (var shape : level.getBlockCollisions(this, box.expandTowards(motion))) boxes.addAll(shape.toAabbs());
        double dx = motion.x, dy = motion.y, dz = motion.z;
        // Y first, then the larger of X and Z last, as the game resolves a move.
        if (dy != 0.0) { dy = clamp(Direction.Axis.Y, box, boxes, dy); box = box.move(0.0, dy, 0.0); }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0.0) { dz = clamp(Direction.Axis.Z, box, boxes, dz); box = box.move(0.0, 0.0, dz); }
        if (dx != 0.0) { dx = clamp(Direction.Axis.X, box, boxes, dx); box = box.move(dx, 0.0, 0.0); }
        if (!zFirst && dz != 0.0) dz = clamp(Direction.Axis.Z, box, boxes, dz);
        return new Vec3(dx, dy, dz);
    }

    /** How far box may move along the axis before touching one of the boxes it overlaps on the other two axes. */
    private static double clamp(Direction.Axis axis, AABB box, java.util.List<AABB> boxes, double d) {
        final double eps = 1.0E-7;
        for (AABB b : boxes) {
            if (Math.abs(d) < eps) return 0.0;
            boolean overlaps = switch (axis) {
                case X -> b.maxY > box.minY + eps && b.minY < box.maxY - eps && b.maxZ > box.minZ + eps && b.minZ < box.maxZ - eps;
                case Y -> b.maxX > box.minX + eps && b.minX < box.maxX - eps && b.maxZ > box.minZ + eps && b.minZ < box.maxZ - eps;
                case Z -> b.maxX > box.minX + eps && b.minX < box.maxX - eps && b.maxY > box.minY + eps && b.minY < box.maxY - eps;
            };
            if (!overlaps) continue;
            double lo = axis.choose(box.minX, box.minY, box.minZ), hi = axis.choose(box.maxX, box.maxY, box.maxZ);
            double blo = axis.choose(b.minX, b.minY, b.minZ), bhi = axis.choose(b.maxX, b.maxY, b.maxZ);
            if (d > 0.0 && blo >= hi - eps) d = Math.min(d, blo - hi);
            else if (d < 0.0 && bhi <= lo + eps) d = Math.max(d, bhi - lo);
        }
        return d;
    }

    /** Whether the block at the position has a collision shape. */
    protected boolean isSolid(BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }
    /** Whether the entity still stands on something; clears onGround when the ground went away. */
    protected void checkSupport() {
        if (onGround && level != null && !noPhysics && !isSolid(BlockPos.containing(x, y - 1.0E-3, z))) onGround = false;
    }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Mth.clamp(xRot % 360.0F, -90.0F, 90.0F); }
    /**
     * The game's base Entity reports a head rotation of 0. This stub gives the body yaw, and
     * setYHeadRot stores nothing.
     */
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float rot) {}
    public void setYBodyRot(float rot) {}
    /**
     * The game interpolates these view angles between the old and current rotation by partialTick.
     * Here the current angle is returned whatever partialTick is.
     */
    public float getViewYRot(float partialTick) { return yRot; }
    public float getViewXRot(float partialTick) { return xRot; }
    /**
     * Unlike the game, turning leaves yRotO and xRotO unchanged and tells no vehicle.
     */
    public void turn(double yaw, double pitch) { setYRot(yRot + (float) yaw * 0.15F); setXRot(xRot + (float) pitch * 0.15F); }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }
    public Vec3 getForward() { return Vec3.directionFromRotation(xRot, yRot); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float f = xRot * (float) (Math.PI / 180.0);
        float g = -yRot * (float) (Math.PI / 180.0);
        float h = Mth.cos(g), i = Mth.sin(g), j = Mth.cos(f), k = Mth.sin(f);
        return new Vec3(i * j, -k, h * j);
    }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void resetFallDistance() { fallDistance = 0; }
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) { return false; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    protected double getDefaultGravity() { return 0.0; }
    public final double getGravity() { return noGravity ? 0.0 : getDefaultGravity(); }

    // ---- size ----
    public EntityDimensions getDimensions(Pose pose) { return type == null ? dimensions : type.getDimensions(); }
    public final void refreshDimensions() { dimensions = getDimensions(pose); setPos(x, y, z); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, x), Mth.lerp(partialTick, yo, y) + getEyeHeight(), Mth.lerp(partialTick, zo, z));
    }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    public AABB getBoundingBoxForCulling() { return bb; }
    public float getPickRadius() { return 0.0F; }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }
    public boolean hasPose(Pose pose) { return this.pose == pose; }

    // ---- state flags ----
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith(Entity other) { return false; }
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith(this) && !isPassengerOfSameVehicle(other); }
    public boolean isAttackable() { return true; }
    public boolean is(Entity entity) { return this == entity; }
    /** What the entity looks at within the distance: the first block on its line of sight. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
            fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }
    /** NeoForge: whether the entity is made of part entities, and the parts. */
    public boolean isMultipartEntity() { return false; }
    public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() { return null; }
    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {}
    public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {}
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public boolean isSpectator() { return false; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean hasGlowingTag() { return glowing; }
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isInvulnerable() { return invulnerable || permanentlyInvulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setPermanentlyInvulnerable(boolean value) { this.permanentlyInvulnerable = value; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    /**
     * The game checks the crouching pose here. This stub uses the shift flag, so
     * setPose(Pose.CROUCHING) alone does not make the entity crouch.
     */
    public boolean isCrouching() { return shiftKeyDown; }
    public boolean isSteppingCarefully() { return shiftKeyDown; }
    public boolean isDiscrete() { return shiftKeyDown; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    /**
     * Unlike the game, these never consult the level. Water state is only the wasTouchingWater
     * field: isUnderWater ignores where the eyes are and isInWaterOrRain ignores rain. Lava and
     * being inside a wall always read false.
     */
    public boolean isInWater() { return wasTouchingWater; }
    public boolean isInLava() { return false; }
    public boolean isUnderWater() { return wasTouchingWater; }
    public boolean isInWaterOrRain() { return wasTouchingWater; }
    public boolean isInWall() { return false; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public void igniteForSeconds(float seconds) { igniteForTicks(Mth.floor(seconds * 20.0F)); }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) remainingFireTicks = ticks; }
    public void clearFire() { remainingFireTicks = 0; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public boolean fireImmune() { return type != null && type.fireImmune(); }

    // ---- names ----
    @Override public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type == null ? Component.literal(getClass().getSimpleName()) : type.getDescription(); }
    @Override public Component getDisplayName() { return getName(); }
    @Override public Component getCustomName() { return customName; }
    @Override public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { this.customName = name; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public String getScoreboardName() { return uuid.toString(); }
    public void sendSystemMessage(Component message) {}
    /**
     * This stub has no teams, so no entity is allied; the game compares scoreboard teams.
     */
    public boolean isAlliedTo(Entity other) { return false; }

    // ---- passengers ----
    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }
    public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public boolean isPassengerOfSameVehicle(Entity other) { return vehicle != null && vehicle == other.vehicle; }
    public boolean startRiding(Entity target) { return startRiding(target, false, true); }
    /** As NeoForge's hooks: mounting posts EntityMountEvent, and a cancelled one doesn't mount. */
    public boolean startRiding(Entity target, boolean force, boolean sendEvent) {
        // force skips nothing here, and the game's canRide and canAddPassenger checks are absent.
        // Only a cancelled mount event or the two identity checks stop a mount.
        if (target == this || target == vehicle || !mountEvent(target, true)) return false;
        stopRiding();
        vehicle = target;
        target.passengers.add(this);
        target.positionRider(this, Entity::setPos);
        return true;
    }
    /** Dismounting (also when the vehicle ejects its passengers) posts EntityMountEvent; a cancelled one stays seated. */
    public void stopRiding() {
        if (vehicle != null && mountEvent(vehicle, false)) { vehicle.passengers.remove(this); vehicle = null; }
    }
    private boolean mountEvent(Entity other, boolean mounting) {
        return !net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
            new net.neoforged.neoforge.event.entity.EntityMountEvent(this, other, level, mounting)).isCanceled();
    }
    public void ejectPassengers() { for (Entity e : new ArrayList<>(passengers)) e.stopRiding(); }
    public boolean shouldRiderSit() { return true; }
    public void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }
    /**
     * The game also subtracts the passenger's own vehicle attachment point. Here the rider's
     * position goes straight onto the seat point.
     */
    protected void positionRider(Entity passenger, MoveFunction move) {
        Vec3 at = getPassengerRidingPosition(passenger);
        move.accept(passenger, at.x, at.y, at.z);
    }
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position().add(getPassengerAttachmentPoint(passenger, dimensions, 1.0F));
    }
    /**
     * The game reads the type's passenger attachments. This stub seats every passenger at the top
     * centre of the vehicle, at its full height.
     */
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0, dimensions.height(), 0);
    }

    // ---- life ----
    public void tick() { baseTick(); }
    public void baseTick() {
        xOld = xo = x; yOld = yo = y; zOld = zo = z;
        yRotO = yRot; xRotO = xRot;
        if (remainingFireTicks > 0) {
            // Burning hurts a point a second (each 20th tick of fire left), unless the entity is fire-immune.
            if (level instanceof ServerLevel server && !fireImmune() && remainingFireTicks % 20 == 0 && !isInLava())
                hurtServer(server, damageSources().onFire(), 1.0F);
            remainingFireTicks--;
        }
        if (invulnerableTime > 0) invulnerableTime--;
        tickCount++;
        firstTick = false;
    }
    public void rideTick() { tick(); }
    /** Damages the entity on the server, or only reports on a client. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    /** Damage from the world (a projectile's hit): on the server, hurtServer. */
    public boolean hurt(DamageSource source, float amount) { return hurtOrSimulate(source, amount); }
    /**
     * hurtServer above damages nothing and returns false here, whereas the game declares it
     * abstract. On a client this returns false where the game asks hurtClient.
     */
    public final boolean hurtOrSimulate(DamageSource source, float amount) {
        return level instanceof ServerLevel server ? hurtServer(server, source, amount) : false;
    }
    /**
     * The game also treats fire damage on a fire-immune entity, and fall damage on a fall-immune
     * type, as blocked. This stub checks only removal and invulnerability.
     */
    public boolean isInvulnerableToBase(DamageSource source) {
        return isRemoved() || isInvulnerable() && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY) && !source.isCreativePlayer();
    }
    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }
    public final void discard() { remove(RemovalReason.DISCARDED); }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        ejectPassengers();
        stopRiding();
        if (level != null) level.removeEntity(this);
        onRemovedFromLevel();
    }
    public void onRemovedFromLevel() {}
    public void onAddedToLevel() {}
    public void unsetRemoved() { removalReason = null; }
    public float rotate(Rotation rotation) {
        float y = Mth.wrapDegrees(yRot);
        return switch (rotation) {
            case CLOCKWISE_180 -> y + 180.0F;
            case COUNTERCLOCKWISE_90 -> y + 270.0F;
            case CLOCKWISE_90 -> y + 90.0F;
            default -> y;
        };
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemLike item) { return spawnAtLocation(level, new ItemStack(item), 0.0F); }
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) { return spawnAtLocation(level, stack, 0.0F); }
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
        item.setDefaultPickUpDelay();
        if (capturedDrops != null) capturedDrops.add(item); else level.addFreshEntity(item);
        return item;
    }
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent && level != null) level.playSound(null, x, y, z, sound, getSoundSource(), volume, pitch);
    }
    public void playSound(SoundEvent sound) { playSound(sound, 1.0F, 1.0F); }
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    /**
     * The game posts these events to the level's listeners. In this stub they do nothing.
     */
    public void gameEvent(Object event) {}
    public void gameEvent(Object event, Entity cause) {}
    /**
     * Unlike the game, there is no guard for a NaN box size and no view-distance scaling. For
     * example, a 0.6 by 1.8 box averages 1.0, so it renders when the squared distance is under
     * 4096 (64 blocks).
     */
    public boolean shouldRenderAtSqrDistance(double distance) {
        double d = getBoundingBox().getSize() * 64.0;
        return distance < d * d;
    }
    public InterpolationHandler getInterpolation() { return null; }
    protected InterpolationHandler createInterpolationHandler() { return null; }
    public void onInterpolationStart(InterpolationHandler handler) {}
    /**
     * The game builds a spawn packet from the entity here. This stub returns null.
     */
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity entity) { return null; }
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) { snapTo(x, y, z, yRot, xRot); }
    public boolean mayInteract(ServerLevel level, BlockPos pos) { return true; }
    public boolean canChangeDimensions(Level from, Level to) { return true; }
    /**
     * The game tests against the block's collision shape. This uses the whole block cube, so a
     * partial block such as a slab counts as a full cube.
     */
    public boolean isColliding(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { return getBoundingBox().intersects(new AABB(pos)); }
    /**
     * The game tests the moved box against collisions and liquid. Here every offset is free.
     */
    public boolean isFree(double dx, double dy, double dz) { return true; }
    public boolean skipAttackInteraction(Entity attacker) { return false; }

    // ---- SRG names used by older callers ----
    public final void m_146870_() { discard(); }
    public UUID m_20148_() { return getUUID(); }
    public Vec3 m_20182_() { return position(); }
    public Vec3 m_20184_() { return getDeltaMovement(); }
    public double m_20185_() { return getX(); }
    public double m_20186_() { return getY(); }
    public double m_20189_() { return getZ(); }
    public AABB m_20191_() { return getBoundingBox(); }
    public BlockPos m_20183_() { return blockPosition(); }
    public Level m_9236_() { return level(); }
    public void m_20256_(Vec3 v) { setDeltaMovement(v); }
    public void m_20219_(Vec3 v) { setPos(v); }
    public void m_6034_(double x, double y, double z) { setPos(x, y, z); }
    public void m_6021_(double x, double y, double z) { teleportTo(x, y, z); }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) { snapTo(x, y, z, yRot, xRot); }
    public float m_146908_() { return getYRot(); }
    public float m_146909_() { return getXRot(); }
    public void m_146922_(float v) { setYRot(v); }
    public void m_146926_(float v) { setXRot(v); }
    public int m_19879_() { return getId(); }
    public void m_20049_(String tag) { addTag(tag); }
    public boolean m_20147_() { return isInvulnerable(); }
    public void m_20331_(boolean v) { setPermanentlyInvulnerable(v); }
    public void m_20242_(boolean v) { setNoGravity(v); }
    public boolean m_20068_() { return isNoGravity(); }
    public boolean m_6084_() { return isAlive(); }
    public boolean m_213877_() { return isRemoved(); }
    public boolean m_5833_() { return isSpectator(); }
    public boolean m_6144_() { return isShiftKeyDown(); }
    public boolean m_20159_() { return isPassenger(); }
    public boolean m_20069_() { return isInWater(); }
    public boolean m_20077_() { return isInLava(); }
    public float m_20205_() { return getBbWidth(); }
    public float m_20206_() { return getBbHeight(); }
    public float m_20192_() { return getEyeHeight(); }
    public Vec3 m_146892_() { return getEyePosition(); }
    public Vec3 m_20154_() { return getLookAngle(); }
    public Vec3 m_20252_(float partialTick) { return getViewVector(partialTick); }
    public double m_20280_(Entity other) { return distanceToSqr(other); }
    public double m_20275_(double x, double y, double z) { return distanceToSqr(x, y, z); }
    public float m_20270_(Entity other) { return (float) distanceTo(other); }
    public Entity m_20202_() { return getVehicle(); }
    public void m_8127_() { stopRiding(); }
    public void m_142687_(RemovalReason reason) { remove(reason); }
    public CompoundTag m_19880_() { return getPersistentData(); }
    public RandomSource m_217043_() { return getRandom(); }
    public MinecraftServer m_20194_() { return getServer(); }
    public void m_20260_(boolean down) { setShiftKeyDown(down); }
    public void m_6352_(Component message, UUID sender) { sendSystemMessage(message); }
    public void m_6478_(MoverType type, Vec3 motion) { move(type, motion); }
    public Component m_7755_() { return getName(); }
    public Component m_5446_() { return getDisplayName(); }
    public void m_6593_(Component name) { setCustomName(name); }
    public void m_20340_(boolean v) { setCustomNameVisible(v); }
    public EntityType<?> m_6095_() { return getType(); }
    public boolean m_6087_() { return isPickable(); }
    public boolean m_6094_() { return isPushable(); }
    public void m_8119_() { tick(); }
    public boolean m_6469_(DamageSource source, float amount) { return hurt(source, amount); }
    public void m_5634_(float amount) {}
    public void m_20334_(double x, double y, double z) { setDeltaMovement(x, y, z); }
    public void m_20256_(double x, double y, double z) { setDeltaMovement(x, y, z); }
    public void m_146884_(Vec3 v) { setPos(v); }
    public Vec3 m_20299_(float partialTick) { return getEyePosition(partialTick); }
    public BlockPos m_142538_() { return blockPosition(); }
    public void m_20225_(boolean v) { setSilent(v); }
    public void m_6842_(boolean v) { setInvisible(v); }
    public CompoundTag m_20240_(CompoundTag tag) { net.minecraft.world.level.storage.TagValueOutput out = net.minecraft.world.level.storage.TagValueOutput.createWithoutContext(net.minecraft.util.ProblemReporter.DISCARDING); saveWithoutId(out); return tag.merge(out.buildResult()); }
    public void m_20258_(CompoundTag tag) { load(net.minecraft.world.level.storage.TagValueInput.create(net.minecraft.util.ProblemReporter.DISCARDING, registryAccess(), tag)); }
    public boolean m_5829_() { return canBeCollidedWith(null); }
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return interact(player, hand, position()); }
    public void m_20011_(AABB bb) { setBoundingBox(bb); }
    public Direction m_6350_() { return getDirection(); }
    public net.minecraft.world.level.ChunkPos m_146902_() { return chunkPosition(); }
    public SynchedEntityData m_20088_() { return getEntityData(); }
    public void m_6027_(double x, double y, double z) { setPos(x, y, z); }
    public int m_20094_() { return getRemainingFireTicks(); }
    public void m_20254_(int seconds) { igniteForSeconds(seconds); }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }
    /** addAdditionalSaveData, into a tag */
    public void m_7380_(CompoundTag tag) { net.minecraft.world.level.storage.TagValueOutput out = net.minecraft.world.level.storage.TagValueOutput.createWithoutContext(net.minecraft.util.ProblemReporter.DISCARDING); addAdditionalSaveData(out); tag.merge(out.buildResult()); }
    /** readAdditionalSaveData, from a tag */
    public void m_7378_(CompoundTag tag) { readAdditionalSaveData(net.minecraft.world.level.storage.TagValueInput.create(net.minecraft.util.ProblemReporter.DISCARDING, registryAccess(), tag)); }
    public DamageSources m_269291_() { return damageSources(); }
    public boolean m_6783_(double distance) { return shouldRenderAtSqrDistance(distance); }
    public EntityDimensions m_6972_(Pose pose) { return getDimensions(pose); }
    public void m_6074_() { if (level() instanceof ServerLevel server) kill(server); }
    public void m_6853_(boolean onGround) { setOnGround(onGround); }
    public void m_7334_(Entity other) { push(other); }
    /** A player uses a hand on this entity, at this point of it. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, Vec3 location) { return net.minecraft.world.InteractionResult.PASS; }
}
