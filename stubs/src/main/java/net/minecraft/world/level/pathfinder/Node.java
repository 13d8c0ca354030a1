// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Node, written from the mod's callers.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Node {
    public final int x;
    public final int y;
    public final int z;

    public Node(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    @Override public boolean equals(Object o) { return o instanceof Node n && n.x == x && n.y == y && n.z == z; }
    /**
     * Minecraft's Node hashes by packing coordinate bits instead.
     */
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
}
