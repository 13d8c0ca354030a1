package com.dorrolia.scorchedarchitect.world;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A civilization block that reads as a library shelf and reports an
 * enchanting power bonus.
 */
public final class ArchiveShelf extends CivilizationDecorBlock {
    public ArchiveShelf(BlockBehaviour.Properties properties, double[][] boxes) {
        super(properties, boxes);
    }
    @Override protected MapCodec<ArchiveShelf> codec() { return simpleCodec(p -> new ArchiveShelf(p, boxes)); }

    /**
     * Gives the same bonus for every state and position; the arguments are not read.
     */
    public float getEnchantPowerBonus(BlockState state, BlockGetter level, BlockPos pos) {
        return 2.0F;
    }
}
