// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType, written from the mod's callers.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixTypes;

public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec, DataFixTypes dataFixType) {
    @Override public boolean equals(Object o) { return o instanceof SavedDataType<?> t && t.id.equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
}
