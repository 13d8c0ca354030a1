// Stand-in for Minecraft's net.minecraft.world.level.block.GrowingPlantHeadBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class GrowingPlantHeadBlock extends Block {
    public GrowingPlantHeadBlock(BlockBehaviour.Properties properties) { super(properties); }
}
