package com.dorrolia.scorchedarchitect.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class EncounterRulesTest {
    @Test
    void defaultsAreValidAndOutOfRangeValuesAreRefused() {
        EncounterRules rules = EncounterRules.defaults();
        assertEquals(2, rules.firstPhaseLimbs());
        assertThrows(IllegalArgumentException.class, () -> new EncounterRules(99, 10, 1, .5, 2, true));
        assertThrows(IllegalArgumentException.class, () -> new EncounterRules(100, 101, 1, .5, 2, true));
        assertThrows(IllegalArgumentException.class, () -> new EncounterRules(100, 10, 1, .5, 5, true));
    }
}
