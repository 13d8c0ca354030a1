// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType, written from the mod's callers.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

/** A typed component key; the codec (when there is one) stores its values in item NBT. */
public final class DataComponentType<T> {
    private final String name;
    private final Codec<T> codec;

    private DataComponentType(String name, Codec<T> codec) {
        this.name = name;
        this.codec = codec;
    }

    public static <T> Builder<T> builder() { return new Builder<>(); }

    public Codec<T> codec() { return codec; }
    public String name() { return name; }
    @Override public String toString() { return name; }

    public static class Builder<T> {
        private Codec<T> codec;
        private String name = "component";

        public Builder<T> persistent(Codec<T> codec) { this.codec = codec; return this; }
        public Builder<T> name(String name) { this.name = name; return this; }
        public DataComponentType<T> build() { return new DataComponentType<>(name, codec); }
    }
}
