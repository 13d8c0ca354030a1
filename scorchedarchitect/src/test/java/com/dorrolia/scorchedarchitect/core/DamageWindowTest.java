package com.dorrolia.scorchedarchitect.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DamageWindowTest {
    private static EncounterState fight() {
        EncounterState state = new EncounterState(new EncounterRules(1000, 500, 100, .35, 2, true));
        state.debugPhase(Phase.CONSTRUCTION);
        return state;
    }

    @Test
    void oneBudgetAcrossPartsRefillsTwentyTicksAfterEachHit() {
        EncounterState state = fight();
        assertEquals(60, state.hit(Part.LEFT_LOWER, 60, 0).accepted(), 1e-9);
        // Another part in the same window only gets what is left, then nothing.
        assertEquals(40, state.hit(Part.RIGHT_LOWER, 60, 19).accepted(), 1e-9);
        assertEquals(0, state.hit(Part.LEFT_UPPER, 10, 19).accepted(), 1e-9);
        // At tick 20 the first hit has left the window; the one from tick 19 still counts.
        assertEquals(60, state.hit(Part.LEFT_UPPER, 80, 20).accepted(), 1e-9);
        assertEquals(100, state.window().used(38), 1e-9);
        assertEquals(0, state.window().used(40), 1e-9);
    }

    @Test
    void savedHistoryKeepsTheBudgetAndItsExpiry() {
        EncounterState saved = fight();
        saved.hit(Part.LEFT_LOWER, 70, 100);
        EncounterState loaded = fight();
        loaded.window().restore(saved.window().snapshot(105), 105);
        assertEquals(30, loaded.hit(Part.RIGHT_LOWER, 50, 105).accepted(), 1e-9);
        // The restored entry keeps its own tick, so it expires at 120 and not 20 ticks after the load.
        assertEquals(30, loaded.window().used(120), 1e-9);
    }
}
