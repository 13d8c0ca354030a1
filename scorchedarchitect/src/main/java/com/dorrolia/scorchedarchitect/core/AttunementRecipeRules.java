package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.ToIntFunction;
import java.util.regex.Pattern;

public final class AttunementRecipeRules {
    // Number of item slots a pedestal can show.
    public static final int MAX_SLOTS = 12;

    // Stack size assumed when counting the slots a recipe needs.
    public static final int STACK = 64;

    // Largest amount a single instruction may ask for.
    public static final int MAX_AMOUNT = MAX_SLOTS * STACK;

    private AttunementRecipeRules() {}

    public static final List<String> DEFAULT = List.of(
            "minecraft:netherite_ingot",
            "minecraft:end_stone",
            "minecraft:end_stone",
            "minecraft:end_stone",
            "minecraft:end_stone",
            "minecraft:nether_star");

    /** One instruction row. {@code amount = 1} renders as just {@code id}. */
    public record Ingredient(String id, int amount) {
        public boolean tag() { return id.startsWith("#"); }

        public String text() {
            return amount == 1 ? id : id + " x" + amount;
        }
    }

    /**
     * The trailing form is tried first, and its bare x needs whitespace before it, so ids
     * containing x are not split. Four digits can pass the pattern, so the range check below still
     * applies.
     */
    private static final Pattern TRAILING = Pattern.compile(
            "(\\S+?)(?:\\s*\\*\\s*|\\s+[x\\u00d7]\\s*|\\s+)(\\d{1,4})");
    private static final Pattern LEADING  = Pattern.compile(
            "(\\d{1,4})(?:\\s*\\*\\s*|\\s*[x\\u00d7]\\s+|\\s+)(\\S+)");

    /** Parse one instruction. Accepted forms: {@code id}, {@code id xN},
     * {@code id*N}, {@code id N}, and {@code N id}; tags begin with {@code #}.
     * Surrounding quotes are stripped. Item wildcards are rejected. */
    public static Ingredient parse(Object value) {
        if (!(value instanceof String raw) || raw.length() > 200) return null;

        String s = raw.trim().toLowerCase(Locale.ROOT);
        // A quote is stripped only when both ends carry the same quote character, so a lone quote
        // is kept.
        if (s.length() > 1 && (s.charAt(0) == '"' || s.charAt(0) == '\'')
                && s.charAt(s.length() - 1) == s.charAt(0)) {
            s = s.substring(1, s.length() - 1).trim();
        }

        String id = s;
        int amount = 1;

        var trail = TRAILING.matcher(s);
        var lead  = LEADING.matcher(s);
        // When neither form matches, the whole text becomes the id with amount 1, and
        // ItemFilterRules decides whether it is usable.
        if (trail.matches()) {
            id     = trail.group(1);
            amount = Integer.parseInt(trail.group(2));
        } else if (lead.matches()) {
            amount = Integer.parseInt(lead.group(1));
            id     = lead.group(2);
        }
        // This rejects zero and anything above MAX_AMOUNT (12 * 64 = 768), for example "end_stone
        // 5000".
        if (amount < 1 || amount > MAX_AMOUNT) return null;

        // Normalise the id only: "#GOLD_INGOTS" → "#minecraft:gold_ingots".
        boolean tag = id.startsWith("#");
        String body = tag ? id.substring(1) : id;
        if (body.indexOf(':') < 0) body = "minecraft:" + body;
        id = (tag ? "#" : "") + body;

        // Item wildcards are not accepted; ItemFilterRules owns the id grammar itself.
        if (body.indexOf('*') >= 0 || !ItemFilterRules.valid(id)) return null;

        return new Ingredient(id, amount);
    }

    public static boolean valid(Object value) { return parse(value) != null; }

    /** Parse every surviving instruction; invalid entries are ignored. */
    public static List<Ingredient> entries(List<?> written) {
        var out = new ArrayList<Ingredient>();
        for (var entry : written) {
            Ingredient in = parse(entry);
            if (in != null) out.add(in);
        }
        return List.copyOf(out);
    }

    /** Canonical text for valid instructions only. */
    public static List<String> canonical(List<?> written) {
        return entries(written).stream().map(Ingredient::text).toList();
    }

    /** Split instructions into slots of at most one stack each.
     * {@code stackSize} reports the stack limit for each instruction, so the
     * number of overflow slots depends on the item. */
    public static List<Ingredient> slots(List<Ingredient> parsed,
                                         ToIntFunction<Ingredient> stackSize) {
        var out = new ArrayList<Ingredient>();
        for (var in : parsed) {
            // The floor of 1 keeps a zero or negative stack size from looping forever. For
            // example, 100 with a stack of 64 gives slots of 64 and 36.
            int stack = Math.max(1, stackSize.applyAsInt(in));
            int left = in.amount();
            while (left > 0) {
                int pieces = Math.min(stack, left);
                out.add(new Ingredient(in.id(), pieces));
                left -= pieces;
            }
        }
        return out;
    }

    /** Collapse duplicate ids in first-seen order, summing their amounts. */
    public static List<Ingredient> totals(List<Ingredient> parsed) {
        var merged = new LinkedHashMap<String, Integer>();
        // Amounts for the same id are summed, and LinkedHashMap keeps the first-seen order.
        for (var in : parsed) merged.merge(in.id(), in.amount(), Integer::sum);
        var out = new ArrayList<Ingredient>();
        merged.forEach((id, amount) -> out.add(new Ingredient(id, amount)));
        return out;
    }

    /** Operator-facing rejection text, null when every entry is usable. Blank
     * entries are skipped. Also rejects recipes that need more slots than a
     * pedestal can show. */
    public static String problem(List<?> written) {
        for (var w : written) {
            // Blank strings are skipped here, but entries() drops them silently anyway.
            if (w instanceof String s && s.isBlank()) continue;
            if (parse(w) == null) return "Could not read \"" + w
                    + "\". Write an item ID with an optional amount, such as minecraft:end_stone x4.";
        }
        // The slot count assumes every item stacks to STACK, whatever its real limit.
        int needed = slots(entries(written), in -> STACK).size();
        return needed > MAX_SLOTS
                ? "These offerings need " + needed + " slots; a pedestal can show " + MAX_SLOTS + "."
                : null;
    }

    /** Shortfall per slot; slots without a match count as fully missing. */
    public static int[] lack(List<Ingredient> parsed, int[] supplied, boolean[] given) {
        var out = new int[parsed.size()];
        for (int i = 0; i < out.length; i++) {
            // The short-circuit reads given[i] only when supplied has an entry at i, so given must
            // be at least as long as supplied.
            out[i] = i < supplied.length && given[i]
                    ? Math.max(0, parsed.get(i).amount() - supplied[i])
                    : parsed.get(i).amount();
        }
        return out;
    }

    public static boolean satisfied(int[] lack) {
        for (int n : lack) if (n > 0) return false;
        return true;
    }

    /** Top-left corners of the slots around the centre (120, 68). Six slots use
     * a fixed hexagon; all other counts are spread evenly along an ellipse. */
    public static int[][] layout(int n) {
        if (n == 6) return new int[][] {{112,22},{72,41},{152,41},{72,79},{152,79},{112,98}};
        var at = new int[Math.max(0, n)][2];

        if (n <= 0) return at;

        // Sample the ellipse's arc length so adjacent slots end up evenly spaced.
        double rx = n <= 8 ? 40.0 : 84.0;
        double ry = 38.0;
        int samples = 2880;
        double[] run = new double[samples + 1];
        double px = 0;
        double py = -ry;
        // run[k] is the arc length from the top of the ellipse. Angles grow clockwise on screen,
        // so slot 0 sits at the top.
        for (int k = 1; k <= samples; k++) {
            double angle = 2.0 * Math.PI * k / samples;
            double x = rx * Math.sin(angle);
            double y = -ry * Math.cos(angle);
            run[k] = run[k - 1] + Math.hypot(x - px, y - py);
            px = x;
            py = y;
        }

        int k = 0;
        for (int i = 0; i < n; i++) {
            double want = run[samples] * i / n;
            while (k < samples && run[k] < want) k++;
            double angle = 2.0 * Math.PI * k / samples;
            // Subtracting 8 turns the computed centre into the slot's top-left corner.
            at[i][0] = (int) Math.round(120 + rx * Math.sin(angle)) - 8;
            at[i][1] = (int) Math.round(68 - ry * Math.cos(angle)) - 8;
        }
        return at;
    }
}
