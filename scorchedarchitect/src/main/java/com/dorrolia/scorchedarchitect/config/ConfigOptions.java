/*
 * Flattens the server or client NeoForge config spec into a sorted map from dotted key to Option,
 * where each Option pairs the live ConfigValue with its ValueSpec and supplies the label,
 * category, bounds text and text parser for an editing screen. options walks the spec tree through
 * collect and removes a fixed set of keys, and it builds a new map on every call. validate turns a
 * key-to-text edit set into parsed values without touching the config. apply first validates, then
 * snapshots the affected values, sets them all and optionally saves, and it writes the snapshot
 * back if any of that throws.
 */
package com.dorrolia.scorchedarchitect.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.dorrolia.scorchedarchitect.core.AttunementRecipeRules;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Typed UI view over NeoForge config specs.
 */
public final class ConfigOptions {
    /**
     * Key of the ritual ingredient list, which gets its own title, bounds text, per-entry
     * validation and canonical form in parse.
     */
    public static final String RECIPE = "attunementRitual.ingredients";

    private ConfigOptions() {
    }

    /**
     * One editable setting: key is the full dotted path, value is the live handle that is read and
     * written, and spec supplies the default, range, comment and test.
     */
    public record Option(String key, ModConfigSpec.ConfigValue<?> value,
                         ModConfigSpec.ValueSpec spec) {
        /**
         * Nine keys have fixed labels; any other key is labelled by its last path segment through
         * human, so "x.maxRadius" becomes "Max Radius".
         */
        public String title() {
            if (key.equals(RECIPE)) return "Ritual offerings (each pedestal)";
            if (key.equals("bossDamageItems.whitelist")) return "Allowed boss weapons (whitelist)";
            if (key.equals("bossDamageItems.blacklist")) return "Blocked boss weapons (blacklist)";
            if (key.equals("armor.requireSovereignAttunement"))
                return "Require Sovereign Attunement";
            if (key.equals("armor.missingArmorGraceTicks")) return "Fracture grace ticks";
            if (key.equals("armor.fractureDamagePercentPerSecond"))
                return "Fracture damage (% max HP / second)";
            if (key.equals("arenaSurvival.healingPercentPerSecond"))
                return "Healing cap (% max HP / second)";
            if (key.equals("armor.missingArmorIntervalTicks")) return "Fracture pulse interval";
            if (key.equals("exploration.dropSoulboundItems")) return "Force arena inventory drops";
            // With no dot, lastIndexOf gives -1 and the whole key is used.
            String name = key.substring(key.lastIndexOf('.') + 1);
            return human(name);
        }

        /**
         * Groups settings for display: one kappa lighting prefix, four accessibility subgroups,
         * and otherwise the humanized text before the first dot.
         */
        public String category() {
            if (key.startsWith("finalWorldEffects.kappaLighting."))
                return "Kappa lighting";
            if (key.startsWith("accessibility.")) {
                // The checks run in order, so a key containing both "Music" and "Boss" lands in
                // Music; only the camera test ignores case.
                if (key.contains("Music")) return "Music";
                if (key.toLowerCase(Locale.ROOT).contains("camera")
                        || key.contains("cinematic") || key.contains("Fov")
                        || key.contains("Shake")) return "Cameras and cinematics";
                if (key.contains("Boss") || key.contains("shieldCues"))
                    return "Interface and guidance";
                return "Visual effects";
            }
            return human(key.substring(0, key.indexOf('.')));
        }

        /**
         * Falls back to a generated sentence when the spec has no comment, such as "Controls
         * fracture grace ticks.".
         */
        public String description() {
            return Objects.toString(spec.getComment(),
                    "Controls " + title().toLowerCase(Locale.ROOT) + ".");
        }

        /**
         * Hint text chosen by the runtime type of the default; every String-valued option shows
         * the same fixed list of choices.
         */
        public String bounds() {
            if (spec.getDefault() instanceof String)
                return "generic / nether_fortress / bastion / end_city / desert_temple / "
                        + "jungle_temple / disabled";
            if (spec.getDefault() instanceof List<?>) {
                return key.equals(RECIPE)
                        ? "one item ID per offering slot with an optional amount, such as "
                        + "minecraft:end_stone x4 (twelve slots at most); empty = no offerings"
                        : key.startsWith("bossDamageItems.")
                        ? "item IDs / namespace:* / #item tags (24 max); "
                        + "empty disables this list"
                        : "comma-separated item IDs / #tag IDs (24 max); "
                                + "empty = default";
            }
            // A spec without a range is treated as a boolean for the hint.
            return spec.getRange() == null ? "true / false"
                    : spec.getRange().toString();
        }

        public String defaultText() {
            return format(spec.getDefault());
        }

        public String current() {
            return format(value.get());
        }

        /**
         * Lists are joined with ", ", which parse splits on again, so current() text can be fed
         * straight back into parse.
         */
        private static String format(Object value) {
            return value instanceof List<?> list
                    ? String.join(", ", list.stream().map(Object::toString).toList())
                    : String.valueOf(value);
        }

        /**
         * The type of the default picks the parser, so the shape of the new value always follows
         * the shape of the default.
         */
        public Object parse(String text) {
            Object sample = spec.getDefault();
            Object parsed;
            try {
                if (sample instanceof Boolean) {
                    // Boolean.parseBoolean would read any other text as false, so only exact
                    // lowercase true or false is accepted.
                    if (!(text.equals("true") || text.equals("false")))
                        throw new IllegalArgumentException();
                    parsed = Boolean.parseBoolean(text);
                } else if (sample instanceof Integer) {
                    parsed = Integer.parseInt(text);
                } else if (sample instanceof Double) {
                    double number = Double.parseDouble(text);
                    // parseDouble accepts "NaN" and "Infinity", so non-finite numbers are rejected
                    // here.
                    if (!Double.isFinite(number))
                        throw new IllegalArgumentException();
                    parsed = number;
                } else if (sample instanceof String) {
                    parsed = text.trim();
                } else if (sample instanceof List<?>) {
                    // The -1 limit keeps trailing empty entries: "a, b," gives ["a", "b", ""],
                    // while blank text gives an empty list.
                    List<String> entries = text.isBlank() ? List.of()
                            : Arrays.stream(text.split(",", -1))
                            .map(String::trim).toList();
                    // Empty recipe entries are skipped; any other unreadable entry throws
                    // EntryProblem so that its own message reaches the user.
                    if (key.equals(RECIPE)) {
                        for (String v : entries) {
                            if (!v.isEmpty()
                                    && !AttunementRecipeRules.valid(v))
                                throw new EntryProblem("could not read \""
                                        + v + "\". Write an item ID with an optional "
                                        + "amount, such as minecraft:end_stone x4");
                        }
                    }
                    // Every list is capped at 4096 characters and 24 entries, and entries in
                    // non-recipe lists must pass the checker for their list family.
                    if (text.length() > 4096 || entries.size() > 24
                            || !key.equals(RECIPE) && entries.stream().anyMatch(entry -> key
                            .startsWith("bossDamageItems.")
                            ? !ArchitectConfig.damageItemEntry(entry)
                            : !ArchitectConfig.armorEntry(entry)))
                        throw new IllegalArgumentException();
                    // Recipe entries are stored in their canonical form, not as typed.
                    parsed = key.equals(RECIPE)
                            ? AttunementRecipeRules.canonical(entries)
                            : entries;
                } else {
                    throw new IllegalArgumentException();
                }
            } catch (EntryProblem ex) {
                throw new IllegalArgumentException(title() + ": "
                        + ex.getMessage() + ".");
            } catch (RuntimeException ex) {
                throw new IllegalArgumentException(title() + ": enter " + bounds());
            }
            // The spec test runs outside the try, so a value that parses but is rejected here
            // reports "allowed range" instead of "enter".
            if (!spec.test(parsed))
                throw new IllegalArgumentException(title()
                        + ": allowed range " + bounds());
            return parsed;
        }

        /**
         * The unchecked cast relies on the caller passing a value produced by parse for this same
         * option.
         */
        @SuppressWarnings("unchecked")
        public void set(Object parsed) {
            ((ModConfigSpec.ConfigValue<Object>) value).set(parsed);
        }
    }

    /**
     * Underscores become spaces and a space is put before each capital that follows a lowercase
     * letter or digit; the first character is then upper-cased: "finalWorldEffects" becomes "Final
     * World Effects".
     */
    public static String human(String text) {
        String words = text.replace('_', ' ')
                .replaceAll("([a-z0-9])([A-Z])", "$1 $2");
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /**
     * The TreeMap sorts keys alphabetically. The removed keys are hidden from the screen, and
     * validate rejects them as unknown.
     */
    public static Map<String, Option> options(boolean server) {
        ModConfigSpec spec = server ? ArchitectConfig.SERVER : ArchitectConfig.CLIENT;
        TreeMap<String, Option> result = new TreeMap<>();
        collect(spec, spec.getValues(), "", result);
        result.keySet().removeAll(List.of(
                "balance.requireInfinityArmor",
                "armor.requireAllowedArmor", "armor.allowedHelmets",
                "armor.allowedChestPieces", "armor.allowedLeggings",
                "armor.allowedBoots"));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Recurses through nested sections, extending the dotted prefix at each level; only
     * ConfigValue leaves become Options, and each is paired with the spec entry at the same path.
     */
    private static void collect(ModConfigSpec spec, UnmodifiableConfig node,
                                String prefix, Map<String, Option> result) {
        node.valueMap().forEach((key, value) -> {
            String path = prefix + key;
            if (value instanceof ModConfigSpec.ConfigValue<?> v) {
                result.put(path, new Option(path, v,
                        (ModConfigSpec.ValueSpec) spec.getSpec().get(path)));
            } else if (value instanceof UnmodifiableConfig child) {
                collect(spec, child, path + ".", result);
            }
        });
    }

    public static Map<String, String> current(boolean server) {
        // Insertion order keeps the alphabetical order of options.
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        options(server).forEach((key, o) -> result.put(key, o.current()));
        return result;
    }

    /** Parse and validate the entire edit set but mutate nothing. */
    public static Map<String, Object> validate(boolean server,
                                               Map<String, String> values) {
        Map<String, Option> options = options(server);
        LinkedHashMap<String, Object> parsed = new LinkedHashMap<>();
        // Larger edit sets are refused before any entry is parsed.
        if (values.size() > 128)
            throw new IllegalArgumentException("Too many settings in one update.");
        // The first unknown key or bad value throws, and the partial result is discarded; the
        // parsed map keeps the caller's order.
        values.forEach((key, text) -> {
            Option o = options.get(key);
            if (o == null) throw new IllegalArgumentException(
                    "Unknown setting: " + key);
            parsed.put(key, o.parse(text));
        });
        return parsed;
    }

    /** All-or-nothing: restores the previous values if applying fails. */
    public static void apply(boolean server, Map<String, String> values,
                             boolean save) {
        ModConfigSpec spec = server ? ArchitectConfig.SERVER : ArchitectConfig.CLIENT;
        // An unloaded spec has no backing config to write to, so editing stops here.
        if (!spec.isLoaded())
            throw new IllegalArgumentException(
                    "Open a world before editing its rules.");
        // All parsing happens before any write, so a bad entry leaves every setting unchanged.
        Map<String, Object> parsed = validate(server, values);
        Map<String, Option> options = options(server);
        LinkedHashMap<String, Object> old = new LinkedHashMap<>();
        // Only the keys being changed are snapshotted, and this happens before the first set.
        parsed.forEach((key, value) -> old.put(key, options.get(key).value().get()));
        try {
            // A failing save also counts as a failure, so the in-memory values are rolled back
            // too.
            parsed.forEach((key, value) -> options.get(key).set(value));
            if (save) spec.save();
        } catch (RuntimeException ex) {
            // Restores the snapshot and rethrows the original exception; the restored values are
            // not saved again.
            old.forEach((key, value) -> options.get(key).set(value));
            throw ex;
        }
    }

    /**
     * Carries a user-facing message through parse's catch blocks, and only the recipe check
     * creates it.
     */
    private static final class EntryProblem extends RuntimeException {
        EntryProblem(String message) { super(message); }
    }
}
