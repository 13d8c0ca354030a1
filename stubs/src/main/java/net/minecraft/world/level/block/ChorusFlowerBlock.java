// Stand-in for Minecraft's net.minecraft.world.level.block.ChorusFlowerBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ChorusFlowerBlock extends Block {
    public ChorusFlowerBlock(BlockBehaviour.Properties properties) { super(properties); }
}
