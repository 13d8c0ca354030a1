// Stand-in for Minecraft's net.minecraft.client.OptionInstance, written from the mod's callers.
package net.minecraft.client;

import java.util.function.Consumer;

/** One setting: a value with a default. */
public class OptionInstance<T> {
    private final String key;
    private T value;
    private final Consumer<T> onChange;

    public OptionInstance(String key, T initial) { this(key, initial, v -> {}); }
    public OptionInstance(String key, T initial, Consumer<T> onChange) {
        this.key = key; this.value = initial; this.onChange = onChange;
    }

    public T get() { return value; }
    public void set(T value) { this.value = value; onChange.accept(value); }
    public String key() { return key; }
    @Override public String toString() { return key + "=" + value; }
}
