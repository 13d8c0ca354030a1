// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixTypes, written from the mod's callers.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;
import net.minecraft.nbt.CompoundTag;

public enum DataFixTypes {
    STRUCTURE;

    /** The stand-in host carries no data fixers; current-format data passes through unchanged. */
    public CompoundTag updateToCurrentVersion(DataFixer fixer, CompoundTag tag, int version) {
        tag.putInt("DataVersion", CURRENT_VERSION);
        return tag;
    }

    public static final int CURRENT_VERSION = 4440;
}
