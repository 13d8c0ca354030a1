// Stand-in for Minecraft's net.minecraft.world.level.block.JukeboxBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * This stub defines no ticker and no comparator output, both of which Minecraft's jukebox has.
 */
public class JukeboxBlock extends Block implements EntityBlock {
    public static final BooleanProperty HAS_RECORD = BlockStateProperties.HAS_RECORD;
    public static final BooleanProperty f_54254_ = HAS_RECORD;

    public JukeboxBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(HAS_RECORD, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(HAS_RECORD); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new JukeboxBlockEntity(pos, state); }

    /** A record used on an empty jukebox goes in. */
    @Override public net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state,
            net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        // A jukebox already holding a record gives PASS here, while Minecraft's gives
        // TRY_WITH_EMPTY_HAND so that the empty-hand use follows.
        if (state.getValue(HAS_RECORD)) return net.minecraft.world.InteractionResult.PASS;
        return net.minecraft.world.item.JukeboxPlayable.tryInsertIntoJukebox(level, pos, player.getItemInHand(hand), player);
    }

    /** Using a jukebox that holds a record ejects it. */
    @Override public net.minecraft.world.InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        if (!state.getValue(HAS_RECORD)) return net.minecraft.world.InteractionResult.PASS;
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof JukeboxBlockEntity box) box.popOutTheItem();
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
