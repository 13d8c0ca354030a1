/*
 * Sends each ruin's geometry to one of two builders: a ruin with a negative chapter and a kind
 * other than 12 goes to the settlement builder, and any other ruin goes to the monument builder.
 * Every public method repeats that same test, so a change to it must be made in all four. The
 * ground helper maps ruin-local coordinates to world ground height.
 */
package com.dorrolia.scorchedarchitect.core;

/** Routes ruin geometry to settlement or monument builders. */
public final class VoyageArchitecture {
    private VoyageArchitecture() {}

    static int localGround(VoyageLayout.Column c, int u, int v) {
        VoyageLayout.Ruin r = c.ruin();
        // Settlements may be mirrored, then every ruin is rotated by its turn.
        if (r.chapter() < 0 && r.kind() != 12 && (r.seed() & 4) != 0) u = -u; int x = u, z = v;
        // Turn 1 maps (u, v) = (2, 5) to (5, -2). Any turn value other than 1, 2 or 3 leaves the
        // offset unrotated.
        switch (r.turn()) { case 1 -> { x = v; z = -u; } case 2 -> { x = -u; z = -v; } case 3 -> { x = -v; z = u; } default -> {} }
        // The result is measured from the ruin's floor, so a negative value means the ground lies
        // below the floor.
        return RoadCutSupport.ground(r.x() + x, r.z() + z) - r.floor();
    }

    public static boolean foundation(VoyageLayout.Ruin r, int u, int v) {
        // For monuments, a cell is foundation only when its role at height 0 exceeds 1.
        return r.chapter() < 0 && r.kind() != 12
            ? SettlementArchitecture.foundation(r, u, v)
            : CivilizationMonuments.role(CivilizationMonuments.kind(r), u, 0, v, true) > 1;
    }

    public static ArenaLayout.Material at(VoyageLayout.Column c, int y, boolean restored) {
        return c.ruin().chapter() < 0 && c.ruin().kind() != 12
            ? SettlementArchitecture.at(c, y, restored)
            : CivilizationMonuments.at(c, y, restored);
    }

    public static int orientation(VoyageLayout.Column c, int y, boolean restored) {
        return c.ruin().chapter() < 0 && c.ruin().kind() != 12
            ? SettlementArchitecture.orientation(c, y, restored)
            : CivilizationMonuments.orientation(c, y, restored);
    }

    public static int span(VoyageLayout.Column c) {
        return c.ruin().chapter() < 0 && c.ruin().kind() != 12
            ? SettlementArchitecture.span(c) : CivilizationMonuments.span(c);
    }
}
