/*
 * A thin panel block that lies against the face opposite its FACING and carries one Starwire ink.
 * Its state holds FACING, LIT and FOLDS. Placement and every neighbour shape update run connect,
 * which checks, for each tangent side, the cell beside the panel (the elbow) and the cell one step
 * back and sideways (the diagonal); it sets a fold bit where a same-ink panel there faces that
 * side. The redstone output comes from comparing LIT with the inverted flag. Placement, removal,
 * and changes from non-Starwire neighbours are reported to StarwireNetworks.
 */
package com.dorrolia.scorchedarchitect.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A thin panel lying against one face of its cell, carrying a Starwire ink.
 * Its folds record which tangent sides continue around an edge onto a panel of
 * the same ink.
 */
public final class StarwirePanel extends Block implements StarwirePiece {
    static final Property<Direction> FACING = BlockStateProperties.FACING;

    /** One bit per tangent side (in {@link #tangents} order) where the panel folds around an edge. */
    static final IntegerProperty FOLDS = IntegerProperty.create("folds", 0, 15);

    private final StarwirePiece.Ink ink;
    private final boolean off;

    StarwirePanel(BlockBehaviour.Properties props, StarwirePiece.Ink ink, boolean off) {
        super(props);
        this.ink = ink;
        this.off = off;
        // LIT starts as !off, so getSignal's test LIT == off is false and a fresh panel emits 0.
        this.registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP).setValue(LIT, !off));
    }

    @Override
    public Ink ink() {
        return ink;
    }

    @Override
    public boolean inverted() {
        return off;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT, FOLDS);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return connect(defaultBlockState().setValue(FACING, StarwirePartItem.mount(context)),
                context.getLevel(), context.getClickedPos());
    }

    /**
     * The array index is the FOLDS bit: for an UP or DOWN normal, WEST is bit 0, EAST bit 1, NORTH
     * bit 2 and SOUTH bit 3.
     */
    static Direction[] tangents(Direction normal) {
        return switch (normal.getAxis()) {
            case X -> new Direction[]{Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
            case Y -> new Direction[]{Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH};
            case Z -> new Direction[]{Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP};
        };
    }

    /** Recomputes the fold bits from the panels across each tangent edge. */
    BlockState connect(BlockState state, BlockGetter level, BlockPos pos) {
        // The result is built from zero, so a side that is skipped or finds no match clears its
        // bit; only unloaded neighbours keep the stored bit.
        Direction normal = state.getValue(FACING);
        int folds = 0;
        int previous = state.getValue(FOLDS);
        Direction[] sides = tangents(normal);
        for (int i = 0; i < 4; i++) {
            Direction side = sides[i];
            // Axis ordinals are X=0, Y=1, Z=2, so a Y normal checks only NORTH and SOUTH (bits 2
            // and 3), an X normal checks all four sides, and a Z normal checks none and always
            // ends with folds 0.
            if (normal.getAxis().ordinal() > side.getAxis().ordinal()) continue;
            // For normal UP and side NORTH, the diagonal is pos.below().north() and the elbow is
            // pos.north().
            BlockPos diagonal = pos.relative(normal.getOpposite()).relative(side);
            BlockState neighbour = StarwireEdges.loaded(level, diagonal);
            BlockPos elbow = pos.relative(side);
            BlockState space = StarwireEdges.loaded(level, elbow);
            if (neighbour == null || space == null) {
                // Keep the stored bit while either neighbour is not loaded.
                folds |= previous & (1 << i);
                continue;
            }
            // A fold needs a Starwire piece in the diagonal, an elbow that StarwireEdges.open
            // accepts, and StarwirePorts allowing this ink between pos and the diagonal.
            boolean wire = neighbour.getBlock() instanceof StarwirePiece
                    && StarwireEdges.open(level, elbow, space);
            if (!wire || !StarwirePorts.allows(level, pos, diagonal, ink)) continue;
            // No fold where any of the three blocks has a seam across the edge.
            BlockState local = StarwireEdges.loaded(level, pos);
            // When this cell reads as unloaded, 0 stands in for its assembly bits and no seam is
            // found here.
            long here = local == null ? 0 : StarwireAssembly.read(level, pos, local);
            if (StarwireAssembly.hasSeam(here, normal.getOpposite(), side)) continue;
            if (StarwireAssembly.hasSeam(StarwireAssembly.read(level, elbow, space),
                    normal.getOpposite(), side.getOpposite())) continue;
            if (StarwireAssembly.hasSeam(StarwireAssembly.read(level, diagonal, neighbour),
                    side.getOpposite(), normal)) continue;
            // The diagonal may hold several pieces; the first panel of the same ink whose normal
            // equals this side sets the bit and ends the search.
            for (BlockState other : StarwireAssembly.pieces(level, diagonal, neighbour))
                if (other.getBlock() instanceof StarwirePanel panel && panel.ink() == ink
                        && StellarInlay.normal(other) == side) {
                    folds |= 1 << i;
                    break;
                }
        }
        return state.setValue(FOLDS, folds);
    }

    @Override
    public BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction side, BlockPos other, BlockState neighbor,
                                  RandomSource random) {
        // The fold bits are recomputed on every neighbour update, whichever side changed.
        return connect(state, level, pos);
    }

    @Override
    public boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // The panel can only be replaced when StarwirePartItem.matches accepts the held item
        // against this state.
        return StarwirePartItem.matches(state, context);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING is turned; the FOLDS bits keep their stored values.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    // Thin plates against the side opposite FACING, indexed by direction ordinal.
    private static final VoxelShape[] PLATES = {
            Block.box(0.0, 15.9, 0.0, 16.0, 16.0, 16.0), Block.box(0.0, 0.0, 0.0, 16.0, 0.1, 16.0),
            Block.box(0.0, 0.0, 15.9, 16.0, 16.0, 16.0), Block.box(0.0, 0.0, 0.0, 16.0, 16.0, 0.1),
            Block.box(15.9, 0.0, 0.0, 16.0, 16.0, 16.0), Block.box(0.0, 0.0, 0.0, 0.1, 16.0, 16.0)};

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The plate sits against the opposite face: FACING UP (ordinal 1) yields the 0.1-thick
        // plate at the bottom.
        return PLATES[state.getValue(FACING).ordinal()];
    }

    @Override
    public void updateIndirectNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos,
                                              int flags, int limit) {
        // This runs only on the server and only while the update budget is above zero.
        if (limit > 0 && level instanceof ServerLevel server) {
            StarwireNetworks.checkLoaded(server, pos);
            StarwireEdges.updateDiagonals(server, pos);
        }
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // The output is 15 when LIT equals the inverted flag, so with off=false a LIT=false panel
        // emits 15.
        return state.getValue(LIT) == inverted() ? 15 : 0;
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block block,
                                Orientation orientation, boolean moved) {
        // Changes from other Starwire pieces are skipped here and reported with false.
        if (level instanceof ServerLevel server && !(block instanceof StarwirePiece))
            StarwireNetworks.changed(server, pos, false);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.onPlace(state, level, pos, oldState, moved);
        // Changes to the same block's state, such as new FOLDS or LIT values, are not reported as
        // network changes.
        if (level instanceof ServerLevel server && oldState.getBlock() != state.getBlock())
            StarwireNetworks.changed(server, pos, true);
    }

    @Override
    public void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        // The removal is reported after the parent's neighbour handling.
        StarwireNetworks.changed(level, pos, true);
    }
}
