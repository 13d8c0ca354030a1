// Stand-in for Minecraft's net.minecraft.world.level.block.StainedGlassPaneBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StainedGlassPaneBlock extends Block {
    public StainedGlassPaneBlock(BlockBehaviour.Properties properties) { super(properties); }
}
