/*
 * Wraps the getBlockState calls inside getStairsShape and canTakeShape. When stairs check a
 * neighbour that is a starwire assembly holding a stair fixture, they see that fixture instead of
 * the assembly block.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.dorrolia.scorchedarchitect.world.StarwireAssembly;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets stairs see a stair fixture inside a starwire assembly as their neighbour.
 */
@Mixin(StairBlock.class)
public abstract class StarwireStairShapeMixin {
    @WrapOperation(method = {"getStairsShape", "canTakeShape"}, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/BlockGetter;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"))
    private static BlockState architect$stairBehindWire(BlockGetter level, BlockPos pos, Operation<BlockState> original) {
        // The original lookup always runs first, and its state is returned unchanged unless all
        // three checks below pass.
        BlockState state = original.call(level, pos);
        // The block entity must be StarwireAssembly.Parts and its fixture must be a StairBlock, so
        // an assembly holding any other fixture still reads as the assembly.
        if (state.getBlock() instanceof StarwireAssembly
                && level.getBlockEntity(pos) instanceof StarwireAssembly.Parts parts
                && parts.fixture().getBlock() instanceof StairBlock) return parts.fixture();
        return state;
    }

}
