// Stand-in for Minecraft's net.minecraft.world.level.block.CactusBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CactusBlock extends Block {
    public CactusBlock(BlockBehaviour.Properties properties) { super(properties); }
}
