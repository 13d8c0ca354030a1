package com.dorrolia.scorchedarchitect.core;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure coordinate, placement-hash, quarter-turn rotation, and anchoring rules for procedural ruins. */
public final class CustomRuinRules {
    public static final int ATTEMPTS = 16;
    /**
     * Optional brackets or parentheses, and a middle y that may be "~". Up to 8 digits for x and
     * z, so parseInt cannot overflow.
     */
    private static final Pattern POSITION = Pattern.compile(
            "\\[?\\(?\\s*(-?\\d{1,8})\\s*[, ]\\s*(?:(~|-?\\d{1,5})\\s*[, ]\\s*)?(-?\\d{1,8})\\s*\\)?\\]?");

    private CustomRuinRules() {}

    /** Accepts three- and two-number forms with comma or space delimiters, or null. */
    public static CustomRuinSettings.Spot coordinate(String text) {
        // Whitespace is collapsed so runs of spaces fit the single-space delimiter. A null text
        // throws NullPointerException.
        Matcher m = POSITION.matcher(text.trim().replaceAll("\\s+", " "));
        if (!m.matches()) return null;
        int x = Integer.parseInt(m.group(1)), z = Integer.parseInt(m.group(3));
        // Rejects x or z beyond ±29,999,000.
        if (Math.abs(x) > 29_999_000 || Math.abs(z) > 29_999_000) return null;
        String y = m.group(2);
        // A missing y or "~" yields a null y.
        return new CustomRuinSettings.Spot(x, y == null || y.equals("~") ? null : Integer.valueOf(y), z);
    }

    private static long mix(long v) {
        v = (v ^ (v >>> 30)) * -4658895280553007687L;
        v = (v ^ (v >>> 27)) * -7723592293110705685L;
        return v ^ (v >>> 31);
    }

    private static long hash(long world, String id, int cx, int cz, int salt) {
        long h = world;
        // cx and cz are widened to long by the long multipliers, so the products do not overflow
        // in int arithmetic.
        for (int i = 0; i < id.length(); i++) h = h * 31 + id.charAt(i);
        return mix(mix(mix(h) + cx * -7046029254386353131L)
                + cz * -4417276706812531889L + salt * 1609587929392839161L);
    }

    /**
     * Top 53 bits scaled into [0, 1).
     */
    private static double unit(long h) { return (h >>> 11) * 0x1.0p-53; }

    /** Stable per-cell spawn decision; {@code chance} is a percentage. */
    public static boolean chosen(long world, String id, int cx, int cz, double chance) {
        // Salt -1 here, attempts 0 to ATTEMPTS-1 in place, and 1000+salt in roll keep the streams
        // apart while attempts stay below 1000 and salts stay non-negative.
        return unit(hash(world, id, cx, cz, -1)) * 100 < chance;
    }

    /** Position within the first 3/4 of the cell, plus yaw {@code 0..3}. */
    public static int[] place(long world, String id, int distance, int cx, int cz, int attempt) {
        long h = hash(world, id, cx, cz, attempt);
        // Distance 32 gives an offset range of 24; a distance below 2 still gives 1.
        int usable = Math.max(1, distance * 3 / 4);
        return new int[]{cx * distance + (int) (unit(h) * usable),
                cz * distance + (int) (unit(mix(h + 1)) * usable), (int) (unit(mix(h + 2)) * 4)};
    }

    /** Independent deterministic roll in [0,1). */
    public static double roll(long world, String id, int x, int z, int salt) {
        return unit(hash(world, id, x, z, 1000 + salt));
    }

    /** Output x coordinate of rotating an input {@code (x,z)} on a {@code sizeX x sizeZ} plan. */
    public static int turnX(int x, int z, int sizeX, int sizeZ, int turn) {
        return switch (turn & 3) {
            // Quarter turn: on a 5x3 plan, (0,0) maps to x = 2. After a turn of 1 or 3, x ranges
            // over sizeZ.
            case 1 -> sizeZ - 1 - z;
            case 2 -> sizeX - 1 - x;
            case 3 -> z;
            default -> x;
        };
    }

    public static int turnZ(int x, int z, int sizeX, int sizeZ, int turn) {
        return switch (turn & 3) {
            case 1 -> x;
            case 2 -> sizeZ - 1 - z;
            case 3 -> sizeX - 1 - x;
            default -> z;
        };
    }

    /** Returns {median floor target, sampled terrain range}. */
    public static int[] lie(int[] heights) {
        // Cloned so the caller's array stays unsorted. An empty array throws; even lengths take
        // the upper median, so length 4 uses index 2.
        int[] h = heights.clone();
        Arrays.sort(h);
        return new int[]{h[h.length / 2], h[h.length - 1] - h[0]};
    }
}
