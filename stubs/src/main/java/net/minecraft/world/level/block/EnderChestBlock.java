// Stand-in for Minecraft's net.minecraft.world.level.block.EnderChestBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class EnderChestBlock extends Block {
    public EnderChestBlock(BlockBehaviour.Properties properties) { super(properties); }
}
