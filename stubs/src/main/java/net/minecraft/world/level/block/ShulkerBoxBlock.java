// Stand-in for Minecraft's net.minecraft.world.level.block.ShulkerBoxBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ShulkerBoxBlock extends Block {
    public ShulkerBoxBlock(BlockBehaviour.Properties properties) { super(properties); }
}
