// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeSystem, written from the mod's callers.
package net.minecraft.world.attribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.timeline.Timeline;

/** Layers of environment values (sky colour, clouds...) a level's renderer reads. */
public class EnvironmentAttributeSystem {
    private final Map<EnvironmentAttribute<?>, List<UnaryOperator<?>>> constantLayers;
    private final List<Map.Entry<Holder<Timeline>, ClockManager>> timelineLayers;

    private EnvironmentAttributeSystem(Builder b) {
        this.constantLayers = b.constantLayers;
        this.timelineLayers = b.timelineLayers;
    }

    public static Builder builder() { return new Builder(); }

    /** Hook where the host adds the per-level layers (mods inject at its return). */
    public static void addDynamicLayers(Builder builder, Level level) {}

    /**
     * Only the constant layers are folded into the result, in the order they were added. In the
     * game, timeline layers also change attribute values over time; this stub keeps them but never
     * reads them here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> attribute) {
        T value = attribute.defaultValue();
        for (UnaryOperator<?> op : constantLayers.getOrDefault(attribute, List.of())) value = ((UnaryOperator<T>) op).apply(value);
        return value;
    }
    public List<Map.Entry<Holder<Timeline>, ClockManager>> timelineLayers() { return timelineLayers; }

    public static class Builder {
        private final Map<EnvironmentAttribute<?>, List<UnaryOperator<?>>> constantLayers = new LinkedHashMap<>();
        private final List<Map.Entry<Holder<Timeline>, ClockManager>> timelineLayers = new ArrayList<>();

        public <T> Builder addConstantLayer(EnvironmentAttribute<T> attribute, UnaryOperator<T> layer) {
            constantLayers.computeIfAbsent(attribute, a -> new ArrayList<>()).add(layer);
            return this;
        }
        public Builder addTimelineLayer(Holder<Timeline> timeline, ClockManager clocks) {
            timelineLayers.add(Map.entry(timeline, clocks));
            return this;
        }
        public EnvironmentAttributeSystem build() { return new EnvironmentAttributeSystem(this); }
    }
}
