/*
 * Captures the visible state of one Architect encounter at a server tick and moves it over the
 * network. of() reads the entity, its EncounterState and its EncounterCombat into one immutable
 * record. encode writes every field in a fixed order, and decode must read them back in exactly
 * that order. sane() range-checks a decoded snapshot. The static vec helpers define the
 * three-double vector format that RecallPacket and RitualPosePacket also use.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.combat.EncounterCombat;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.EncounterState;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Complete visual state of the Architect encounter. {@code limbs}/{@code marks} are defensively
 * copied.
 */
public record SnapshotPacket(
        int entityId, UUID entityUuid, UUID barUuid, Identifier dimension, long serverTick,
        Vec3 anchor, double radius,
        double health, double maxHealth, double limbMax, double[] limbs,
        Phase phase, int phaseTick,
        Attack attack, long attackStart, Attack.Timing timing,
        Vec3 aim, double angle, int players,
        int mask, Vec3 grabA, Vec3 grabB,
        boolean retaliating, List<Vec3> marks, Vec3 arenaCenter, long patternSeed,
        boolean engaged, UUID targetUuid, boolean snareLatched, float bodyYaw,
        boolean finaleCamera, long phaseStartTick) {

    /**
     * Copies limbs and marks so that later changes to the caller's array or list do not alter the
     * record; List.copyOf also rejects null marks.
     */
    public SnapshotPacket { limbs = limbs.clone(); marks = List.copyOf(marks); }

    /** Defensive copy. */
    public double[] limbs() { return limbs.clone(); }

    public static SnapshotPacket of(ScorchedArchitectEntity e) {
        EncounterState s = e.encounter();
        EncounterCombat c = e.combat();
        // serverTick is the level's game time at capture. finaleCamera comes from the
        // PARTY_CINEMATICS config value, not from the entity, and players is only the number of
        // active players.
        return new SnapshotPacket(
                e.getId(), e.getUUID(), e.bossEvent().getId(), e.level().dimension().identifier(),
                e.level().getGameTime(),
                e.position(), e.arenaRadius(),
                s.health(), s.maxHealth(), s.rules().limbHealth(), s.limbs(),
                s.phase(), s.phaseTicks(),
                e.attack(), e.attackStart(), c.timing(),
                c.aim(), c.angle(), c.activePlayers().size(),
                s.brokenMask(), e.captureWorld(0), e.captureWorld(1),
                e.retaliating(), c.marks(), e.arenaAnchor(), c.patternSeed(),
                c.engaged(), c.targetUuid(), c.snareLatched(), e.getYRot(),
                ArchitectConfig.PARTY_CINEMATICS.get(), e.phaseStart());
    }

    public static void encode(SnapshotPacket p, FriendlyByteBuf b) {
        b.writeVarInt(p.entityId); b.writeUUID(p.entityUuid); b.writeUUID(p.barUuid); b.writeIdentifier(p.dimension);
        b.writeLong(p.serverTick); vec(b, p.anchor); b.writeDouble(p.radius);
        b.writeDouble(p.health); b.writeDouble(p.maxHealth);
        b.writeDouble(p.limbMax);
        // Exactly four limb values are sent: a shorter limbs array throws here, and entries past
        // the fourth are dropped.
        for (int i = 0; i < 4; i++) b.writeDouble(p.limbs[i]);
        // Phase and attack travel as ordinal bytes, so both sides must share the same enum order.
        b.writeByte(p.phase.ordinal()); b.writeVarInt(p.phaseTick);
        b.writeByte(p.attack.ordinal()); b.writeLong(p.attackStart);
        b.writeVarInt(p.timing.windup()); b.writeVarInt(p.timing.active()); b.writeVarInt(p.timing.recovery());
        vec(b, p.aim); b.writeDouble(p.angle); b.writeVarInt(p.players); b.writeByte(p.mask);
        vec(b, p.grabA); vec(b, p.grabB); b.writeBoolean(p.retaliating);
        // Decode refuses more than 18 marks, so a snapshot with more cannot complete the round
        // trip.
        b.writeVarInt(p.marks.size()); for (Vec3 mark : p.marks) vec(b, mark);
        vec(b, p.arenaCenter); b.writeLong(p.patternSeed);
        b.writeBoolean(p.engaged); b.writeUUID(p.targetUuid); b.writeBoolean(p.snareLatched);
        b.writeFloat(p.bodyYaw); b.writeBoolean(p.finaleCamera); b.writeLong(p.phaseStartTick);
    }

    public static SnapshotPacket decode(FriendlyByteBuf b) {
        int entityId = b.readVarInt(); UUID uuid = b.readUUID(); UUID bar = b.readUUID(); Identifier dim = b.readIdentifier();
        long tick = b.readLong(); Vec3 anchor = vec(b); double radius = b.readDouble();
        double health = b.readDouble(); double max = b.readDouble();
        double limbMax = b.readDouble();
        double[] limbs = new double[4]; for (int i = 0; i < limbs.length; i++) limbs[i] = b.readDouble();
        Phase phase = Phase.safe(b.readUnsignedByte()); int phaseTick = b.readVarInt();
        Attack attack = Attack.safe(b.readUnsignedByte()); long attackStart = b.readLong();
        Attack.Timing timing = new Attack.Timing(b.readVarInt(), b.readVarInt(), b.readVarInt());
        Vec3 aim = vec(b);
        double angle = b.readDouble(); int players = b.readVarInt(); int mask = b.readUnsignedByte();
        Vec3 grabA = vec(b), grabB = vec(b); boolean retaliating = b.readBoolean();
        // The count is checked before the ArrayList is sized from it, so a negative or huge value
        // never drives the allocation.
        int markCount = b.readVarInt(); if (markCount < 0 || markCount > 18) throw new IllegalArgumentException("Invalid Architect mark count");
        ArrayList<Vec3> marks = new ArrayList<>(markCount);
        for (int i = 0; i < markCount; i++) marks.add(vec(b));
        // The last eight fields are read inside the argument list. Java evaluates arguments left
        // to right, so arenaCenter, patternSeed, engaged, targetUuid, snareLatched, bodyYaw,
        // finaleCamera and phaseStartTick come off the buffer in encode's order.
        return new SnapshotPacket(entityId, uuid, bar, dim, tick, anchor, radius, health, max, limbMax, limbs,
                phase, phaseTick, attack, attackStart, timing, aim, angle, players, mask,
                grabA, grabB, retaliating, marks, vec(b), b.readLong(), b.readBoolean(), b.readUUID(),
                b.readBoolean(), b.readFloat(), b.readBoolean(), b.readLong());
    }

    /** Rejects received payloads with non-finite or out-of-range values. */
    public boolean sane() {
        // The bounds include phaseStartTick from 0 to serverTick, mask within four bits (0 to 15),
        // health from 0 to maxHealth, and radius from 1 to 128. For example, health 120 against a
        // maxHealth of 100 is rejected, as is a radius of 0.5.
        if (!(phaseStartTick >= 0 && phaseStartTick <= serverTick && Float.isFinite(bodyYaw) && finite(arenaCenter)
                && marks.size() <= 18 && marks.stream().allMatch(SnapshotPacket::finite)
                && limbs.length == 4
                && mask >= 0 && mask <= 0b1111 && phaseTick >= 0 && phaseTick <= 1_000_000
                && finite(grabA) && finite(grabB) && finite(anchor) && finite(aim) && Double.isFinite(angle)
                && Double.isFinite(health) && Double.isFinite(maxHealth) && Double.isFinite(limbMax)
                && Double.isFinite(radius) && maxHealth > 0 && health >= 0 && health <= maxHealth
                && limbMax > 0 && radius >= 1 && radius <= 128 && timing.windup() >= 0 && timing.active() >= 0
                && timing.recovery() >= 0 && timing.windup() <= 600 && timing.active() <= 2400 && timing.recovery() <= 600
                && players >= 0 && players <= 1024 && timing.total() >= 0 && timing.total() <= 3600)) return false;
        // Each limb must be finite and between 0 and limbMax inclusive: with limbMax 50, a limb at
        // 50 passes and one at 50.1 fails.
        for (double value : limbs) if (!Double.isFinite(value) || value < 0 || value > limbMax) return false;
        return true;
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * Writes x, y and z as three doubles, 24 bytes in all, with no prefix; the reading overload
     * below must keep the same order.
     */
    static void vec(FriendlyByteBuf b, Vec3 v) { b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z); }
    static Vec3 vec(FriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }
}
