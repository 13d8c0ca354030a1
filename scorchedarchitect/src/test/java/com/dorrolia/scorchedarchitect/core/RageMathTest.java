/*
 * Checks RageMath's rage flow: melee drain against ranged gain, the delayed and capped passive
 * gain, and the enrage countdown with the attacks it leaves alone.
 */
package com.dorrolia.scorchedarchitect.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RageMathTest {
    @Test
    void meleeDrainsMoreThanRangedChipAddsAndBadDamageDoesNothing() {
        double opening = RageMath.meleeDrain(50, 100, true);
        double guarded = RageMath.meleeDrain(50, 100, false);
        // With the same arguments 50 and 100, an opening melee hit drains more than a guarded one,
        // which in turn exceeds the ranged gain, and that gain is positive.
        assertTrue(opening > guarded && guarded > RageMath.rangedGain(50, 100) && RageMath.rangedGain(50, 100) > 0);
        // Invalid input yields exactly 0: NaN for melee, a negative first argument for ranged.
        assertEquals(0, RageMath.meleeDrain(Double.NaN, 100, true));
        assertEquals(0, RageMath.rangedGain(-5, 100));
    }

    @Test
    void passivityOnlyPaysAfterItsDelayAndIsCapped() {
        assertEquals(0, RageMath.passiveGain(RageMath.PASSIVE_DELAY));
        assertTrue(RageMath.passiveGain(RageMath.PASSIVE_DELAY + 10) > 0);
        // By 10000 the gain equals PASSIVE_GAIN to within 1e-12.
        assertEquals(RageMath.PASSIVE_GAIN, RageMath.passiveGain(10_000), 1e-12);
        assertTrue(RageMath.passivityCounts(Attack.NONE));
        assertFalse(RageMath.passivityCounts(Attack.FIRE_STORM));
    }

    @Test
    void enrageRunsItsCourseAndSparesGrabsChecksAndTheStorm() {
        assertTrue(RageMath.active(3));
        assertFalse(RageMath.active(4));
        assertEquals(0.5, RageMath.remaining(120), 1e-12);
        assertEquals(0, RageMath.remaining(RageMath.ENRAGE_TICKS));
        assertEquals(1, RageMath.heat(100), 1e-9);
        assertEquals(0, RageMath.heat(RageMath.ENRAGE_TICKS));
        assertTrue(RageMath.affectsDamage(Attack.SEARING_LANCE));
        for (Attack spared : new Attack[]{Attack.GRAVITIC_GRASP, Attack.CINDER_TITHE, Attack.FIRE_STORM})
            assertFalse(RageMath.affectsDamage(spared) || RageMath.barrageDuring(spared), spared.name());
    }
}
