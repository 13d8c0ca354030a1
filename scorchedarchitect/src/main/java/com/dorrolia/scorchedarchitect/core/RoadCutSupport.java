/*
 * Chooses what each block becomes where a road crosses raised ground. A road runs either as an
 * open cut with side walls or as a covered tunnel with an elliptical roof. The choice depends on
 * distance from the road centre, distance along it, deck height, half width, ground height and
 * cover height. role returns a code that material maps to a block. Ground heights are cached per
 * thread in a least-recently-used map that is emptied whenever VoyageLayout.plan() returns a
 * different plan.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** Block roles for road cuts through raised ground and covered tunnels. */
public final class RoadCutSupport {
    /**
     * The third constructor argument gives access order, and removeEldestEntry caps the map at
     * 4096 entries, so the least recently read column is dropped first.
     */
    private static final ThreadLocal<Map<Long, Integer>> GROUND = ThreadLocal.withInitial(() -> new LinkedHashMap<Long, Integer>(512, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Integer> e) { return size() > 4096; }
    });
    private RoadCutSupport() { }

    static int ground(int x, int z) {
        // The shift binds before ^ and & binds before ^, so x fills the high 32 bits and the
        // masked z the low 32. Negative z cannot flip x's bits: x = 1, z = -1 gives 0x1_FFFFFFFF.
        long key = (long) x << 32 ^ z & 0xffff_ffffL;
        RealmPlan plan = VoyageLayout.plan();
        Map<Long, Integer> cache = GROUND.get();
        // Plans are compared by identity, and a new plan empties the cache before lookup so
        // heights from the old plan are not returned.
        if (GROUND_PLAN.get() != plan) { cache.clear(); GROUND_PLAN.set(plan); }
        return cache.computeIfAbsent(key, ignored -> VoyageLayout.settlementTerrain(x, z));
    }
    private static final ThreadLocal<RealmPlan> GROUND_PLAN = new ThreadLocal<>();

    public static int crown(int deck, int half, double distance) {
        // Gives an elliptical arch. At distance 0 with half 5, the rise is max(3, 3.6) = 3.6, ceil
        // gives 4, and deck 64 yields 74. At distance ≥ half the roof is deck + 6.
        double q = Math.min(1, distance / half);
        double rise = Math.max(3, half * 0.72) * Math.sqrt(Math.max(0, 1 - q * q));
        return deck + 6 + (int) Math.ceil(rise);
    }

    public static boolean covered(int deck, int half, int cover) {
        // With deck 64 and half 5 the crown is 74, so cover of 75 or more makes a tunnel.
        return cover >= crown(deck, half, 0) + 1;
    }

    public static int facing(double dx, double dz) {
        // When x dominates, returns 1 for +x and 3 for -x. Otherwise returns 2 for +z and 0 for
        // -z, which also covers ties and zero.
        return Math.abs(dx) > Math.abs(dz) ? dx > 0 ? 1 : 3 : dz > 0 ? 2 : 0;
    }

    /** Returns a role code understood by {@link #material(int)}; 0 leaves the block untouched. */
    public static int role(double distance, double along, int deck, int half, int ground, int cover, int y) {
        // When neither cover nor ground reaches deck + 2 there is nothing to cut.
        if (cover < deck + 2 && ground < deck + 2) return 0;
        if (distance > half + 3 || y < Math.min(deck - 4, ground - 1)) return 0;
        // floorMod keeps phase in 0–11 for negative along. Phases 0–2 form a rib, and phase 1 is
        // where lights go.
        int phase = Math.floorMod((int) Math.floor(along), 12);
        int roof = crown(deck, half, distance);
        boolean rib = phase < 3, tunnel = covered(deck, half, cover);

        if (!tunnel) {
            // An open cut inside the road clears air from deck + 1 up to at least deck + 6, or
            // ground + 1 if that is higher.
            if (distance <= half + 0.35) return y > deck && y <= Math.max(deck + 6, ground + 1) ? 1 : 0;
            // Side walls are 3.0 thick at ribs and 1.7 elsewhere. They rise only to ground + 1,
            // and only when the ground is above the deck.
            if (distance > half + (rib ? 3.0 : 1.7) || y > ground + 1 || ground < deck + 1) return 0;
            if (y <= deck) return 2;
            if (y == ground + 1) return 4;
            return rib ? 5 : 3;
        }

        // The cornice band runs along the tunnel edge, between half - 0.65 and half + 0.35.
        if (distance >= half - 0.65 && distance < half + 0.35 && (y == deck + 5 || y == deck + 6))
            return 21;
        if (distance >= half + 0.35) {
            double thickness = rib ? 3.0 : 1.7;
            if (distance > half + thickness) return 0;
            if (y <= deck) return 2;
            if (y <= deck + 6) {
                // Each rib gets one light, at phase 1, three blocks above the deck.
                if (phase == 1 && y == deck + 3) return 9;
                if (y == deck + 5 || y == deck + 6) return 3;
                return rib ? y <= deck + 1 ? 4 : 5 : 3;
            }
        }
        if (distance <= half + 0.35) {
            // Inside the tunnel, air is cleared below the arch. The roof shell is three blocks
            // thick, from roof to roof + 2.
            if (y > deck && y < roof) return 1;
            if (y >= roof && y <= roof + 2) {
                // At a rib's centre line the lowest roof block becomes a light at phase 1 and
                // sintered stone otherwise.
                if (rib && distance < 0.8 && y == roof) return phase == 1 ? 9 : 4;
                return rib ? 4 : 3;
            }
        }
        return 0;
    }

    public static ArenaLayout.Material material(int role) {
        return switch (role) {
            case 1 -> ArenaLayout.Material.AIR;
            case 2 -> ArenaLayout.Material.BLACKSTONE;
            case 3 -> ArenaLayout.Material.BLACKSTONE_BRICKS;
            case 4 -> ArenaLayout.Material.SINTERED_STONE;
            case 5 -> ArenaLayout.Material.FLUTED_ASHLAR;
            case 9 -> ArenaLayout.Material.CINDER_LIGHT;
            case 21 -> ArenaLayout.Material.ASHLAR_CORNICE;
            // Role 0 and any unlisted code give null.
            default -> null;
        };
    }

    /** Samples the ground at the nearest column; the normal and half width are not used. */
    public static int cover(double cx, double cz, double nx, double nz, int half) {
        return ground((int) Math.round(cx), (int) Math.round(cz));
    }
}
