// Stand-in for Minecraft's net.minecraft.world.level.block.RedstoneTorchBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class RedstoneTorchBlock extends Block {
    public RedstoneTorchBlock(BlockBehaviour.Properties properties) { super(properties); }
}
