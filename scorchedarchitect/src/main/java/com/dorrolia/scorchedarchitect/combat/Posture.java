/*
 * Tracks the boss's posture meter: hit adds a PostureMath gain, tick decays it by the time since
 * the last hit and mirrors the fraction onto the boss, and a full meter starts a stagger. max
 * depends on the encounter rules and on staggers, which recovered increments. Rage also reads max
 * as its own scale. The whole meter is ignored while the stagger config is off or the phase is not
 * an active combat stage.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.EncounterRules;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.PostureMath;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;

/** Posture builds from accepted hits, decays over time, and staggers the boss when full. */
public final class Posture {
    private double posture;
    /**
     * Long.MIN_VALUE means no hit since the last clear, and tick then passes Double.MAX_VALUE as
     * the elapsed time.
     */
    private long lastHit = Long.MIN_VALUE;
    /**
     * Only reset zeroes this count; clear keeps it, so max keeps its stagger-based value across
     * staggers.
     */
    private int staggers;

    public int staggers() { return staggers; }

    public double fraction(ScorchedArchitectEntity boss) {
        return PostureMath.fraction(posture, max(boss));
    }

    double max(ScorchedArchitectEntity boss) {
        EncounterRules rules = boss.encounter().rules();
        return PostureMath.max(rules.limbHealth(), rules.damageCap(), staggers);
    }

    private static boolean active(ScorchedArchitectEntity boss) {
        Phase phase = boss.encounter().phase();
        return ArchitectConfig.STAGGER.get() && phase.combat() && PostureMath.active(phase.stage());
    }

    public void clear() { posture = 0; lastHit = Long.MIN_VALUE; }

    public void reset() { clear(); staggers = 0; }

    public void hit(ScorchedArchitectEntity boss, double accepted, boolean melee, boolean opening) {
        hit(boss, accepted, melee, opening, false);
    }

    public void hit(ScorchedArchitectEntity boss, double accepted, boolean melee,
                    boolean opening, boolean swordHand) {
        // Hits are ignored while the boss is staggered.
        if (!active(boss) || boss.staggered()) return;
        // Posture is capped at 105% of max, so a max of 100 stops at 105.
        posture = Math.min(max(boss) * 1.05,
                posture + PostureMath.gain(accepted, melee, opening, swordHand));
        lastHit = boss.level().getGameTime();
    }

    public void fill(ScorchedArchitectEntity boss) { posture = max(boss); lastHit = boss.level().getGameTime(); }

    public void tick(ScorchedArchitectEntity boss, EncounterCombat combat, long now) {
        if (!active(boss)) {
            if (posture > 0) clear();
            if (boss.postureFraction() != 0) boss.setPostureFraction(0);
            return;
        }
        double max = max(boss);
        posture = PostureMath.decay(posture, max, lastHit == Long.MIN_VALUE ? Double.MAX_VALUE : now - lastHit);
        float fraction = (float) PostureMath.fraction(posture, max);
        // The boss is only updated when the fraction moves by more than 0.004, or when it falls to
        // exactly zero.
        if (Math.abs(fraction - boss.postureFraction()) > 0.004 || fraction == 0 && boss.postureFraction() != 0)
            boss.setPostureFraction(fraction);
        // A full meter waits while the boss retaliates or regeneratingHand is non-negative, then
        // fires on the first eligible tick. The attack is cancelled and rage cleared before the
        // stagger begins.
        if (posture >= max && !boss.retaliating() && boss.regeneratingHand() < 0) {
            combat.cancelAttack(0);
            combat.rage().staggerBegan(boss);
            boss.beginStagger();
            FeelCues.staggerBreak(boss);
            ArchitectNetwork.tracking(boss, SnapshotPacket.of(boss));
        }
    }

    public void recovered() { staggers++; clear(); }
}
