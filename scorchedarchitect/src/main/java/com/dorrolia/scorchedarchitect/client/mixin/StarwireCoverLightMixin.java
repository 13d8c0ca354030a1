package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.StarwireCover;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Lets starwire covers change the light emission of a block state at a position.
 */
@Mixin(BlockState.class)
public abstract class StarwireCoverLightMixin {
    /**
     * Declared without an injector, so Mixin adds it to BlockState as written. The block's own
     * emission is passed to the cover, which decides the result.
     */
    public int getLightEmission(BlockGetter level, BlockPos pos) {
        BlockState state = (BlockState) (Object) this;
        int nativeLight = state.getBlock().getLightEmission(state, level, pos);
        return StarwireCover.light(state, level, pos, nativeLight);
    }

}
