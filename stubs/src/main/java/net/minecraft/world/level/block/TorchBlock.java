// Stand-in for Minecraft's net.minecraft.world.level.block.TorchBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TorchBlock extends Block {
    public TorchBlock(BlockBehaviour.Properties properties) { super(properties); }
}
