// Stand-in for Minecraft's net.minecraft.world.item.component.CustomModelData, written from the mod's callers.
package net.minecraft.world.item.component;

import java.util.List;

public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
    public static final CustomModelData EMPTY = new CustomModelData(List.of(), List.of(), List.of(), List.of());
    public Float getFloat(int index) { return index >= 0 && index < floats.size() ? floats.get(index) : null; }
}
