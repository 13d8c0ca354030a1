/*
 * Three RETURN injections on BlockStateBase post-process vanilla results. Shape and collision
 * queries go through StarwireCover.extraShape, and its last flag tells it which kind of query it
 * is. getSignal goes through StarwireCover.output. The two shape hooks skip positions where
 * StarwireCover.at finds no cover, while the signal hook consults output on every call.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.StarwireCover;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets starwire covers adjust block shapes, collision shapes and redstone signals. */
@Mixin(BlockBehaviour.BlockStateBase.class)
public class StarwireCoverShapeMixin {
    @Inject(
            method = "getShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("RETURN"), cancellable = true)
    private void architect$getShape(BlockGetter level, BlockPos pos, CollisionContext context,
            CallbackInfoReturnable<VoxelShape> cir) {
        // With no cover at this position, the vanilla shape is kept and extraShape is never
        // called.
        if (StarwireCover.at(level, pos) == null) return;
        VoxelShape old = cir.getReturnValue();
        VoxelShape next = StarwireCover.extraShape((BlockState) (Object) this, level, pos, context, old, false);
        // Compared by reference: the return value is replaced only when extraShape hands back a
        // different object.
        if (next != old) cir.setReturnValue(next);
    }

    @Inject(
            method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("RETURN"), cancellable = true)
    private void architect$getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context,
            CallbackInfoReturnable<VoxelShape> cir) {
        if (StarwireCover.at(level, pos) == null) return;
        VoxelShape old = cir.getReturnValue();
        // Works like the getShape hook but passes true, so extraShape can treat the result as a
        // collision shape.
        VoxelShape next = StarwireCover.extraShape((BlockState) (Object) this, level, pos, context, old, true);
        if (next != old) cir.setReturnValue(next);
    }

    @Inject(method = "getSignal", at = @At("RETURN"), cancellable = true)
    private void architect$signal(BlockGetter level, BlockPos pos, Direction side, CallbackInfoReturnable<Integer> cir) {
        // The vanilla signal is read as a primitive int. When output returns the same value, the
        // callback is left untouched.
        int before = cir.getReturnValueI();
        int after = StarwireCover.output((BlockState) (Object) this, level, pos, side, before);
        if (before != after) cir.setReturnValue(after);
    }

}
