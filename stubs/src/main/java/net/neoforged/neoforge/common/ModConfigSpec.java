// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec, written from the mod's callers.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A config layout: typed values with defaults, ranges and comments, grouped in sections. The spec
 * is bound to a TOML file by load(), which reads it through night-config, puts back defaults for
 * missing or invalid entries and writes the file when it had to correct anything.
 */
public class ModConfigSpec {
    private final Config specs;
    private final Config values;
    private final List<ValueSpec> all;
    private final LinkedHashMap<List<String>, String> sectionComments;
    private CommentedConfig loaded;
    private Path file;

    private ModConfigSpec(Config specs, Config values, List<ValueSpec> all,
                          LinkedHashMap<List<String>, String> sectionComments) {
        this.specs = specs;
        this.values = values;
        this.all = all;
        this.sectionComments = sectionComments;
    }

    /** Path to ValueSpec, nested by section. */
    public UnmodifiableConfig getSpec() {
        return specs.unmodifiable();
    }

    /** Path to ConfigValue, nested by section. */
    public UnmodifiableConfig getValues() {
        return values.unmodifiable();
    }

    public boolean isLoaded() {
        return loaded != null;
    }

    /** Reads the TOML file (or starts empty when there is none), corrects it, and writes it back if needed. */
    public void load(Path path) {
        CommentedConfig config;
        boolean exists = Files.exists(path);
        if (exists) {
            try (Reader reader = Files.newBufferedReader(path)) {
                config = new TomlParser().parse(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            config = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        }
        int fixed = correct(config);
        loaded = config;
        file = path;
        if (fixed > 0 || !exists) save();
    }

    /** Writes the current values back to the file they were loaded from. */
    public void save() {
        if (loaded == null || file == null) throw new IllegalStateException("Config is not loaded");
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                new TomlWriter().write(loaded, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Puts the default in place of every missing or invalid value, drops entries the spec doesn't
     * know, and sets the comments. Returns how many entries were changed.
     */
    public int correct(CommentedConfig config) {
        int changes = 0;
        for (ValueSpec spec : all) {
            Object value = config.get(spec.path);
            Object coerced = spec.coerce(value);
            // An out-of-range number is replaced by the default in this stub. NeoForge's
            // correction clamps it to the nearer bound instead. For example, 150 with range 0 ~
            // 100 becomes the default here but 100 in NeoForge.
            if (coerced == null || !spec.test(coerced)) {
                config.set(spec.path, spec.getDefault());
                changes++;
            } else if (!coerced.equals(value)) {
                config.set(spec.path, coerced);
            }
            config.setComment(spec.path, spec.fileComment());
        }
        changes += prune(config, new ArrayList<>());
        sectionComments.forEach((path, comment) -> {
            if (config.contains(path)) config.setComment(path, comment);
        });
        return changes;
    }

    private int prune(UnmodifiableConfig node, List<String> prefix) {
        int removed = 0;
        for (String key : new ArrayList<>(node.valueMap().keySet())) {
            List<String> path = new ArrayList<>(prefix);
            path.add(key);
            Object known = specs.get(path);
            Object value = node.valueMap().get(key);
            if (known == null) {
                ((Config) node).remove(Collections.singletonList(key));
                removed++;
            } else if (known instanceof Config && value instanceof UnmodifiableConfig child) {
                removed += prune(child, path);
            } else if (known instanceof Config) {
                ((Config) node).remove(Collections.singletonList(key));
                removed++;
            }
        }
        return removed;
    }

    Object read(ValueSpec spec) {
        if (loaded == null) return spec.getDefault();
        Object value = spec.coerce(loaded.get(spec.path));
        return value == null ? spec.getDefault() : value;
    }

    void write(ValueSpec spec, Object value) {
        if (loaded == null) throw new IllegalStateException("Cannot set config value before config is loaded.");
        loaded.set(spec.path, value);
    }

    private static Config tree() {
        return Config.of(LinkedHashMap::new, com.electronwill.nightconfig.core.InMemoryFormat.withUniversalSupport());
    }

    /** Lays out sections and values, then builds the spec. */
    public static class Builder {
        private final Config specs = tree();
        private final Config values = tree();
        private final List<ValueSpec> all = new ArrayList<>();
        private final List<ConfigValue<?>> made = new ArrayList<>();
        private final LinkedHashMap<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> current = new ArrayList<>();
        private String comment;

        public Builder() {
        }

        public Builder comment(String text) {
            comment = comment == null ? text : comment + "\n" + text;
            return this;
        }

        public Builder push(String section) {
            List<String> path = new ArrayList<>(current);
            path.addAll(split(section));
            if (comment != null) sectionComments.put(path, " " + comment.replace("\n", "\n "));
            comment = null;
            current.clear();
            current.addAll(path);
            return this;
        }

        public Builder pop() {
            if (current.isEmpty()) throw new IllegalStateException("pop() without push()");
            current.remove(current.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(), path, defaultValue, null, null);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(), path, defaultValue, null, null);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(), path, defaultValue, null, validator);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(), path, defaultValue, new Range<>(Integer.class, min, max), null);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(), path, defaultValue, new Range<>(Double.class, min, max), null);
        }

        /** A list whose every element must pass the validator; an empty list is allowed. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path,
                Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            Predicate<Object> check = value -> value instanceof List<?> list
                    && list.stream().allMatch(elementValidator);
            return add(new ConfigValue<>(), String.join(".", path), List.copyOf(defaultSupplier.get()), null, check);
        }

        private <T, V extends ConfigValue<T>> V add(V value, String name, T defaultValue, Range<?> range,
                                                   Predicate<Object> validator) {
            List<String> path = new ArrayList<>(current);
            path.addAll(split(name));
            if (specs.contains(path)) throw new IllegalArgumentException("Config value defined twice: " + path);
            ValueSpec spec = new ValueSpec(List.copyOf(path), Objects.requireNonNull(defaultValue, name),
                    comment, range, validator);
            comment = null;
            value.spec = spec;
            specs.set(path, spec);
            values.set(path, value);
            all.add(spec);
            made.add(value);
            return value;
        }

        public ModConfigSpec build() {
            if (!current.isEmpty()) throw new IllegalStateException("Missing pop() for " + current);
            ModConfigSpec spec = new ModConfigSpec(specs, values, List.copyOf(all), sectionComments);
            for (ConfigValue<?> value : made) value.owner = spec;
            return spec;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    /** The rules of one value: default, comment, range and validator. */
    public static class ValueSpec {
        private final List<String> path;
        private final Object defaultValue;
        private final String comment;
        private final Range<?> range;
        private final Predicate<Object> validator;

        ValueSpec(List<String> path, Object defaultValue, String comment, Range<?> range, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.range = range;
            this.validator = validator;
        }

        public String getComment() {
            return comment;
        }

        public Object getDefault() {
            return defaultValue;
        }

        public Range<?> getRange() {
            return range;
        }

        /** True when the value has the default's type, lies in the range and passes the validator. */
        public boolean test(Object value) {
            if (value == null) return false;
            if (defaultValue instanceof List<?> ? !(value instanceof List<?>)
                    : !defaultValue.getClass().isInstance(value)) return false;
            if (range != null && !range.test(value)) return false;
            return validator == null || validator.test(value);
        }

        /** Numbers read from TOML come back as Integer, Long or Double; bring them to the default's type. */
        Object coerce(Object value) {
            if (value instanceof Number n && !defaultValue.getClass().isInstance(value)) {
                if (defaultValue instanceof Integer && n.longValue() == n.doubleValue()
                        && n.longValue() >= Integer.MIN_VALUE && n.longValue() <= Integer.MAX_VALUE) return n.intValue();
                if (defaultValue instanceof Double) return n.doubleValue();
            }
            return value;
        }

        String fileComment() {
            StringBuilder text = new StringBuilder();
            if (comment != null) text.append(' ').append(comment.replace("\n", "\n "));
            if (range != null) text.append(text.length() > 0 ? "\n" : "").append(" Range: ").append(range);
            else text.append(text.length() > 0 ? "\n" : "").append(" Default: ").append(defaultValue);
            return text.toString();
        }
    }

    /** Inclusive bounds of a number. */
    public static class Range<V extends Comparable<? super V>> {
        private final Class<V> type;
        private final V min;
        private final V max;

        Range(Class<V> type, V min, V max) {
            this.type = type;
            this.min = min;
            this.max = max;
        }

        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }

        public boolean test(Object value) {
            if (!type.isInstance(value)) return false;
            V v = type.cast(value);
            if (v instanceof Double d && d.isNaN()) return false;
            return v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
        }

        @Override
        public String toString() {
            if (type == Integer.class) {
                if (max.equals(Integer.MAX_VALUE)) return "> " + min;
                if (min.equals(Integer.MIN_VALUE)) return "< " + max;
            }
            return min + " ~ " + max;
        }
    }

    /** A value of the spec; get() reads the loaded file, or the default before loading. */
    public static class ConfigValue<T> implements Supplier<T> {
        ValueSpec spec;
        ModConfigSpec owner;

        ConfigValue() {
        }

        public List<String> getPath() {
            return spec.path;
        }

        @SuppressWarnings("unchecked")
        public T get() {
            // Before build() or before load(), this stub returns the default. NeoForge's get()
            // throws when the spec is not built or no config is loaded yet.
            return owner == null ? (T) spec.getDefault() : (T) owner.read(spec);
        }

        @SuppressWarnings("unchecked")
        public T getDefault() {
            return (T) spec.getDefault();
        }

        public void set(T value) {
            if (owner == null) throw new IllegalStateException("Cannot set config value before spec is built.");
            owner.write(spec, value);
        }

        @Override
        public String toString() {
            return String.join(".", spec.path) + "=" + get();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue() {
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue() {
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue() {
        }
    }
}
