// Stand-in for Minecraft's net.minecraft.world.level.block.HopperBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class HopperBlock extends Block {
    public HopperBlock(BlockBehaviour.Properties properties) { super(properties); }
}
