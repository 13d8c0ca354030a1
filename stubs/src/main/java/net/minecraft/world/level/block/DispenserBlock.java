// Stand-in for Minecraft's net.minecraft.world.level.block.DispenserBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DispenserBlock extends Block {
    public DispenserBlock(BlockBehaviour.Properties properties) { super(properties); }
}
