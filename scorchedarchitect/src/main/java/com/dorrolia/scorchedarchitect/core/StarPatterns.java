/*
 * Turns five fixed constellation drawings into stroke routes for every sky and field, and decides
 * which power a recorded note grants. At class load, each drawing's points are snapped to the
 * nearest free stars of a field. The resulting route is stored for display and also in a lookup
 * keyed by sky and sorted edge set. power tries that exact lookup first and otherwise ranks the
 * route by its star count, which shape computes along with loop, fork and field coverage. The
 * remaining methods derive world positions from a note: a sky direction for each star, a center
 * offset from the scope, chunk and radius tests, and stable string ids.
 */
package com.dorrolia.scorchedarchitect.core;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Constellation designs and the powers that traced routes grant.
 */
public final class StarPatterns {
    public enum Power {
        TRAIL("Trail", "Small", "Gain speed at any height in the 5 x 5 chunks centered on the recording scope."),
        SUN("Daystar", "Medium", "Keeps the sky clear within 16 chunks of the recording scope. Toggle it in Charts."),
        RAIN("Raincloud", "Medium", "Brings rain within 16 chunks of the recording scope. Extinguish it in Charts to release the weather. Scopes still work here at night."),
        HARVEST("Golden Sheaf", "Medium", "Plant crops within 16 chunks of the recording scope. They receive extra growth ticks while loaded."),
        WING("Skywing", "Mythic", "Double-jump to fly in the 3 x 3 chunks centered on the recording scope. Show bearing leads there."),
        GATE("Waygate", "Mythic", "Look up at the visible gate and right-click to return behind the recording scope. You can also select Travel to waygate here."),
        AURORA("Aurora", "Medium", "Trace 6–10 stars for a spiral above the site and a builder's palette."),
        METEOR("Starfall", "Mythic", "Trace 11 or more stars to display shooting stars above the site.");

        public final String title, tier, description;
        Power(String title, String tier, String description) {
            this.title = title; this.tier = tier; this.description = description;
        }
    }

    /**
     * points use the same 0 to 100 plane as StarCharts.point. Each letter in strokes indexes into
     * points, and spaces separate strokes.
     */
    private record Plate(int[][] points, String strokes) {}

    private static final Plate[] DESIGNS = {
        new Plate(new int[][]{{52,19},{70,42},{50,62},{30,41},{52,4},{87,41},{50,84},{12,42}},
            "ABCDA AE BF CG DH"),
        new Plate(new int[][]{{12,43},{24,28},{39,26},{53,11},{70,16},{73,30},{87,39},{80,51},
            {23,51},{27,65},{19,82},{53,65},{45,82},{75,65},{66,82}},"ABCDEFGHIA JK LM NO"),
        new Plate(new int[][]{{50,82},{50,58},{50,36},{50,12},{31,58},{21,39},{68,37},{79,22},
            {31,36},{22,18},{70,59},{81,43}},"ABCD BEFB CGHC CIJC BKLB"),
        new Plate(new int[][]{{49,79},{33,58},{13,23},{38,31},{51,46},{64,31},{87,15},{75,54},
            {60,65},{48,61},{24,40},{77,36}},"ABCDEFGHIJA KDJ LFJ"),
        new Plate(new int[][]{{30,80},{29,39},{36,20},{51,10},{68,20},{75,39},{73,80},{52,69},
            {52,40},{41,51},{63,51}},"ABCDEFGHA HI JIK")
    };

    /**
     * Design i grants FORMS[i], so this array and DESIGNS must keep the same length and order.
     */
    public static final Power[] FORMS = {Power.SUN, Power.RAIN, Power.HARVEST, Power.WING, Power.GATE};
    /**
     * Indexed [sky][field][design] and filled once in the static block.
     */
    private static final String[][][] ROUTES = new String[2][4][DESIGNS.length];
    private static final Map<String, Power> MATCH = new HashMap<>();
    static {
        for (int sky = 0; sky < 2; sky++) for (int field = 0; field < 4; field++) {
            for (int i = 0; i < DESIGNS.length; i++) {
                Plate p = DESIGNS[i];
                int[] ids = new int[p.points.length];
                boolean[] used = new boolean[StarCharts.STARS];
                for (int v = 0; v < ids.length; v++) {
                    double best = Double.MAX_VALUE; int sel = 0;
                    // This is a greedy nearest-star match: each plate point in turn takes the
                    // closest unused star. Earlier points therefore get first choice, and because
                    // the comparison is strict, a tie goes to the lower id.
                    for (int id = 0; id < used.length; id++) if (!used[id]) {
                        int[] xy = StarCharts.point(sky, field, id);
                        double d = Math.hypot(xy[0] - p.points[v][0], xy[1] - p.points[v][1]);
                        if (d < best) { best = d; sel = id; }
                    }
                    used[sel] = true;
                    // The global id is index + field * 24, the same numbering that links uses.
                    ids[v] = sel + field * StarCharts.STARS;
                }
                StringJoiner strokes = new StringJoiner(".", "~", "");
                for (String stroke : p.strokes.split(" ")) {
                    StringBuilder out = new StringBuilder();
                    // Each plate letter maps through ids to a two-letter token, so a plate such as
                    // "ABCDA AE" becomes a '~' route with two strokes.
                    for (char c : stroke.toCharArray()) out.append(StarCharts.token(ids[c - 'A']));
                    strokes.add(out);
                }
                ROUTES[sky][field][i] = strokes.toString();
                // Because the key is an edge set, a traced route matches whatever direction or
                // stroke order it was drawn in.
                MATCH.put(key(sky, field, strokes.toString()), FORMS[i]);
            }
        }
    }

    private static String key(int sky, int sector, String route) {
        // TreeSet sorts the edge codes so the string does not depend on HashSet iteration order.
        // The sector is not part of the key because each star id already encodes its field.
        return sky + "/" + new TreeSet<>(StarCharts.signature(sector, route));
    }

    /**
     * The argument order is sky, index, sector, unlike the array's [sky][sector][index].
     */
    public static String plate(int sky, int index, int sector) { return ROUTES[sky][sector][index]; }

    /** Graph properties of a route, computed from its distinct undirected edges. */
    public record Shape(int stars, int edges, int fields, boolean loop, boolean fork) {}
    public static Shape shape(StarCharts.Note n) {
        Set<Integer> edges = StarCharts.signature(n.sector(), n.route());
        Map<Integer,Integer> degree = new HashMap<>(), parent = new HashMap<>();
        boolean loop = false; int fields = 0;
        for (int edge : edges) {
            int a = edge / 128, b = edge % 128;
            // One bit is set for each field an edge touches; bitCount later turns these bits into
            // the field count.
            fields |= 1 << (a / StarCharts.STARS) | 1 << (b / StarCharts.STARS);
            degree.merge(a, 1, Integer::sum);
            degree.merge(b, 1, Integer::sum);
            // This is union-find without path compression. If both ends already share a root, the
            // edge closes a cycle (for example, the third edge of a triangle); otherwise the two
            // trees are merged.
            int ra = a, rb = b;
            while (parent.containsKey(ra)) ra = parent.get(ra);
            while (parent.containsKey(rb)) rb = parent.get(rb);
            if (ra == rb) loop = true; else parent.put(ra, rb);
        }
        // stars counts distinct endpoints, and fork means some star has three or more edges.
        return new Shape(degree.size(), edges.size(), Integer.bitCount(fields), loop,
            degree.values().stream().anyMatch(v -> v >= 3));
    }

    public static Power power(StarCharts.Note n) {
        Power match = MATCH.get(key(n.sky(), n.sector(), n.route()));
        if (match != null) return match;
        int size = shape(n).stars();
        // Without an exact design match, 11 or more stars give Starfall, 6 to 10 give Aurora, and
        // fewer give Trail.
        return size >= 11 ? Power.METEOR : size >= 6 ? Power.AURORA : Power.TRAIL;
    }

    /** Unit direction toward a star in the sky. */
    public static double[] vector(int sky, int id) {
        int sec = id / StarCharts.STARS;
        int[] p = StarCharts.point(sky, sec, id % StarCharts.STARS);
        // Each field spans a 90 degree yaw sector, centered on x = 50, at 0.68 degrees per unit.
        // Pitch starts at 68 degrees at y = 0 and drops 0.38 degrees per unit of y.
        double yaw = Math.toRadians(sec * 90 + (p[0] - 50) * 0.68);
        double pitch = Math.toRadians(68 - p[1] * 0.38);
        // Yaw 0 points to -z. A field 0 star at x 50, y 0 gives about (0, 0.927, -0.375), a unit
        // vector.
        return new double[]{Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch),
            -Math.cos(yaw) * Math.cos(pitch)};
    }

    public record Center(int x, int y, int z) {}

    /** A point along the summed directions of the route's stars, offset from the recorded scope. */
    public static Center center(StarCharts.Note n) {
        Set<Integer> ids = new HashSet<>();
        for (StarCharts.Link edge : StarCharts.links(n.sector(), n.route())) {
            ids.add(edge.a()); ids.add(edge.b());
        }
        double x=0,y=0,z=0;
        for (int id : ids) { double[] v=vector(n.sky(), id); x+=v[0]; y+=v[1]; z+=v[2]; }
        // Dividing by the star count averages the unit vectors, which are then scaled by 92. The
        // center therefore lies along the mean direction, at most 92 units from the scope, and is
        // raised 2 more on y.
        double k = 92.0 / ids.size();
        return new Center(n.x() + (int) Math.round(x * k),
            n.y() + 2 + (int) Math.round(y * k), n.z() + (int) Math.round(z * k));
    }

    public static boolean covers(Center c, int x, int z, int radius) {
        double dx = (double) x - c.x, dz = (double) z - c.z;
        // The squared distance is compared in double, so large coordinates cannot overflow int.
        return dx*dx + dz*dz <= (double) radius * radius;
    }

    public static Center scope(StarCharts.Note n) { return new Center(n.x(), n.y(), n.z()); }

    /**
     * Aurora and Starfall lead to the drawn field's center; every other power
     * leads to the recording scope.
     */
    public static Center bearing(StarCharts.Note n) {
        return switch (power(n)) {
            case GATE, WING -> scope(n);
            case AURORA, METEOR -> center(n);
            default -> scope(n);
        };
    }

    public static boolean inChunks(Center origin, int x, int z, int radius) {
        // >> 4 floors to 16-wide chunk coordinates, including for negative values. The test is a
        // square, so radius 1 covers 3 x 3 chunks and radius 2 covers 5 x 5.
        return Math.abs((x >> 4) - (origin.x() >> 4)) <= radius
            && Math.abs((z >> 4) - (origin.z() >> 4)) <= radius;
    }

    public static boolean flightChunk(Center c, int x, int z) {
        return inChunks(c, x, z, 1);
    }

    /** Site identity depends only on the sky and the route's edges. */
    public static String identity(StarCharts.Note n) {
        // Name-based UUID of the sky and the sorted edges. The same edges in any order or
        // direction give the same id, wherever the scope stands.
        return UUID.nameUUIDFromBytes((n.sky() + "/"
            + new TreeSet<>(StarCharts.signature(n.sector(), n.route())))
            .getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Route identity tagged with the scope's coordinates. */
    public static String site(StarCharts.Note n) {
        return identity(n) + "_" + n.x() + "_" + n.y() + "_" + n.z();
    }

    public static int commissions(Shape s) {
        // Bit flags: 1 for a loop with a fork, 2 for two or more fields, and 4 for at least 10
        // stars with at least as many edges. For example, 12 stars and 13 edges over 2 fields with
        // a loop but no fork gives 2 | 4 = 6.
        return (s.loop && s.fork ? 1 : 0) | (s.fields >= 2 ? 2 : 0)
            | (s.stars >= 10 && s.edges >= s.stars ? 4 : 0);
    }

    private StarPatterns() {}
}
