/*
 * Moves and turns the boss each tick during combat. advance either turns the boss toward its aim
 * early in an attack's windup or steps toward one combat actor, picked by the sequence counter.
 * retaliationBurst walks the boss to points on a 24-block ring around the arena anchor. Both
 * movement paths go through moveToward: it gets the next point from ArenaMotion, checks
 * straight-line sub-steps toward it, then turns the boss. nextFlank advances sequence, which
 * changes both the chased actor and the ring angle.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.core.ArenaMotion;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.CombatMath;
import com.dorrolia.scorchedarchitect.core.GroundRendMotion;
import com.dorrolia.scorchedarchitect.core.LocomotionProfile;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.PartShape;
import com.dorrolia.scorchedarchitect.core.ReferenceAttackMotion;
import com.dorrolia.scorchedarchitect.core.SwordAction;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Moves and turns the boss inside its arena during combat. */
public final class EncounterLocomotion {
    private final ScorchedArchitectEntity boss;
    /**
     * Selects the chased actor by floorMod, so the index stays in range even after the counter
     * wraps negative. It is also passed as the flank to ArenaMotion and offsets the retaliation
     * angle.
     */
    private int sequence;

    /** Captures the boss whose position changes. */
    public EncounterLocomotion(ScorchedArchitectEntity boss) { this.boss = boss; }

    /** Chases the current target between attacks, or turns toward the aim early in an attack's windup. */
    public void advance() {
        if (boss.coreIsOpen() || !boss.encounter().phase().combat() || boss.retaliating()
                || boss.staggered() || boss.combat().actors().isEmpty()) return;
        if (GroundRendMotion.attack(boss.attack()) || ReferenceAttackMotion.owns(boss.attack())) return;
        // Attacks with 38 or more ticks of recovery hold the boss still once their active window
        // ends.
        if (boss.attack() != Attack.NONE && boss.attackTiming().recovery() >= 38
                && boss.attackAge(0) >= boss.windup() + boss.attackTiming().active()) return;
        boolean recovery = CombatMath.exposed(boss.attack(), boss.attackAge(0), boss.attackTiming());
        boolean mobileVolley = (boss.attack() == Attack.ASHEN_VOLLEY || boss.attack() == Attack.HELLFIRE_SALVO
                || boss.attack() == Attack.STARFALL) && boss.attackAge(0) >= boss.windup();
        if (boss.attack() != Attack.NONE && !recovery && !mobileVolley) {
            // Turning stops 8 ticks before the end of windup. For example, a 20-tick windup turns
            // during ages 0 to 11, and a windup of 8 or less never turns.
            if (!boss.attack().cinematic() && !SwordAction.main(boss.attack()) && boss.attackAge(0) < Math.max(0, boss.windup() - 8)) turnToward(boss.combat().aim(), false);
            return;
        }
        // For example, sequence 5 with 3 actors targets index 2.
        LivingEntity target = boss.combat().actors().get(Math.floorMod(sequence, boss.combat().actors().size()));
        moveToward(target.position(), sequence, false);
    }

    /** Moves around the arena rim while the retaliation burst is running. */
    public void retaliationBurst(long age) {
        if (!LocomotionProfile.retaliationBurst(age)) return;
        Vec3 center = boss.arenaAnchor();
        // The first 48 ticks aim at one side of the ring and later ticks aim at the opposite side.
        // Each flank shifts the angle by 0.35 radians.
        double angle = (age < 48 ? 0 : Math.PI) + sequence * 0.35D;
        moveToward(center.add(Math.cos(angle) * 24, 0, Math.sin(angle) * 24), age < 48 ? 2 : 3, true);
    }

    /** Steps toward the next arena point, stopping before unloaded, blocked or unsupported positions. */
    private void moveToward(Vec3 target, int flank, boolean retaliation) {
        Vec3 old = boss.position();
        Vec3 center = boss.arenaAnchor();
        CinematicMath.Point next = ArenaMotion.next(point(old), point(center), point(target), flank,
                LocomotionProfile.speed(boss.encounter().phase(), retaliation));
        Vec3 goal = new Vec3(next.x(), next.y(), next.z());
        Vec3 delta = goal.subtract(old);
        ServerLevel level = (ServerLevel) boss.level();
        // The move is split into sub-steps, and each sub-position is checked. The loop breaks at
        // the first failing one, so the boss stays at the last valid point and never passes
        // through an obstacle.
        int steps = LocomotionProfile.sweepSteps(delta.length());
        for (int i = 1; i <= steps; i++) {
            Vec3 at = old.add(delta.scale((double) i / steps));
            double half = PartShape.width(Part.CORE) * 0.5D;
            AABB box = new AABB(at.x - half, at.y, at.z - half,
                    at.x + half, at.y + PartShape.height(Part.CORE), at.z + half);
            // The block under the feet must have a sturdy top face, so the boss cannot walk off
            // ledges or over gaps.
            BlockPos floor = BlockPos.containing(at.add(0, -1, 0));
            if (!SafePositions.loaded(level, box) || !level.getWorldBorder().isWithinBounds(box)
                    || FractureCleansing.blocksBody(boss, box)
                    || level.getBlockCollisions(boss, box).iterator().hasNext()
                    || !level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) break;
            boss.setPos(at.x, at.y, at.z);
        }
        // The turn happens even when no step succeeded.
        turnToward(target, retaliation);
    }

    /** Turns body and head toward the target within the phase's turn limit. */
    private void turnToward(Vec3 target, boolean retaliation) {
        // atan2 measures the angle from +X; subtracting 90 converts it to the yaw convention,
        // where 0 faces +Z.
        float angle = (float) (Math.toDegrees(Math.atan2(target.z - boss.getZ(), target.x - boss.getX())) - 90.0D);
        float limit = LocomotionProfile.turn(boss.encounter().phase(), retaliation);
        if (boss.enraged() && !retaliation) limit *= 1.5F;
        // wrapDegrees gives the shortest signed difference, which is then clamped. For example,
        // with a limit of 10 and a difference of 170, the boss turns 10 degrees.
        float yaw = boss.getYRot() + Mth.clamp(Mth.wrapDegrees(angle - boss.getYRot()), -limit, limit);
        boss.setYRot(yaw); boss.setYBodyRot(yaw); boss.setYHeadRot(yaw);
    }

    /** Advances to the next flank and chase target. */
    public void nextFlank() { sequence++; }

    private static CinematicMath.Point point(Vec3 p) { return new CinematicMath.Point(p.x, p.y, p.z); }
}
