/*
 * A fixed, undamageable entity that carries one boss's encounter state to clients in a single
 * synced CompoundTag. On the server, sync moves it to the boss's arena anchor and builds a full
 * snapshot from the boss: phase, arena, artillery, ground hands, melee openings, the current
 * attack, parallel lanes and active hands. Clients read that snapshot through state, phaseAge and
 * serverTime. On clients, onSyncedDataUpdated records when each snapshot arrived, so the time
 * readers can run up to six ticks ahead of it. Every 20 ticks the server discards the entity once
 * its owner is no longer a live boss.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.dorrolia.scorchedarchitect.combat.FireStormTrial;
import com.dorrolia.scorchedarchitect.combat.FractureCleansing;
import com.dorrolia.scorchedarchitect.combat.ParallelAssault;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.SunderingRules;
import com.dorrolia.scorchedarchitect.core.SwordAction;
import com.dorrolia.scorchedarchitect.core.WeaponDiscipline;
import com.dorrolia.scorchedarchitect.port.PortEntityData;
import com.dorrolia.scorchedarchitect.port.TagSnapshot;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class EncounterFieldEntity extends Entity {
    /**
     * Holds the whole snapshot under one synced key; sync replaces it with a newly built tag
     * rather than editing individual fields.
     */
    private static final EntityDataAccessor<CompoundTag> STATE = SynchedEntityData.defineId(
            EncounterFieldEntity.class,
            PortEntityData.COMPOUND.get());
    /**
     * UUID of the boss, set by sync and never saved, so it is null until the first sync and again
     * after a reload; belongs and the liveness check in tick both rely on it.
     */
    private UUID owner;
    /**
     * The attack start whose origin is currently latched; Long.MIN_VALUE means nothing is latched,
     * so the next attack always latches a fresh origin.
     */
    private long mainStart = Long.MIN_VALUE;
    /**
     * Combat origin captured when a new attack start is first seen, so the Origin sent for one
     * attack stays fixed even if combat().origin() changes later in that attack.
     */
    private Vec3 lockedOrigin = Vec3.ZERO;
    /**
     * Client tickCount at the moment the last STATE snapshot arrived.
     */
    private int receivedAt;

    public EncounterFieldEntity(EntityType<? extends EncounterFieldEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STATE, new CompoundTag());
    }

    public CompoundTag state() {
        return entityData.get(STATE);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> data) {
        super.onSyncedDataUpdated(data);
        // Only a STATE change resets the clock; updates to the base entity's own synced keys leave
        // it alone.
        if (STATE.equals(data)) receivedAt = tickCount;
    }
    /**
     * Ticks since the last snapshot plus the partial tick, clamped to 0..6; with an update at tick
     * 100, tick 103 at partial 0.5 gives 3.5, while tick 110 gives 6, so extrapolation stops if
     * snapshots stall.
     */
    private double elapsed(float partial) {
        return Math.max(0, Math.min(6.0f, tickCount - receivedAt + partial));
    }
    /**
     * Server phase age at send time plus the local elapsed time, e.g. PhaseAge 40 and elapsed 3.5
     * give 43.5; a missing key counts as 0.
     */
    public double phaseAge(float partial) {
        return state().getIntOr("PhaseAge", 0) + elapsed(partial);
    }

    /**
     * Server game time at send time, extended the same way by elapsed.
     */
    public double serverTime(float partial) {
        return state().getLongOr("ServerTick", 0L) + elapsed(partial);
    }


    /**
     * Returns false until sync has set an owner, because equals against a null field is false.
     */
    public boolean belongs(UUID uuid) {
        return uuid.equals(owner);
    }

    /**
     * Rebuilds the entire snapshot from the boss on every call, then writes STATE only when the
     * content differs, so an unchanged encounter sends nothing new.
     */
    public void sync(ScorchedArchitectEntity boss) { owner = boss.getUUID();
        setPos(boss.arenaAnchor());
        CompoundTag tag = new CompoundTag();
        tag.store("Owner", UUIDUtil.CODEC, owner);
        tag.putInt("Stage", boss.encounter().phase().stage());
        tag.putString("Phase", boss.encounter().phase().name());
        tag.putLong("PhaseStart", boss.phaseStart());
        tag.putDouble("Radius", boss.arenaRadius());
        tag.putBoolean("Blue", SunderingRules.blue(boss.encounter().phase()));
        tag.putInt("PhaseAge", boss.encounter().phaseTicks());
        tag.putLong("ServerTick", boss.level().getGameTime());
        ParallelAssault.vector(tag, "Arena", boss.arenaAnchor());
        ParallelAssault.vector(tag, "Body", boss.position());
        tag.put("MazeChecks", FireStormTrial.snapshot(boss));
        ListTag artillery = boss.artilleryWarnings();
        // Muzzle flashes appear only for main sword actions, within windup + 8 ticks of attack age
        // and while stringLink is 0. There is one flash for each of hands 0 and 1 whose part
        // (Part.values()[1] and [2]) is unbroken. From and To are the same point, which marks a
        // muzzle rather than a trajectory.
        if (SwordAction.main(boss.attack())
                && boss.attackAge(0) < boss.windup() + 8
                && boss.combat().stringLink() == 0)
            for (int hand = 0; hand < 2; hand++)
                if (!boss.isPartBroken(Part.values()[hand + 1])) {
                    CompoundTag shot = new CompoundTag();
                    Vec3 from = boss.handMuzzle(hand, 0);
                    ParallelAssault.vector(shot, "From", from);
                    ParallelAssault.vector(shot, "To", from);
                    shot.putBoolean("Muzzle", true);
                    artillery.add(shot);
                }
        tag.put("Artillery", artillery);
        tag.put("GroundHands", boss.groundHands().snapshot());
        tag.put("Tithe", boss.combat().tithe().snapshot());
        tag.put("Cleansing", FractureCleansing.snapshot(boss));
        ListTag openings = new ListTag();
        // Openings are listed only in combat phases, outside rehearsal and retaliation. Each
        // unbroken limb is included if meleeOpening reports it ready or if its limb health calls
        // for melee; the Ready and Joint flags record which of the two applied.
        if (boss.encounter().phase().combat()
                && !boss.rehearsalProfile()
                && !boss.retaliating())
            for (ScorchedArchitectPart part : boss.getParts()) {
                if (!part.part().isLimb() || boss.isPartBroken(part.part()))
                    continue;
                boolean ready = boss.meleeOpening(part.part(), 0);
                boolean joint = WeaponDiscipline.needsMelee(
                        boss.encounter().limbHealth(part.part().limbIndex),
                        boss.encounter().rules().limbHealth());
                if (ready || joint) {
                    CompoundTag opening = new CompoundTag();
                    opening.putInt("Part", part.part().ordinal());
                    opening.putBoolean("Ready", ready);
                    opening.putBoolean("Joint", joint);
                    openings.add(opening);
                }
            }
        tag.putInt("BodyId", boss.getId());
        tag.put("MeleeOpenings", openings);
        // The Primary block is written only while an attack runs in a combat phase without
        // retaliation; any other state clears the latch, so even an attack whose start equals the
        // previous one latches its origin anew.
        if (boss.attack() != Attack.NONE
                && boss.encounter().phase().combat()
                && !boss.retaliating()) {
            // A changed attack start means a new attack, so the origin is captured once here and
            // reused for the rest of it.
            if (mainStart != boss.attackStart()) {
                mainStart = boss.attackStart();
                lockedOrigin = boss.combat().origin();
            }
            CompoundTag primary = new CompoundTag();
            primary.putString("Attack", boss.attack().name());
            primary.putLong("Start", boss.attackStart());
            primary.putInt("RangedPart", boss.combat().rangedPart().ordinal());
            primary.putInt("BodyId", boss.getId());
            primary.putInt("CrushSide", boss.crushSide());
            primary.putInt("Windup", boss.windup());
            primary.putInt("Active", boss.attackTiming().active());
            primary.putDouble("Angle", boss.combat().angle());
            primary.putLong("Seed", boss.combat().patternSeed());
            ParallelAssault.vector(primary, "Origin", lockedOrigin);
            ParallelAssault.vector(primary, "Aim", boss.combat().aim());
            ParallelAssault.vector(primary, "GrabA", boss.captureWorld(0));
            ParallelAssault.vector(primary, "GrabB", boss.captureWorld(1));
            ListTag marks = new ListTag();
            for (Vec3 at : boss.combat().marks()) {
                CompoundTag mark = new CompoundTag();
                ParallelAssault.vector(mark, "At", at);
                marks.add(mark);
            }
            primary.put("Marks", marks);
            tag.put("Primary", primary);
        } else
            mainStart = Long.MIN_VALUE;
        // The Parallel key is left out entirely when there are no lanes, whereas Hands and
        // MeleeOpenings are always written, even when empty.
        if (boss.encounter().phase().combat() && !boss.retaliating()) {
            ListTag lanes = boss.parallel().snapshot();
            if (!lanes.isEmpty()) tag.put("Parallel", lanes);
        }
        ListTag hands = new ListTag();
        // Hands 0 to 3; a negative handAge marks an idle hand, which is skipped, and At stamps the
        // current game time so clients can age the entry.
        for (int index = 0; index < 4; index++)
            if (boss.handAge(index, 0) >= 0) {
                CompoundTag handTag = new CompoundTag();
                handTag.putInt("Hand", index);
                handTag.putInt("Mode", boss.handMode(index));
                handTag.putDouble("Age", boss.handAge(index, 0));
                handTag.putLong("At", boss.level().getGameTime());
                ParallelAssault.vector(handTag, "Aim", boss.handAim(index));
                hands.add(handTag);
            }
        tag.put("Hands", hands);
        // CompoundTag equality compares content, so rebuilding an identical snapshot every call
        // does not mark STATE dirty.
        if (!tag.equals(entityData.get(STATE))) {
            entityData.set(STATE, tag);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The owner lookup runs on the server only, once every 20 ticks; a null owner also fails
        // the boss check, so a field that was never synced is removed at its next check.
        if (level() instanceof ServerLevel server && tickCount % 20 == 0) {
            Entity ownerEntity = owner == null ? null : server.getEntity(owner);
            if (!(ownerEntity instanceof ScorchedArchitectEntity boss) || boss.isRemoved())
                discard();
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // Renders within 384 blocks, compared as squared distances.
        return d < 384.0 * 384.0;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box is widened by 192 horizontally and 128 vertically, so the renderer keeps
        // the field while any part of that area is in view.
        return getBoundingBox().inflate(192.0, 128, 192.0);
    }

    public boolean isPickable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput value) {
        readAdditionalSaveData(TagSnapshot.read(value));
    }

    /**
     * Left empty, so neither the owner nor the latched attack survives a save.
     */
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput value) {
        CompoundTag tag = new CompoundTag();
        addAdditionalSaveData(tag);
        TagSnapshot.write(value, tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) {
        return super.getAddEntityPacket(serverEntity);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Rejects all damage.
        return false;
    }
}
