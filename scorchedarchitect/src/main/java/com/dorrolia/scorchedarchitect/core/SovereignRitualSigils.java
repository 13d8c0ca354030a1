/*
 * Builds three fixed line-art ring patterns at class load, one for each detail level 0 to 2, and
 * works out how much of a chosen pattern should show at a given tick. Each pattern is a list of
 * polyline strokes on a unit-radius x/z plane. Each stroke has a length and a width, and each
 * pattern has a total length and a segment count. Callers pick a pattern with pattern, turn a tick
 * into a 0 to 1 fraction with progress or lifecycle, and scale that fraction by the total length
 * with visibleLength. Strokes keep the order in which make adds them.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.List;

public final class SovereignRitualSigils {

    public record Point(double x, double z) {}
    /**
     * length is the summed straight-segment length of points; width is stored as given.
     */
    public record Stroke(List<Point> points, double length, double width) {}
    /**
     * length is the sum of all stroke lengths, and segments counts point-to-point segments, which
     * is one fewer than the points in each stroke.
     */
    public record Pattern(List<Stroke> strokes, double length, int segments) {}

    /**
     * make runs three times when the class loads, and every later call shares these immutable
     * patterns.
     */
    private static final Pattern[] PATTERNS = { make(0), make(1), make(2) };

    public static Pattern pattern(int detail) {
        // Out-of-range detail is clamped, not rejected: -3 gives pattern 0 and 7 gives pattern 2.
        return PATTERNS[Math.max(0, Math.min(2, detail))];
    }

    public static double progress(double tick, double start, double duration) {
        // This is a linear ramp clamped to [0, 1]. With start 10 and duration 20, tick 5 gives 0,
        // tick 20 gives 0.5 and tick 40 gives 1.
        return Math.max(0.0D, Math.min(1.0D, (tick - start) / duration));
    }

    /**
     * Drawn fraction over time: grows during the draw phase and shrinks again
     * once the undo phase starts, whichever is smaller.
     */
    public static double lifecycle(double tick, double start, double drawDuration,
                                   double undoStart, double undoDuration) {
        // Example with start 0, drawDuration 20, undoStart 100 and undoDuration 20: tick 10 gives
        // min(0.5, 1) = 0.5, tick 50 gives 1, tick 110 gives min(1, 0.5) = 0.5 and tick 130 gives
        // 0.
        return Math.min(
            progress(tick, start, drawDuration),
            1.0D - progress(tick, undoStart, undoDuration)
        );
    }

    public static double visibleLength(Pattern pattern, double progress) {
        // Progress is clamped again here, so a raw value such as 1.4 still yields no more than the
        // full pattern length.
        return pattern.length() * Math.max(0.0D, Math.min(1.0D, progress));
    }

    private static Point polar(double radius, double angle) {
        // Angle 0 points along +x, and increasing angles turn toward +z.
        return new Point(radius * Math.cos(angle), radius * Math.sin(angle));
    }

    private static void stroke(List<Stroke> out, double width, Point... points) {
        double length = 0.0D;
        for (int i = 1; i < points.length; i++) {
            // The length sums straight distances between consecutive points, not the length of any
            // curve they approximate.
            length += Math.hypot(points[i].x - points[i - 1].x, points[i].z - points[i - 1].z);
        }
        // A stroke with a single point, or with all its points coinciding, has zero length and is
        // dropped, so it adds neither length nor segments to the pattern.
        if (length > 0.00000001D) {
            out.add(new Stroke(List.of(points), length, width));
        }
    }

    private static void arc(List<Stroke> out, double radius, double start, double sweep, double width) {
        // The segment count grows at about 14 segments per unit of arc length, with a floor of 4.
        // A full turn at radius 0.99 gives ceil(87.09) = 88 segments and 89 points.
        int n = Math.max(4, (int) Math.ceil(Math.abs(sweep) * radius * 14.0D));
        Point[] points = new Point[n + 1];
        for (int i = 0; i <= n; i++) {
            // A negative sweep walks the angle downward, which makes the counter-wound rings run
            // the other way. For a full turn the last point repeats the first.
            points[i] = polar(radius, start + sweep * i / n);
        }
        stroke(out, width, points);
    }

    /**
     * Converts a point given by tangent and radial offsets from the ring point
     * at the given radius and angle into plane coordinates.
     */
    private static Point local(double radius, double angle,
                               double tangent, double radial) {
        // The radial offset is added to the radius along the outward direction (cos, sin). The
        // tangent offset runs along (-sin, cos), the direction of increasing angle.
        return new Point(
            Math.cos(angle) * (radius + radial) - Math.sin(angle) * tangent,
            Math.sin(angle) * (radius + radial) + Math.cos(angle) * tangent
        );
    }

    private static Pattern make(int detail) {
        ArrayList<Stroke> out = new ArrayList<>();
        // Detail 0 is the small layout, 1 the band layout and 2 the full layout with extra rings,
        // petals and spokes; the radii and widths below are chosen from these two flags.
        boolean small = detail == 0, band = detail == 1;
        double inner = small ? 0.48 : band ? 0.68 : 0.22;

        // Two counter-wound outer rings and the inner rings.
        arc(out, 0.99, -Math.PI / 2.0, Math.PI * 2.0, small ? 0.009 : 0.0055);
        arc(out, 0.94, Math.PI / 2.0, -Math.PI * 2.0, small ? 0.005 : 0.0035);
        arc(out, inner, -Math.PI / 2.0, Math.PI * 2.0, small ? 0.006 : 0.0045);
        arc(out, small ? 0.57 : band ? 0.74 : 0.56, Math.PI / 2.0, -Math.PI * 2.0, 0.004);
        if (detail == 2) {
            arc(out, 0.72, 0.0, Math.PI * 2.0, 0.004);
            arc(out, 0.86, Math.PI, -Math.PI * 2.0, 0.003);
        }

        // Star-gear facets, drawn in interleaved order.
        int facets = small ? 12 : 24;
        double ra = small ? 0.61 : band ? 0.77 : 0.58;
        double rb = small ? 0.88 : band ? 0.91 : 0.84;
        for (int k = 0; k < facets; k++) {
            // Slots are visited in interleaved order. With 12 facets, k = 0, 1, 2, 3 maps to j =
            // 0, 6, 1, 7, alternating between opposite halves of the ring, and every slot is still
            // visited once because the count is even.
            int j = k / 2 + (k % 2) * (facets / 2);
            double a = Math.PI * 2.0 * j / facets;
            double step = Math.PI * 2.0 / facets;
            // Each facet is a V-shaped tooth: it starts at the inner radius at angle a, goes out
            // to the outer radius at the midpoint angle, and comes back to the inner radius at the
            // next slot's angle.
            stroke(out, 0.004, polar(ra, a), polar(rb, a + step * 0.5), polar(ra, a + step));
        }

        // A band of glyphs around the ring, also drawn in interleaved order.
        int glyphs = small ? 12 : band ? 24 : 48;
        double row = small ? 0.735 : band ? 0.835 : 0.905;
        for (int k = 0; k < glyphs; k++) {
            int j = k / 2 + (k % 2) * (glyphs / 2);
            double a = Math.PI * 2.0 * j / glyphs;
            double w = small ? 0.027 : band ? 0.018 : 0.012;
            double h = small ? 0.035 : band ? 0.025 : 0.021;
            // The glyph body is an open four-point outline that reaches w either side along the
            // ring and h inward and outward.
            stroke(out, small ? 0.005 : 0.003,
                   local(row, a, -w, -h), local(row, a, -w, h),
                   local(row, a, w, h * 0.35), local(row, a, w, -h));
            // Decorations depend on the slot j, not the visit order k. Every slot except those
            // with j % 3 == 1 gets a crossbar, and even slots also get an outward tick.
            if (j % 3 != 1) {
                stroke(out, 0.003,
                       local(row, a, -w, h * 0.05), local(row, a, w, h * 0.05));
            }
            if (j % 2 == 0) {
                stroke(out, 0.003,
                       local(row, a, 0.0, h), local(row, a, 0.0, h * 1.5));
            }
        }

        // Diamond marks spaced around their own ring.
        int marks = small ? 4 : 12;
        for (int i = 0; i < marks; i++) {
            double a = Math.PI * 2.0 * i / marks;
            double h = small ? 0.025 : 0.016;
            double moonRow = small ? 0.900 : band ? 0.965 : 0.790;
            // Five points bring the diamond back to its top vertex, giving four segments for each
            // mark.
            stroke(out, 0.004,
                   local(moonRow, a, 0.0, h), local(moonRow, a, h, 0.0),
                   local(moonRow, a, 0.0, -h), local(moonRow, a, -h, 0.0),
                   local(moonRow, a, 0.0, h));
        }
        if (detail == 2) {
            for (int i = 0; i < 8; i++) {
                double a = Math.PI * i / 4.0;
                // Detail 2 adds eight petals between radii 0.26 and 0.54, each spanning a 45
                // degree slice, plus eight radial spokes from 0.29 to 0.68.
                stroke(out, 0.0045, polar(0.26, a), polar(0.54, a + Math.PI / 8.0),
                       polar(0.26, a + Math.PI / 4.0));
                stroke(out, 0.003, polar(0.29, a), polar(0.68, a));
            }
        }
        for (int i = 0; i < 4; i++) {
            double a = Math.PI * i / 2.0;
            // At each of the four quarter angles, a tick crosses the outer rings from 0.94 to
            // 1.025, with a short crossbar at 1.008.
            stroke(out, 0.006, polar(0.94, a), polar(1.025, a));
            stroke(out, 0.004, local(1.008, a, -0.025, 0.0), local(1.008, a, 0.025, 0.0));
        }

        // The stroke list is copied into an immutable list, and length and segments are totals
        // over those same strokes.
        return new Pattern(List.copyOf(out), out.stream().mapToDouble(Stroke::length).sum(),
            out.stream().mapToInt(s -> s.points().size() - 1).sum());
    }

    private SovereignRitualSigils() {}
}
