// Stand-in for Minecraft's net.minecraft.world.level.block.ChestBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ChestBlock extends Block {
    public ChestBlock(BlockBehaviour.Properties properties) { super(properties); }
}
