package com.dorrolia.scorchedarchitect.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class RuinBlockTemplateTest {
    @Test
    void everyChapterLoadsAndPaintsItsRooms() {
        for (int chapter = 0; chapter < 5; chapter++) {
            AuthoredRuinCatalog.Room room = AuthoredRuinCatalog.rooms(chapter).get(0);
            int x = (room.x0() + room.x1()) / 2, z = (room.z0() + room.z1()) / 2;
            for (boolean restored : new boolean[]{false, true}) {
                byte[] roles = new byte[307];
                RuinBlockTemplate.load(chapter, restored).paint(x, z, roles);
                String at = chapter + (restored ? " restored" : " ruined");
                // A tiled floor under the room and open air inside it; only the restored room has
                // its roof.
                assertEquals(6, roles[room.y0() - 1 + 64] & 0x3F, at);
                assertEquals(1, roles[room.y0() + 1 + 64] & 0x3F, at);
                assertEquals(restored ? 3 : 0, roles[room.y1() + 64] & 0x3F, at);
                assertNotNull(RuinMaterialMap.load(chapter, restored), at);
            }
        }
        assertNotNull(RuinBlockTemplate.legacyColossus(false));
        assertNotNull(RuinBlockTemplate.legacyColossus(true));
    }

}
