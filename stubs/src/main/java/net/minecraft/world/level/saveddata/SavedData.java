// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData, written from the mod's callers.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }

    /** The older save hook: writes this data into the tag. */
    public CompoundTag save(CompoundTag tag) { return tag; }
    public CompoundTag m_7176_(CompoundTag tag) { return save(tag); }
}
