// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonBaseBlock, written for the host's pistons.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;

/**
 * A piston, facing the player who placed it. Powered from any side but its front, it posts
 * NeoForge's PistonEvent.Pre and, unless that is cancelled, pushes the row ahead of it (at most
 * 12 blocks; blocks without collision break) and puts out its head; unpowered, it draws the head back.
 */
public class PistonBaseBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty EXTENDED = BooleanProperty.create("extended");
    public static final int MAX_PUSH_DEPTH = 12;

    public PistonBaseBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(EXTENDED, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, EXTENDED); }

    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getNearestLookingDirection().getOpposite());
    }

    @Override public void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        if (!old.is(state.getBlock())) checkIfExtend(level, pos, state);
    }

    @Override public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean moved) {
        checkIfExtend(level, pos, state);
    }

    private void checkIfExtend(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide()) return;
        Direction facing = state.getValue(FACING);
        boolean powered = false;
        // Only the six neighbours are read; Minecraft also powers a piston through the block above
        // it.
        for (Direction d : Direction.values()) if (d != facing && level.hasSignal(pos.relative(d), d)) powered = true;
        if (powered == state.getValue(EXTENDED)) return;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.PistonEvent.Pre(level, pos, facing)).isCanceled()) return;
        if (powered) extend(level, pos, state, facing);
        else {
            level.setBlock(pos, state.setValue(EXTENDED, false), 2);
            if (level.getBlockState(pos.relative(facing)).is(Blocks.PISTON_HEAD)) level.setBlock(pos.relative(facing), Blocks.AIR.defaultBlockState(), 3);
            level.playSound(null, pos, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.5F, 0.6F);
        }
    }

    private void extend(Level level, BlockPos pos, BlockState state, Direction facing) {
        List<BlockPos> pushed = new ArrayList<>();
        BlockPos at = pos.relative(facing);
        while (true) {
            BlockState ahead = level.getBlockState(at);
            if (ahead.isAir() || ahead.canBeReplaced()) break;
            if (!isPushable(ahead)) return;
            if (!ahead.getBlock().properties().hasCollision()) {
                // Collision decides here; Minecraft breaks blocks by their push reaction instead.
                level.destroyBlock(at, true);
                break;
            }
            if (pushed.size() == MAX_PUSH_DEPTH || level.isOutsideBuildHeight(at.relative(facing))) return;
            pushed.add(at);
            at = at.relative(facing);
        }
        level.setBlock(pos, state.setValue(EXTENDED, true), 2);
        for (int i = pushed.size() - 1; i >= 0; i--) {
            BlockState moved = level.getBlockState(pushed.get(i));
            level.setBlock(pushed.get(i).relative(facing), moved, 3);
        }
        // Blocks jump into place at once; Minecraft moves them over a short animation as moving
        // pistons.
        level.setBlock(pos.relative(facing), Blocks.PISTON_HEAD.defaultBlockState().setValue(FACING, facing), 3);
        level.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.5F, 0.7F);
    }

    /** Unbreakable and very blast-resistant blocks, block entities and extended pistons stay put. */
    private static boolean isPushable(BlockState state) {
        // Minecraft also holds crying obsidian, respawn anchors and reinforced deepslate in place;
        // this stub names none of them.
        if (state.hasBlockEntity() || state.is(Blocks.OBSIDIAN) || state.is(Blocks.BEDROCK) || state.is(Blocks.PISTON_HEAD)) return false;
        if (state.getBlock() instanceof PistonBaseBlock) return !state.getValue(EXTENDED);
        return state.getBlock().properties().destroyTime() >= 0.0F;
    }
}
