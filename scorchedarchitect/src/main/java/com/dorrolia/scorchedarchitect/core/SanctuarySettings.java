/*
 * Holds the sanctuary room's fixed layout: pattern and music names, the room origin and the radii.
 * star places a constellation star by pattern, index and count. contains tests a point against a
 * box around the ruin returned by VoyageLayout.chapter for the point's group.
 */
package com.dorrolia.scorchedarchitect.core;

public final class SanctuarySettings {
    private SanctuarySettings() {
    }

    public static final String[] PATTERNS = { "The Open Hand", "The Homeward Lights", "The Long Crossing", "The Remembered Sky" };
    public static final String[] MUSIC = { "Black Sand Stars", "Returning Horizons", "Ashes to Stars", "Freedom",
            "Ruins After Battle", "Windswept", "Transformed Scale", "Tipped Scale", "After the Final Stand" };
    public static final int ROOM_X = 0, ROOM_Y = 94, ROOM_Z = 88;
    public static final double CONSTELLATION_RADIUS = 22.0, ORBIT_RADIUS = 24.0;

    public static CinematicMath.Point star(int pattern, int index, int count) {
        // Stars are spread evenly around the circle, and each pattern adds a 0.25-radian offset.
        double a = index * Math.PI * 2 / count + pattern * .25;
        // Pattern 1 cycles radii 14, 18 and 22 by index % 3. Pattern 2 spirals outward from 11
        // (index 5 of 10 gives 16.5). The others sit at 22.
        double r = pattern == 1 ? 14 + index % 3 * 4 : pattern == 2 ? 11 + index * 11.0 / count : CONSTELLATION_RADIUS;
        // The +.5 centres the ring on the room block. Pattern 3 waves ±5 in height at twice the
        // frequency, and the others by ±2.
        return new CinematicMath.Point(ROOM_X + .5 + Math.cos(a) * r, ROOM_Y + (pattern == 3 ? Math.sin(a * 2) * 5 : Math.sin(a) * 2),
                ROOM_Z + .5 + Math.sin(a) * r);
    }

    /** Проверяет, лежит ли точка в пределах святилища своей группы. */
    public static boolean contains(double x, double y, double z) {
        // Flooring x and z picks the column whose group index selects the sanctuary.
        return contains(VoyageLayout.plan().groupAt((int) Math.floor(x), (int) Math.floor(z)).index,
                x, y, z);
    }

    public static boolean contains(int set, double x, double y, double z) {
        VoyageLayout.Ruin s = VoyageLayout.chapter(set, 4);
        // The box extends 230 along x and 245 along z, and from 32 below to 243 above the ruin
        // floor, with all bounds inclusive.
        return Math.abs(x - s.x()) <= 230 && Math.abs(z - s.z()) <= 245
                && y >= s.floor() - 32 && y <= s.floor() + 243;
    }
}
