/*
 * Implements the starwire cube block, which emits redstone signal according to its LIT state and
 * its inverted flag. With inverted false it emits when unlit, and with inverted true it emits when
 * lit. The CONFIGURED state property decides whether the block carries a block entity. On the
 * server, placing or removing the block, or a change in a neighbor that is not a starwire piece,
 * is reported to StarwireNetworks.
 */
package com.dorrolia.scorchedarchitect.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.redstone.Orientation;

final class StarwireCube extends StellarJunction implements StarwirePiece, EntityBlock {

    /** When set, the block carries a {@link StarwireAssembly.Parts} block entity. */
    static final BooleanProperty CONFIGURED = BooleanProperty.create("configured");

    private final StarwirePiece.Ink ink;
    private final boolean inverted;

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A block entity exists only while CONFIGURED is true; otherwise null is returned and the
        // cell has none.
        return state.getValue(CONFIGURED) ? new StarwireAssembly.Parts(pos, state) : null;
    }

    /** Whether the state is a starwire cube with {@link #CONFIGURED} set. */
    public static boolean configured(BlockState state) {
        // The block type is checked first because CONFIGURED exists only on this block's states,
        // and reading it from another block's state would throw.
        return state.getBlock() instanceof StarwireCube && state.getValue(CONFIGURED);
    }

    @Override
    public StarwirePiece.Ink ink() {
        return ink;
    }

    @Override
    public boolean inverted() {
        return inverted;
    }

    StarwireCube(BlockBehaviour.Properties props, StarwirePiece.Ink ink, boolean inverted) {
        super(props, Kind.STARWIRE);
        this.ink = ink;
        this.inverted = inverted;
        // Start in the state that emits no signal.
        registerDefaultState(defaultBlockState().setValue(LIT, !inverted).setValue(CONFIGURED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Both properties must be declared here, or the setValue calls in the constructor would
        // fail.
        builder.add(LIT, CONFIGURED);
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction facing) {
        // facing points from the querying neighbor toward this block, so its opposite is the port
        // on that neighbor's side. For example, with inverted false and LIT false, the signal is
        // 15 unless that port is closed.
        return state.getValue(LIT) == inverted() && !StarwirePorts.closed(level, pos, ink, facing.getOpposite())
                ? 15
                : 0;
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, Orientation orientation, boolean moving) {
        // Changes caused by other starwire pieces do not report here, and nothing is reported on
        // the client.
        if (level instanceof ServerLevel serverLevel && !(block instanceof StarwirePiece)) {
            StarwireNetworks.changed(serverLevel, pos, false);
        }
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // A state change of the same block, such as LIT toggling, does not count as a placement.
        if (level instanceof ServerLevel serverLevel && oldState.getBlock() != state.getBlock()) {
            StarwireNetworks.changed(serverLevel, pos, true);
        }
    }

    @Override
    public void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        StarwireNetworks.changed(level, pos, true);
    }
}
