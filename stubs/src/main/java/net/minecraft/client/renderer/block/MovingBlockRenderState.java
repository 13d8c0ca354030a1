// Stand-in for Minecraft's net.minecraft.client.renderer.block.MovingBlockRenderState, written from the mod's callers.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** A block drawn away from its place (falling, carried): its state, position and light. */
public class MovingBlockRenderState {
    public BlockPos randomSeedPos = BlockPos.ZERO;
    public BlockPos blockPos = BlockPos.ZERO;
    public BlockState blockState = Blocks.AIR.defaultBlockState();
    public Holder<Biome> biome;
    public LevelLightEngine lightEngine;
    public CardinalLighting cardinalLighting = CardinalLighting.DEFAULT;

    /** Full light: the stand-in keeps no light engine of its own. */
    public int getBrightness(LightLayer layer, BlockPos pos) { return 15; }
    public int getRawBrightness(BlockPos pos, int skyDarken) { return Math.max(getBrightness(LightLayer.BLOCK, pos), getBrightness(LightLayer.SKY, pos) - skyDarken); }
}
