// Stand-in for Minecraft's net.minecraft.world.level.block.FlowerPotBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FlowerPotBlock extends Block {
    public FlowerPotBlock(BlockBehaviour.Properties properties) { super(properties); }
}
