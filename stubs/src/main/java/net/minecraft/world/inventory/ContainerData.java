// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerData, written from the mod's callers.
package net.minecraft.world.inventory;

/** Numbers a menu keeps in step with its screen (progress bars and the like). */
public interface ContainerData {
    int get(int index);
    void set(int index, int value);
    int getCount();
}
