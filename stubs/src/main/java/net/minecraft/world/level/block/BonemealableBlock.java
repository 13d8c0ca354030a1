// Stand-in for Minecraft's net.minecraft.world.level.block.BonemealableBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** A block bone meal makes grow. */
public interface BonemealableBlock {
    /**
     * Abstract in Minecraft; this stub defaults to never being a valid target.
     */
    default boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) { return false; }
    default boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) { return true; }
    default void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {}
}
