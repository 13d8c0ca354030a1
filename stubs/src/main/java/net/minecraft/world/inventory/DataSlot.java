// Stand-in for Minecraft's net.minecraft.world.inventory.DataSlot, written from the mod's callers.
package net.minecraft.world.inventory;

/** One number of a menu's data, and whether it changed since last checked. */
public abstract class DataSlot {
    private int prevValue;
    public abstract int get();
    public abstract void set(int value);
    public boolean checkAndClearUpdateFlag() {
        int v = get();
        boolean changed = v != prevValue;
        prevValue = v;
        return changed;
    }
    public static DataSlot forContainer(ContainerData data, int index) {
        return new DataSlot() {
            @Override public int get() { return data.get(index); }
            @Override public void set(int value) { data.set(index, value); }
        };
    }
}
