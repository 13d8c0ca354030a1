package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One custom ruin, read from its settings.
 *
 * <p>Values are coerced rather than rejected: a mistyped value falls back to its default and is
 * listed as a {@link #read problem}.</p>
 *
 * @param name         the ruin's name
 * @param spawn        how the ruin may appear
 * @param dimensions   dimensions it may sit in; {@code *} means every dimension
 * @param biomes       biome ids, or {@code #namespace:tag}; empty means any
 * @param exceptBiomes biome ids or tags the ruin never appears in
 * @param coordinates  fixed positions used by a {@code coordinates} spawn
 * @param distance     the average gap between ruins, in blocks
 * @param chance       percent that good ground actually produces a ruin
 * @param limit        the most ruins this world may hold; {@code 0} is unlimited
 * @param foundation   material for the foundation; {@code auto} by default
 */
public record CustomRuinSettings(
        boolean enabled, String name, Spawn spawn, List<String> dimensions, List<String> biomes, List<String> exceptBiomes,
        List<Spot> coordinates, int distance, double chance, int limit, Height height, int offsetY, int minY, int maxY,
        int slope, boolean water, int rotation, boolean air, String foundation, boolean clearTrees, boolean avoidStructures,
        boolean unexplored, boolean restorable, int seconds, boolean camera, boolean allLights,
        String message, List<String> rewards, List<Piece> ruined, List<Piece> restored,
        int restoredX, int restoredY, int restoredZ, List<String> replaces) {

    /** How the ruin chooses its ground. */
    public enum Spawn { BIOMES, COORDINATES, BOTH, NONE }

    /** How the ruin finds its floor. */
    public enum Height { SURFACE, OCEAN_FLOOR, CAVE, RANGE }

    /** A fixed position. {@code null} {@link #y} means stand on the ground. */
    public record Spot(int x, Integer y, int z) { }

    /** One part file and its offset. */
    public record Piece(String file, int x, int y, int z) { }

    public static final int MIN_DISTANCE = 64;
    public static final int MAX_DISTANCE = 100000;

    public boolean byBiome() { return spawn == Spawn.BIOMES || spawn == Spawn.BOTH; }

    public boolean byCoordinates() { return spawn == Spawn.COORDINATES || spawn == Spawn.BOTH; }

    /** Common names of vanilla structures mapped to their structure ids. */
    private static final Map<String, String> STRUCTURES = Map.of(
            "minecraft:jungle_temple", "minecraft:jungle_pyramid",
            "minecraft:desert_temple", "minecraft:desert_pyramid",
            "minecraft:witch_hut", "minecraft:swamp_hut",
            "minecraft:ocean_monument", "minecraft:monument",
            "minecraft:woodland_mansion", "minecraft:mansion");

    public boolean inDimension(String dimension) { return dimensions.contains("*") || dimensions.contains(dimension); }

    public boolean inBiome(String biome, Collection<String> tags) {
        // An empty biome list admits every biome, but an exception always wins.
        return (biomes.isEmpty() || named(biomes, biome, tags)) && !named(exceptBiomes, biome, tags);
    }

    private static boolean named(List<String> ids, String biome, Collection<String> tags) {
        for (String id : ids) {
            // Tag entries are compared without their "#", so tags must hold bare ids.
            if (id.startsWith("#") ? tags.contains(id.substring(1)) : id.equals(biome)) return true;
        }
        return false;
    }

    /** Ruins with the same terrain requirements share a key. */
    public int terrainKey() {
        // Equal settings give equal keys, but a hash can collide, so a shared key does not prove
        // equal terrain. Distance, chance and name are not part of it.
        return Objects.hash(height, offsetY, minY, maxY, slope, water, avoidStructures,
                unexplored, biomes, exceptBiomes, ruined);
    }

    /** The structure id for a common structure name, or {@code null} if it has none. */
    public static String structureName(String id) {
        return STRUCTURES.get(id);
    }

    public static CustomRuinSettings read(Function<String, Object> source, String defaultName, List<String> problems) {
        Reader r = new Reader(source, problems);

        ArrayList<String> replaces = new ArrayList<>();
        // Names are normalized first, so "jungle_temple" becomes "minecraft:jungle_temple" and
        // then "minecraft:jungle_pyramid".
        for (String id : ids(r.texts("where.replaces", List.of()))) replaces.add(STRUCTURES.getOrDefault(id, id));

        // A ruin that replaces structures does not spawn on its own unless where.spawn says so.
        String fallback = !replaces.isEmpty() && source.apply("where.spawn") == null ? "none" : "biomes";
        Spawn spawn = r.choice("where.spawn", fallback, Spawn.class);

        ArrayList<Spot> spots = new ArrayList<>();
        for (String text : r.texts("where.coordinates", List.of())) {
            Spot spot = CustomRuinRules.coordinate(text);
            // An unreadable position is reported and skipped; the rest are kept.
            if (spot == null) {
                problems.add("where.coordinates: \"" + text + "\" is not a position. Write \"x y z\", or \"x ~ z\" to stand on the ground.");
                continue;
            }
            spots.add(spot);
        }
        // Only warns. The spawn mode is kept even with no positions.
        if ((spawn == Spawn.COORDINATES || spawn == Spawn.BOTH) && spots.isEmpty()) {
            problems.add("where.spawn uses coordinates, but where.coordinates lists none.");
        }

        int rotation = r.rotation();
        int minY = r.whole("placement.min_y", 0, -2032, 2031);
        int maxY = r.whole("placement.max_y", 64, -2032, 2031);
        // Swapping keeps minY <= maxY for everything that reads them.
        if (minY > maxY) { problems.add("placement.min_y is above placement.max_y; they were swapped."); int t = minY; minY = maxY; maxY = t; }

        // No key is a zero offset. A value that is not three whole numbers warns and is reset.
        List<String> offset = r.texts("files.restored_offset", List.of());
        int ox = 0, oy = 0, oz = 0;
        if (!offset.isEmpty()) try {
            // A wrong count throws the same exception as a bad number, so both give one warning.
            if (offset.size() != 3) throw new NumberFormatException();
            ox = Integer.parseInt(offset.get(0));
            oy = Integer.parseInt(offset.get(1));
            oz = Integer.parseInt(offset.get(2));
        } catch (NumberFormatException e) {
            problems.add("files.restored_offset must be three whole numbers, such as [0, -1, 0].");
            // Resets all three, so a list that fails partway never keeps its first parsed values.
            ox = oy = oz = 0;
        }

        // Rewards are checked here so a mistyped line is reported while reading.
        ArrayList<String> rewards = new ArrayList<>();
        for (String text : r.texts("restoration.rewards", List.of())) {
            // A "#" line is refused even when it parses, so rewards hold plain items only.
            if (AttunementRecipeRules.parse(text) == null || text.startsWith("#")) {
                problems.add("restoration.rewards: \"" + text + "\" is not an item. Write \"minecraft:diamond\" or \"minecraft:diamond x3\".");
            } else rewards.add(text);
        }

        return new CustomRuinSettings(
                r.flag("enabled", true), r.text("name", defaultName), spawn,
                ids(r.texts("where.dimensions", List.of("minecraft:overworld"))),
                ids(r.texts("where.biomes", List.of())), ids(r.texts("where.except_biomes", List.of())), List.copyOf(spots),
                r.whole("frequency.average_distance", 600, MIN_DISTANCE, MAX_DISTANCE),
                r.number("frequency.chance", 100, 0, 100),
                r.whole("frequency.limit", 0, 0, 100_000),
                r.choice("placement.height", "surface", Height.class),
                r.whole("placement.offset_y", 0, -256, 256),
                minY, maxY,
                r.whole("placement.max_slope", 8, -1, 256),
                r.flag("placement.on_water", false), rotation,
                r.flag("placement.air", true), r.text("placement.foundation", "auto"),
                r.flag("placement.clear_trees", true), r.flag("placement.avoid_structures", true), r.flag("placement.only_unexplored", true),
                r.flag("restoration.enabled", true), r.whole("restoration.seconds", 20, 3, 120),
                r.flag("restoration.camera", true), r.flag("restoration.needs_all_five_lights", false),
                r.text("restoration.message", ""),
                List.copyOf(rewards),
                pieces(r.texts("files.ruined", List.of("ruined.nbt")), "files.ruined", problems),
                pieces(r.texts("files.restored", List.of("restored.nbt")), "files.restored", problems),
                ox, oy, oz, List.copyOf(replaces));
    }

    /** Normalizes ids and {@code #tags}, adding the {@code minecraft} namespace where none is given. */
    private static List<String> ids(List<String> raw) {
        ArrayList<String> out = new ArrayList<>();
        for (String text : raw) {
            String id = text.trim().toLowerCase(Locale.ROOT);
            if (id.isEmpty()) continue;
            boolean tag = id.startsWith("#");
            if (tag) id = id.substring(1);
            // "*" stays bare so inDimension can match it. "#forest" becomes "#minecraft:forest".
            if (!id.equals("*") && id.indexOf(':') < 0) id = "minecraft:" + id;
            out.add(tag ? "#" + id : id);
        }
        return List.copyOf(out);
    }

    /**
     * A file name, optionally followed by an x y z offset: {@code part.nbt 31 15 56}. Names that
     * could leave the folder are rejected.
     */
    private static List<Piece> pieces(List<String> raw, String key, List<String> problems) {
        ArrayList<Piece> out = new ArrayList<>();
        for (String text : raw) {
            String file = text.trim();
            int x = 0, y = 0, z = 0;
            // The lazy name with a trailing offset splits "part.nbt 31 15 56" and keeps spaces
            // inside the name. At most four digits per number keeps parseInt from overflowing.
            // Text without a full x y z offset stays whole as the file name with offset 0 0 0.
            Matcher matcher = Pattern.compile("(.+?)\\s+(-?\\d{1,4})[ ,]+(-?\\d{1,4})[ ,]+(-?\\d{1,4})").matcher(file);
            if (matcher.matches()) {
                file = matcher.group(1);
                x = Integer.parseInt(matcher.group(2));
                y = Integer.parseInt(matcher.group(3));
                z = Integer.parseInt(matcher.group(4));
            }
            // The check runs after the offset is stripped, so only the name is tested. A rejected
            // entry is dropped, not replaced.
            if (file.isEmpty() || file.contains("..") || file.contains("\\") || file.startsWith("/")) {
                problems.add(key + ": \"" + text + "\" must be a file name inside this folder, or a structure id from a data pack.");
                continue;
            }
            out.add(new Piece(file, x, y, z));
        }
        return List.copyOf(out);
    }

    /** Reads typed values, coercing to the default and collecting one problem per value it had to fix. */
    private static final class Reader {
        final Function<String, Object> source;
        final List<String> problems;

        Reader(Function<String, Object> source, List<String> problems) { this.source = source; this.problems = problems; }

        boolean flag(String key, boolean fallback) {
            Object value = source.apply(key);
            if (value == null) return fallback;
            if (value instanceof Boolean b) return b;
            String text = value.toString().trim().toLowerCase(Locale.ROOT);
            if (text.equals("true")) return true;
            if (text.equals("false")) return false;
            problems.add(key + " must be true or false; using " + fallback + ".");
            return fallback;
        }

        String text(String key, String fallback) {
            Object value = source.apply(key);
            return value == null || value.toString().isBlank() ? fallback : value.toString().trim();
        }

        double number(String key, double fallback, double low, double high) {
            Object value = source.apply(key);
            if (value == null) return fallback;
            try {
                double n = value instanceof Number q ? q.doubleValue() : Double.parseDouble(value.toString().trim().replace("%", ""));
                // Double.parseDouble accepts "NaN" and "Infinity", so those are treated as
                // non-numbers.
                if (!Double.isFinite(n)) throw new NumberFormatException();
                if (n < low || n > high) {
                    // Out-of-range values are clamped, not reset. Chance 150 becomes 100 with a
                    // warning.
                    double kept = Math.max(low, Math.min(high, n));
                    problems.add(key + " must be between " + plain(low) + " and " + plain(high) + "; using " + plain(kept) + ".");
                    return kept;
                }
                return n;
            } catch (NumberFormatException e) {
                problems.add(key + " must be a number; using " + plain(fallback) + ".");
                return fallback;
            }
        }

        /**
         * Clamps before rounding, and the bounds are ints, so the result stays in range. 600.5
         * becomes 601.
         */
        int whole(String key, int fallback, int low, int high) { return (int) Math.round(number(key, fallback, low, high)); }

        /**
         * Prints 100 rather than 100.0 in messages.
         */
        private static String plain(double n) { return n == Math.rint(n) ? Long.toString((long) n) : Double.toString(n); }

        /** A single value or a list is accepted. */
        List<String> texts(String key, List<String> fallback) {
            Object value = source.apply(key);
            if (value == null) return fallback;
            ArrayList<String> out = new ArrayList<>();
            // Null and blank entries are skipped. A present but empty list gives an empty result,
            // not the fallback.
            if (value instanceof Collection<?> many) {
                for (Object entry : many) if (entry != null && !entry.toString().isBlank()) out.add(entry.toString().trim());
            } else if (!value.toString().isBlank()) out.add(value.toString().trim());
            return out;
        }

        <E extends Enum<E>> E choice(String key, String fallback, Class<E> type) {
            // Accepts spaces or hyphens for underscores and a plural on either side, so "ocean
            // floor" gives OCEAN_FLOOR and "biome" gives BIOMES. The fallback must be a lowercase
            // constant name, or Enum.valueOf below throws.
            String word = text(key, fallback).toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
            for (E candidate : type.getEnumConstants()) {
                if (candidate.name().equals(word) || (candidate.name() + "S").equals(word) || candidate.name().equals(word + "S")) return candidate;
            }
            ArrayList<String> names = new ArrayList<>();
            for (E candidate : type.getEnumConstants()) names.add("\"" + candidate.name().toLowerCase(Locale.ROOT) + "\"");
            problems.add(key + " must be " + String.join(", ", names) + "; using \"" + fallback + "\".");
            return Enum.valueOf(type, fallback.toUpperCase(Locale.ROOT));
        }

        int rotation() {
            String word = text("placement.rotation", "random").toLowerCase(Locale.ROOT);
            if (word.equals("random")) return -1;
            if (word.equals("none")) return 0;
            // Returns quarter turns, so "180" gives 2. -1 means random, and "none" equals "0".
            if (Set.of("0", "90", "180", "270").contains(word)) return Integer.parseInt(word) / 90;
            problems.add("placement.rotation must be \"random\", \"none\", 90, 180 or 270; using \"random\".");
            return -1;
        }
    }
}
