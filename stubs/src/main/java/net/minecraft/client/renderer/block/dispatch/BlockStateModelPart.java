// Stand-in for Minecraft's net.minecraft.client.renderer.block.dispatch.BlockStateModelPart, written from the mod's callers.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

public interface BlockStateModelPart {
    /** Quads facing the direction, or the unculled ones for null. */
    List<BakedQuad> getQuads(Direction direction);
    boolean useAmbientOcclusion();
}
