/*
 * Checks the fire storm's tide arithmetic: which ticks take a ring, whether a ring of a given
 * index still stands at a tick, and how many ticks of room roomTicks gives before the tide front
 * reaches a distance.
 */
package com.dorrolia.scorchedarchitect.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FireStormTideTest {
    @Test
    void tideTakesTheOuterThreeRingsOnePerCycleAndWarnsInTime() {
        // Ring 3 stands at tick 939 and is gone at 940.
        assertTrue(FireStorm.tideTakesRing(940) && FireStorm.standing(3, 939, 46) && !FireStorm.standing(3, 940, 46));
        assertFalse(FireStorm.tideTakesRing(4 * 940));
        assertTrue(FireStorm.standing(0, 100_000, 46));
        assertFalse(FireStorm.tideMoving(100, 46));
        // A player just inside ring 2 is reached during the second move, and exactly then.
        double distance = FireStorm.radius(2, 46) + 3;
        int room = FireStorm.roomTicks(distance, 300, 46);
        assertTrue(FireStorm.tide(300 + room, 46) <= distance && FireStorm.tide(299 + room, 46) > distance);
        assertEquals(Integer.MAX_VALUE, FireStorm.roomTicks(FireStorm.radius(0, 46), 0, 46));
    }
}
