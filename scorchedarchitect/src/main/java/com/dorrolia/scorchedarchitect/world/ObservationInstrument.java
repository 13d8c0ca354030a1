/*
 * A decor block that takes the placing player's horizontal facing. Using it with an empty hand
 * opens the astronomy view through Astronomy.open, but only for a server-side player. Both sides
 * return SUCCESS.
 */
package com.dorrolia.scorchedarchitect.world;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Decor block that opens the astronomy view when used. */
public final class ObservationInstrument extends CivilizationDecorBlock {
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // FACING comes from CivilizationDecorBlock and is set to the horizontal direction the
        // placing player looks.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    public ObservationInstrument(BlockBehaviour.Properties properties, double[][] boxes) { super(properties, boxes); }
    /**
     * Properties alone cannot carry the box table, so the codec's factory reuses this instance's
     * boxes.
     */
    @Override protected MapCodec<ObservationInstrument> codec() { return simpleCodec(p -> new ObservationInstrument(p, boxes)); }

    @Override public InteractionResult useWithoutItem(BlockState state,
            Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client nothing opens, but SUCCESS is still returned so the use counts as handled.
        if (player instanceof ServerPlayer sp) Astronomy.open(sp, pos);
        return InteractionResult.SUCCESS;
    }
}
