package com.dorrolia.scorchedarchitect.core;

/**
 * The observatory's receiving chamber under the chapter-4 ruin: ten body bays, the stair plug that
 * seals it, and its extent. Coordinates are offsets from the ruin's x, floor and z.
 */
public final class ReceivingChamber {
    /** A bay's standing block (its floor is the block below) and the yaw a body there faces. */
    public record Bay(int x, int y, int z, float yaw) {}

    public static final int BAYS = 10;

    /**
     * Two facing rows of five along the chamber's long axis: bays 0 to 4 on the south wall
     * facing +z (yaw 0), bays 5 to 9 on the north wall facing −z (yaw 180), each row from west
     * to east, 7 blocks apart, clear of the stair that comes down at x −95..−91.
     */
    private static final Bay[] BAY_LIST = new Bay[BAYS];

    static {
        for (int i = 0; i < 5; i++) {
            BAY_LIST[i] = new Bay(-124 + 7 * i, 54, 85, 0.0F);
            BAY_LIST[i + 5] = new Bay(-124 + 7 * i, 54, 111, 180.0F);
        }
    }

    /**
     * Arrival order fills the chamber from the middle outward, alternating walls: the first
     * arrival takes the middle south bay (index 2, shown as bay 3), the next the one facing it.
     */
    private static final int[] ORDER = {2, 7, 1, 6, 3, 8, 0, 5, 4, 9};

    private ReceivingChamber() {}

    /** The stair plug: x −94..−92, z 120..127, floor + 62..68, the cells VoyageArchive.writeSeal writes. */
    public static boolean seal(int u, int y, int v) {
        return u >= -94 && u <= -92 && v >= 120 && v <= 127 && y >= 62 && y <= 68;
    }

    /** The 0-based bay for an arrival index; indices outside 0..9 wrap. */
    public static int bayFor(int arrivalIndex) {
        return ORDER[Math.floorMod(arrivalIndex, BAYS)];
    }

    /** The bay with a 0-based index; out-of-range indices wrap. */
    public static Bay bay(int index) {
        return BAY_LIST[Math.floorMod(index, BAYS)];
    }

    /** Whether an offset lies in the chamber box {−128, 53, 81} to {−88, 65, 115}, edges included. */
    public static boolean inside(int dx, int dy, int dz) {
        return dx >= -128 && dx <= -88 && dy >= 53 && dy <= 65 && dz >= 81 && dz <= 115;
    }
}
