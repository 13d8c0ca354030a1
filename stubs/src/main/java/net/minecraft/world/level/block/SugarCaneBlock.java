// Stand-in for Minecraft's net.minecraft.world.level.block.SugarCaneBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SugarCaneBlock extends Block {
    public SugarCaneBlock(BlockBehaviour.Properties properties) { super(properties); }
}
