/*
 * Defines the star layout of two skies, each split into four fields of 24 stars, and the text
 * formats for routes traced between those stars. Star positions come from seeded Random calls, so
 * every run places them the same way. A route is either a plain letter string within one field or
 * a '~'-prefixed stroke record of two-letter star ids that may cross fields. links decodes both
 * forms into edges, signature reduces them to an undirected edge set, and discovery compares that
 * set against each field's reference route. Notes are pipe-separated rows: notes parses and
 * validates them, and encode writes them back.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Star positions, reference routes and note parsing, all computed
 * deterministically from fixed seeds.
 */
public final class StarCharts {
    public static final String[] FIELDS = {"North", "East", "South", "West"};
    /**
     * Indexed [sky][field], in parallel with PATHS.
     */
    public static final String[][] NAMES = {
        {"The Compass Rose", "The Courier", "The Copper Bell", "The Drawbridge"},
        {"The Great Ring", "The Helping Hand", "The Fallen Crown", "The Western Window"}
    };
    // Reference route for each sky and field, in plain-letter form.
    private static final String[][] PATHS = {
        {"ACFHK", "BDGE", "AECI", "CFHJ"},
        {"BEHJL", "ACEGK", "BDFJK", "ADGIL"}
    };
    /**
     * Global star ids are field * 24 + index, so ids 0 to 95 cover all four fields.
     */
    public static final int STARS = 24;

    public static int[] point(int sky, int sector, int i) {
        // The seed mixes sky, sector and index, so each star gets the same position on every call
        // and in every run.
        Random r = new Random(82117L + sky * 8011L + sector * 193L + i * 971L);
        // Stars 12 to 23 sit on a second 4 by 3 grid, offset from the first; star 12 lands at x 9
        // to 17, y 7 to 13.
        if (i >= 12) {
            return new int[]{9 + (i % 4) * 23 + r.nextInt(9),
                7 + ((i - 12) / 4) * 29 + r.nextInt(7)};
        }
        // Stars 0 to 11 fill a 4 by 3 grid, with 23 units between columns and 29 between rows,
        // plus jitter; star 5 lands at x 35 to 45, y 44 to 57.
        return new int[]{12 + (i % 4) * 23 + r.nextInt(11),
            15 + (i / 4) * 29 + r.nextInt(14)};
    }

    public static String historicalPlate(int sky, int field) { return PATHS[sky][field]; }
    /**
     * 'A' + i is an int, so this checks whether the letter for star i appears anywhere in the
     * field's reference route.
     */
    public static boolean bright(int sky, int sec, int i) { return PATHS[sky][sec].indexOf('A' + i) >= 0; }

    public static String discovery(int sky, int sec, String route) {
        String key = PATHS[sky][sec];
        // The comparison uses the undirected edge set, so the reference traced backwards, or with
        // its edges in another order, still earns the name.
        return signature(sec, route).equals(signature(sec, key)) ? NAMES[sky][sec] : "";
    }

    public static boolean samePath(String a, String b) {
        // Reversal covers a plain route traced from the other end. A route with its edges in a
        // different order does not count as the same here.
        return a.equals(b) || a.contentEquals(new StringBuilder(b).reverse());
    }

    public static boolean legacyValid(String path) {
        // A plain route holds 3 to 8 letters, each A to X with none repeated; the 24-bit mask
        // records the stars seen so far.
        if (path.length() < 3 || path.length() > 8) return false;
        int mask = 0;
        for (char c : path.toCharArray()) {
            int i = c - 'A';
            if (i < 0 || i >= STARS || (mask & (1 << i)) != 0) return false;
            mask |= 1 << i;
        }
        return true;
    }

    public record Link(int a, int b) {}

    /**
     * Star ids in stroke routes are encoded as two letters A-P, giving ids
     * that span all four fields of 24 stars each.
     */
    public static String token(int id) { return "" + (char)('A' + id / 16) + (char)('A' + id % 16); }
    public static int id(String pair, int i) {
        // Reads the two letters at i and i + 1. For example, token(37) is "CF", and id("CF", 0)
        // gives 2 * 16 + 5 = 37.
        return (pair.charAt(i) - 'A') * 16 + pair.charAt(i + 1) - 'A';
    }

    /** Decodes both legacy plain routes and dotted route-stroke records. */
    public static List<Link> links(int sector, String route) {
        ArrayList<Link> out = new ArrayList<>();
        if (route.startsWith("~")) {
            for (String stroke : route.substring(1).split("\\.")) {
                // Each consecutive pair of tokens in a stroke becomes one link, so "AAABAC" yields
                // (0, 1) and (1, 2). Separate strokes are not linked to each other.
                for (int i = 2; i + 1 < stroke.length(); i += 2) {
                    out.add(new Link(id(stroke, i - 2), id(stroke, i)));
                }
            }
        } else for (int i = 1; i < route.length(); i++) {
            // Plain letters are local to the field, so the sector 1 route "AC" gives the link (24,
            // 26).
            out.add(new Link(sector * STARS + route.charAt(i - 1) - 'A',
                sector * STARS + route.charAt(i) - 'A'));
        }
        return out;
    }

    /** Removes strokes of fewer than two stars from a stroke route. */
    public static String finished(String path) {
        if (!path.startsWith("~")) return path;
        StringJoiner strokes = new StringJoiner(".", "~", "");
        // Strokes of at least four letters (two stars) are kept; if none remain, the result is
        // just "~". Plain routes are returned unchanged.
        for (String stroke : path.substring(1).split("\\.")) if (stroke.length() >= 4) strokes.add(stroke);
        return strokes.toString();
    }

    /** Removes every occurrence of the edge, splitting strokes where it was. */
    public static String erase(String path, Link edge) {
        StringJoiner out = new StringJoiner(".", "~", "");
        // The first character is dropped without being checked, so path is expected to be a stroke
        // route.
        for (String stroke : path.substring(1).split("\\.")) {
            int start = 0;
            for (int i = 2; i + 1 < stroke.length(); i += 2) {
                int a = id(stroke, i - 2), b = id(stroke, i);
                if ((a == edge.a && b == edge.b) || (a == edge.b && b == edge.a)) {
                    // On a match, the piece before the erased edge is kept if it still holds two
                    // stars, and the next piece starts at the edge's second star. Erasing (1, 2)
                    // from "AAABAC" keeps "AAAB" and drops the lone "AC".
                    if (i - start >= 4) out.add(stroke.substring(start, i));
                    start = i;
                }
            }
            if (stroke.length() - start >= 4) out.add(stroke.substring(start));
        }
        // A joiner holding only its "~" prefix has length 1, so an empty result comes back as "~".
        return out.length() > 1 ? out.toString() + "." : "~";
    }

    public static boolean valid(String route) {
        if (!route.startsWith("~")) return legacyValid(route);
        // The pattern requires dot-separated strokes of at least four letters A to P. Odd lengths,
        // ids of 96 or more, and a star repeated back to back are rejected below.
        if (route.length() > 258 || !route.substring(1).matches("[A-P]{4,}(?:\\.[A-P]{4,})*")) return false;
        Set<Integer> stars = new HashSet<>();
        for (String stroke : route.substring(1).split("\\.")) {
            if (stroke.length() % 2 != 0) return false;
            int prev = -1;
            for (int i = 0; i < stroke.length(); i += 2) {
                int p = id(stroke, i);
                // prev resets for each stroke, so a stroke may start on the star where the
                // previous one ended.
                if (p >= 96 || prev == p) return false;
                stars.add(p);
                prev = p;
            }
        }
        // All strokes together must include at least three distinct stars.
        return stars.size() >= 3;
    }

    public static Set<Integer> signature(int sector, String route) {
        HashSet<Integer> edges = new HashSet<>();
        // Each undirected edge is packed as min * 128 + max. Ids stay below 128, so codes are
        // unique, and both (26, 24) and (24, 26) give 3098.
        for (Link l : links(sector, route)) edges.add(Math.min(l.a, l.b) * 128 + Math.max(l.a, l.b));
        return edges;
    }

    public record Note(int sky, int sector, String route, String name,
                       int x, int y, int z, String facing) {
        public Note(int sky, int sector, String route, String name, int x, int y, int z) {
            this(sky, sector, route, name, x, y, z, "");
        }

        public String encode() {
            // facing is appended only when it is set, so encoded rows have 7 or 8 fields, the two
            // counts that notes accepts.
            return sky + "|" + sector + "|" + route + "|" + name + "|"
                + x + "|" + y + "|" + z + (facing.isEmpty() ? "" : "|" + facing);
        }

        public boolean authored() { return !discovery(sky, sector, route).isEmpty(); }
    }

    /** Parses one note per line; malformed or invalid rows are skipped. */
    public static List<Note> notes(String data) {
        List<Note> result = new ArrayList<>();
        for (String row : data.split("\n")) {
            // The -1 limit keeps trailing empty fields, so the field-count check below still sees
            // them.
            String[] p = row.split("\\|", -1);
            if (p.length != 7 && p.length != 8) continue;
            String facing = p.length == 8 ? p[7] : "";
            // facing must be lowercase north, south, east or west; an empty eighth field is
            // accepted and means no facing.
            if (!facing.isEmpty() && !Set.of("north","south","east","west").contains(facing)) continue;
            try {
                int sky = Integer.parseInt(p[0]), sector = Integer.parseInt(p[1]);
                // sky must be 0 or 1 and sector 0 to 3, which keeps the PATHS and NAMES lookups in
                // range; the route must also pass valid.
                if (sky < 0 || sky >= 2 || sector < 0 || sector >= 4 || !valid(p[2])) continue;
                result.add(new Note(sky, sector, p[2], p[3], Integer.parseInt(p[4]),
                    Integer.parseInt(p[5]), Integer.parseInt(p[6]), facing));
            } catch (NumberFormatException ignored) {}
        }
        // Empty input yields an empty immutable list, because a blank row has one field and is
        // skipped.
        return List.copyOf(result);
    }

    public static String milestone(int tick) {
        // tick 89 gives the first line, 90 to 179 the second, and 180 and above the third.
        if (tick < 90) return "Two glass plates. The same stars missing from both.";
        if (tick < 180) return "The great ring followed the darkness. Something looked back.";
        return "He shut the gallery door with his hand. By morning, he said the lenses needed cleaning.";
    }

    private StarCharts() {}
}
