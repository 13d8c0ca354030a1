/*
 * Works out which of a junction block's six faces link to a neighbour, and stores that as a
 * six-bit mask in LINKS. connect rebuilds the mask when the block is placed and on every neighbour
 * shape update. Starwire cubes take their mask from the starwire routing, and the other kinds set
 * one bit per face whose neighbour is the same block. rotate and mirror remap the bits face by
 * face, and getShape turns the mask into an outline.
 */
package com.dorrolia.scorchedarchitect.world;

import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Six-way junction blocks: rails, beams, fluted pieces and starwire cubes.
 * Non-starwire kinds join neighbours of the same block.
 */
public class StellarJunction extends RotatedPillarBlock {
    /** Which of the six faces connect. Bit = 1 << faceIndex. */
    public static final IntegerProperty LINKS = IntegerProperty.create("links", 0, 63);

    /**
     * Selects the branches taken in connect, getStateForPlacement, updateIndirectNeighbourShapes
     * and getShape.
     */
    final Kind kind;

    enum Kind { RAIL, BEAM, STARWIRE, FLUTED }

    /**
     * Bit i of LINKS stands for SIDES[i], so bit 0 is DOWN and bit 5 is EAST; the fallback masks
     * in getShape depend on this order.
     */
    private static final Direction[] SIDES = {
            Direction.DOWN, Direction.UP, Direction.NORTH,
            Direction.SOUTH, Direction.WEST, Direction.EAST };

    StellarJunction(BlockBehaviour.Properties props, Kind kind) {
        super(props);
        this.kind = kind;
        // Rails default to the X axis, everything else to Y.
        registerDefaultState(defaultBlockState()
                .setValue(AXIS, kind == Kind.RAIL ? Direction.Axis.X : Direction.Axis.Y)
                .setValue(LINKS, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        super.createBlockStateDefinition(b);
        b.add(LINKS);
    }

    /**
     * Compares the block itself, so two different junction blocks never link, even when they share
     * a kind.
     */
    boolean joins(BlockState n) {
        return n.is(this); // joins only the same block
    }

    BlockState connect(BlockState s, BlockGetter l, BlockPos p) {
        // Starwire cubes take their links from the starwire routing.
        if (kind == Kind.STARWIRE) {
            // A starwire-kind instance must implement StarwirePiece, or this cast throws.
            return s.setValue(LINKS,
                    StarwireEdges.cubeLinks(l, p, s.getValue(LINKS), SIDES, ((StarwirePiece) this).ink()));
        }
        // The mask is rebuilt from nothing, so a face loses its bit as soon as its neighbour stops
        // joining.
        int links = 0;
        for (int i = 0; i < SIDES.length; i++) {
            BlockPos at = p.relative(SIDES[i]);
            // Keep the current link toward a neighbour whose chunk is not loaded.
            if (l instanceof LevelReader world && !world.hasChunkAt(at)) {
                // If a neighbour's chunk is unloaded, the face keeps its old bit. For example,
                // with old links 0b000100 and NORTH unloaded, bit 2 stays set.
                links |= s.getValue(LINKS) & (1 << i);
            } else if (joins(l.getBlockState(at))) {
                links |= 1 << i;
            }
        }
        return s.setValue(LINKS, links);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        BlockState s = super.getStateForPlacement(c);
        // The rail axis runs across the player's view: a player facing north gives EAST after the
        // clockwise turn, so the axis is X.
        if (kind == Kind.RAIL) s = s.setValue(AXIS, c.getHorizontalDirection().getClockWise().getAxis());
        return connect(s, c.getLevel(), c.getClickedPos());
    }

    @Override
    public void updateIndirectNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos, int flags, int limit) {
        // Only starwire cubes on the server with a positive limit react here.
        if (kind != Kind.STARWIRE || limit <= 0 || !(level instanceof ServerLevel server)) return;
        StarwireNetworks.checkLoaded(server, pos);
        StarwireEdges.updateDiagonals(server, pos);
    }

    @Override
    public BlockState updateShape(BlockState s, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                  Direction side, BlockPos other, BlockState neighbor, RandomSource random) {
        return connect(s, level, pos);
    }

    /** LINKS rides along the faces, not the axes. */
    private BlockState transform(BlockState before, BlockState after, UnaryOperator<Direction> t) {
        // Each set bit is sent through the direction transform and stored at the new face's index.
        // For a clockwise quarter turn, NORTH (bit 2) becomes EAST (bit 5), while DOWN and UP keep
        // their bits.
        int out = 0, in = before.getValue(LINKS);
        for (int i = 0; i < 6; i++)
            if ((in & (1 << i)) != 0) {
                Direction d = t.apply(SIDES[i]);
                for (int k = 0; k < 6; k++) if (SIDES[k] == d) out |= 1 << k;
            }
        return after.setValue(LINKS, out);
    }

    @Override
    public BlockState rotate(BlockState s, Rotation r) {
        // super.rotate updates AXIS, and transform then carries the face links across to that
        // state.
        return transform(s, super.rotate(s, r), r::rotate);
    }

    @Override
    public BlockState mirror(BlockState s, Mirror m) {
        // Mirroring leaves AXIS alone, so the original state receives the remapped links.
        return transform(s, s, m::mirror);
    }

    @Override
    public VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        // Starwire cubes are full blocks.
        if (kind == Kind.STARWIRE) return Shapes.block();
        int mask = s.getValue(LINKS);
        // Unlinked pieces are shaped as a straight run along their axis.
        if (mask == 0) mask = switch (s.getValue(AXIS)) {
            case X -> 0b110000;
            case Y -> 0b000011;
            case Z -> 0b001100;
        };
        return kind == Kind.FLUTED
                ? JunctionProfiles.fluted(mask)
                : JunctionProfiles.shape(kind == Kind.RAIL, mask);
    }
}
