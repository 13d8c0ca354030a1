// Stand-in for Minecraft's net.minecraft.world.level.block.CampfireBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CampfireBlock extends Block {
    public CampfireBlock(BlockBehaviour.Properties properties) { super(properties); }
}
