/*
 * Keeps the boss's rage meter in 0..1 and advances it once per tick from EncounterCombat. Each
 * tick adds a base gain while actors are present, plus a passive gain that grows with consecutive
 * ticks in which no actor is engaged. A full meter starts a 240-tick enrage, followed by a 60-tick
 * grace during which nothing builds. Hits and staggers adjust the meter through the other methods,
 * using posture max as the scale.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.RageMath;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Rage fills over time and faster while players stay out of reach, drains on melee hits,
 * and enrages the boss when full. */
public final class Rage {
    private double rage;
    /**
     * Counts consecutive ticks in which passivity counted; any other tick resets it.
     */
    private int passiveTicks;
    /** Rage does not build before this game time, e.g. right after an enrage ends. */
    private long graceUntil = Long.MIN_VALUE;

    public double fraction() { return RageMath.clamp(rage); }

    public void clear() { rage = 0; passiveTicks = 0; }

    public void reset() { clear(); graceUntil = Long.MIN_VALUE; }

    private static boolean on(ScorchedArchitectEntity boss) {
        Phase phase = boss.encounter().phase();
        return ArchitectConfig.RAGE.get() && phase.combat() && RageMath.active(phase.stage());
    }

    /**
     * Because rage uses the posture maximum as its scale, its drain and gain track limb health,
     * the damage cap and the stagger count.
     */
    private static double scale(ScorchedArchitectEntity boss) { return boss.combat().posture().max(boss); }

    public void hit(ScorchedArchitectEntity boss, double accepted, boolean melee, boolean opening) {
        if (!on(boss) || boss.enraged() || boss.staggered()) return;
        // Melee hits drain rage. Ranged hits add rage only when the boss's current attack counts
        // toward passivity.
        if (melee) rage = Math.max(0, rage - RageMath.meleeDrain(accepted, scale(boss), opening));
        else if (RageMath.passivityCounts(boss.attack())) rage = Math.min(1, rage + RageMath.rangedGain(accepted, scale(boss)));
    }

    /**
     * Posture.tick calls this when a stagger starts; it wipes rage and ends any enrage.
     */
    public void staggerBegan(ScorchedArchitectEntity boss) {
        clear();
        if (boss.enraged()) boss.endEnrage();
    }

    public void staggerEnded(ScorchedArchitectEntity boss) {
        // Coming out of a stagger adds half a meter, so 0.7 becomes 1.0.
        if (on(boss)) rage = Math.min(1, rage + 0.5);
    }

    public void fill(ScorchedArchitectEntity boss) { rage = 1; passiveTicks = 40; graceUntil = Long.MIN_VALUE; }

    public void tick(ScorchedArchitectEntity boss, EncounterCombat combat, long now) {
        // When inactive, rage is cleared, any enrage ends and the mirrored fraction goes to zero.
        if (!on(boss)) {
            if (rage > 0 || passiveTicks > 0) clear();
            if (boss.enraged()) boss.endEnrage();
            mirror(boss, 0f);
            return;
        }
        if (boss.enraged()) {
            long age = now - boss.enrageStart();
            // While enraged, the boss shows the remaining enrage time instead of rage. After 240
            // ticks the enrage ends, rage is cleared and building is paused for 60 ticks.
            if (age >= 240L) {
                boss.endEnrage();
                clear();
                graceUntil = now + 60;
                ArchitectNetwork.tracking(boss, SnapshotPacket.of(boss));
                mirror(boss, 0f);
            } else mirror(boss, (float) RageMath.remaining(age));
            return;
        }
        List<LivingEntity> actors = combat.actors();
        // Passivity counts only with actors present, after the grace period, during an attack that
        // counts, and with no actor engaged.
        boolean counts = !actors.isEmpty() && now >= graceUntil
                && RageMath.passivityCounts(boss.attack()) && !engaged(boss, actors);
        if (!counts) passiveTicks = 0; else passiveTicks++;
        if (!actors.isEmpty() && now >= graceUntil)
            rage = Math.min(1, rage + RageMath.baseGain() + (counts
                    ? RageMath.passiveGain(passiveTicks) : 0));
        mirror(boss, (float) fraction());
        // This uses the same retaliation and hand-regeneration gate as the posture stagger.
        if (rage >= 1 && !boss.retaliating() && boss.regeneratingHand() < 0) {
            boss.beginEnrage();
            FeelCues.rageRoar(boss);
            passiveTicks = 0;
            ArchitectNetwork.tracking(boss, SnapshotPacket.of(boss));
        }
    }

    private static void mirror(ScorchedArchitectEntity boss, float fraction) {
        // Updates are skipped below a 0.004 change, except when the fraction drops to zero.
        if (Math.abs(fraction - boss.rageFraction()) > 0.004
                || fraction == 0 && boss.rageFraction() != 0)
            boss.setRageFraction(fraction);
    }

    /** True when an actor stands within reach of the boss or of one of its intact hands. */
    static boolean engaged(ScorchedArchitectEntity boss, List<LivingEntity> actors) {
        // Hand positions are computed lazily and shared across actors. Index h maps to
        // Part.values()[h + 1], and broken parts are skipped.
        Vec3[] hands = new Vec3[4];
        for (LivingEntity actor : actors) {
            // Reach is horizontal only: 9 blocks from the boss, or 6.5 from an intact hand.
            if (RageMath.inReach(actor.getX() - boss.getX(), actor.getZ() - boss.getZ(), 9))
                return true;
            for (int h = 0; h < 4; h++) {
                if (boss.isPartBroken(Part.values()[h + 1])) continue;
                if (hands[h] == null) hands[h] = boss.handMuzzle(h, 0);
                if (RageMath.inReach(actor.getX() - hands[h].x, actor.getZ() - hands[h].z, 6.5))
                    return true;
            }
        }
        return false;
    }
}
