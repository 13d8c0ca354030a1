/*
 * Runs after every block state's random tick. A block qualifies if it is bonemealable, a cactus,
 * sugar cane, a growing plant head, a chorus flower, or in the stargazing_growables tag. The block
 * at the position must still be the same block and still tick randomly. StarFields.harvest then
 * decides; when it returns true, the current state gets one more random tick while a thread-local
 * flag is set.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.StarFields;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.ChorusFlowerBlock;
import net.minecraft.world.level.block.GrowingPlantHeadBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After a growable plant's random tick, a star field harvest may grant it one extra random
 * tick; the thread-local flag keeps that extra tick from chaining.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class StarPlantMixin {
    /**
     * The tag lets blocks outside the listed classes qualify too.
     */
    @Unique
    private static final TagKey<Block> architect$growables = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("scorchedarchitect", "stargazing_growables"));
    @Unique
    private static final ThreadLocal<Boolean> architect$extraGrowth = ThreadLocal.withInitial(() -> false);

    @Inject(method = "randomTick", at = @At("TAIL"))
    private void architect$harvest(ServerLevel level, BlockPos position, RandomSource random,
                                    CallbackInfo callback) {
        // The extra randomTick comes back through this hook; returning here stops one harvest from
        // triggering another.
        if (architect$extraGrowth.get()) {
            return;
        }
        BlockState self = (BlockState) (Object) this;
        Block block = self.getBlock();
        if (!(block instanceof BonemealableBlock) && !(block instanceof CactusBlock)
                && !(block instanceof SugarCaneBlock) && !(block instanceof GrowingPlantHeadBlock)
                && !(block instanceof ChorusFlowerBlock)
                && !self.is(architect$growables)) {
            return;
        }
        // The tick that just ran may have replaced this state, for example by growing it. The
        // extra tick goes to the state now in the world, and only if it is the same block and
        // still ticks randomly.
        BlockState current = level.getBlockState(position);
        if (current.getBlock() != block || !current.isRandomlyTicking()) {
            return;
        }
        if (StarFields.harvest(level, position)) {
            architect$extraGrowth.set(true);
            try {
                current.randomTick(level, position, random);
            } finally {
                // remove resets the flag to its false default, and the finally block ensures a
                // throw from the extra tick cannot leave later ticks on this thread skipped.
                architect$extraGrowth.remove();
            }
        }
    }
}
