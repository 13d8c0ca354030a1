/*
 * Checks the sword timing tables against the motion and combo code. For each mode the contact tick
 * falls inside the strike window, and that window closes before the link becomes active. The four
 * new cuts map to modes 7 to 10, each with its first beat on the contact tick, and a linked cut
 * starts where the previous one ended.
 */
package com.dorrolia.scorchedarchitect.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SwordTimingTest {
    private static final Attack[] NEW_CUTS = {Attack.SWORD_LOW_SWEEP, Attack.SWORD_HIGH_SWEEP,
            Attack.SWORD_RISING_CUT, Attack.SWORD_TWIN_SPIN};

    @Test
    void everyModeMakesContactInsideItsStrikeAndLinkWindow() {
        // Mode 6 is left out, and the last assertion confirms it is no sword mode.
        for (int mode : new int[]{3, 4, 5, 7, 8, 9, 10}) {
            Attack.Timing timing = SwordAction.timing(mode);
            int contact = SwordAction.contactTick(mode);
            assertTrue(SwordMotion.striking(0, timing.windup() + contact, timing, false, mode), "mode " + mode);
            // One tick before strikeBegin, counted from the end of windup, the blade is not yet
            // striking.
            assertFalse(SwordMotion.striking(1, timing.windup() + SwordMotion.strikeBegin(mode) - 1, timing, false, mode));
            assertTrue(SwordMotion.strikeEnd(mode) < SwordCombo.linkActive(mode), "mode " + mode);
        }
        assertFalse(SwordAction.sword(6));
    }

    @Test
    void newCutsStrikeOnTheirOwnBeatsAndTheSpinHitsLowThenHigh() {
        for (int i = 0; i < NEW_CUTS.length; i++) {
            assertEquals(7 + i, SwordAction.forAttack(NEW_CUTS[i]));
            assertTrue(SwordAction.main(NEW_CUTS[i]));
            assertEquals(SwordAction.contactTick(7 + i), Choreography.of(NEW_CUTS[i]).beats().time(0, 0), 1e-9);
        }
        Choreography.Beats spin = Choreography.of(Attack.SWORD_TWIN_SPIN).beats();
        assertEquals(1, SwordRules.height(10, spin.time(0, 0)));
        assertEquals(2, SwordRules.height(10, spin.time(1, 0)));
        assertTrue(spin.time(1, 0) <= SwordMotion.strikeEnd(10));
    }

    @Test
    void linkedCutsHandTheBladeOnWithoutAJump() {
        Attack.Timing low = new Attack.Timing(SwordCombo.LINK_WINDUP, SwordCombo.linkActive(7), 0);
        Attack.Timing high = new Attack.Timing(SwordCombo.LINK_WINDUP, SwordCombo.linkActive(8), 0);
        // The leaving pose is sampled at tick low.total(), the end of the low cut, and the
        // entering pose at tick 0 of the high cut; their positions must match within 1e-9.
        WeaponRig.Pose leaving = SwordMotion.blade(0, low.total(), low, false, 7, new SwordFlow(false, true, 0, 0));
        WeaponRig.Pose entering = SwordMotion.blade(0, 0, high, false, 8, new SwordFlow(true, false, 7, 7));
        assertEquals(leaving.at().x(), entering.at().x(), 1e-9);
        assertEquals(leaving.at().y(), entering.at().y(), 1e-9);
        assertEquals(leaving.at().z(), entering.at().z(), 1e-9);
    }
}
