// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path, written from the mod's callers.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        // Copies to an unmodifiable list; Minecraft's Path keeps the given list.
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public boolean canReach() { return reached; }
    public int getNodeCount() { return nodes.size(); }
    public Node getNode(int i) { return nodes.get(i); }
    public BlockPos getTarget() { return target; }
    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
    public int getNextNodeIndex() { return nextNodeIndex; }
    public void advance() { nextNodeIndex++; }
}
