/*
 * Checks that the first ten arrivals get distinct bays inside the chamber and outside its seal,
 * that the seal spans exactly the plug's box, and that the bay card names the reader and the bay.
 */
package com.dorrolia.scorchedarchitect.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ReceivingChamberTest {
    @Test
    void tenArrivalsTakeTenDistinctBaysInsideTheChamber() {
        // The first arrival's bay is the one shown as the fallback, bay 3.
        assertEquals(3, ReceivingChamber.bayFor(0) + 1);
        Set<Integer> bays = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            ReceivingChamber.Bay bay = ReceivingChamber.bay(ReceivingChamber.bayFor(i));
            // Set.add returns false on a repeat, so a reused index fails here.
            assertTrue(bays.add(ReceivingChamber.bayFor(i)));
            assertTrue(ReceivingChamber.inside(bay.x(), bay.y(), bay.z()), "bay " + i);
            assertFalse(ReceivingChamber.seal(bay.x(), bay.y(), bay.z()));
        }
    }

    @Test
    void sealCoversExactlyThePlugAndPagesNameTheBay() {
        assertTrue(ReceivingChamber.seal(-94, 62, 120) && ReceivingChamber.seal(-92, 68, 127));
        // Each probe steps one block past the plug: x = -91 lies beyond -92, and y = 69 lies
        // beyond 68.
        assertFalse(ReceivingChamber.seal(-91, 65, 124) || ReceivingChamber.seal(-93, 69, 124));
        VoyageLore.Page card = VoyageLore.forReader(CivilizationLore.BAY_CARD_PAGE, "Ada", 3);
        assertEquals("The third bay", card.title());
        assertTrue(card.text().startsWith("Ada."));
    }
}
