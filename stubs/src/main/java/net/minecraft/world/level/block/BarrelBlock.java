// Stand-in for Minecraft's net.minecraft.world.level.block.BarrelBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BarrelBlock extends Block {
    public BarrelBlock(BlockBehaviour.Properties properties) { super(properties); }
}
