// Stand-in for Minecraft's net.minecraft.world.level.block.PressurePlateBlock, written for the host's redstone sources.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A stone pressure plate: a living entity on it gives 15. */
public class PressurePlateBlock extends BasePressurePlateBlock {
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public PressurePlateBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(POWERED, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(POWERED); }
    @Override protected int getSignalForState(BlockState state) { return state.getValue(POWERED) ? 15 : 0; }
    @Override protected BlockState setSignalForState(BlockState state, int signal) { return state.setValue(POWERED, signal > 0); }
    /**
     * This stub counts every living entity in the box, while Minecraft's plate takes its entity
     * class from its block set type and skips entities that ignore block triggers.
     */
    @Override protected int getSignalStrength(Level level, BlockPos pos) {
        return level.getEntitiesOfClass(LivingEntity.class, TOUCH_AABB.move(pos)).isEmpty() ? 0 : 15;
    }
}
