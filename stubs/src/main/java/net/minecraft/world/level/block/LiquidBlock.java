// Stand-in for Minecraft's net.minecraft.world.level.block.LiquidBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    /**
     * This is always the fluid's default state, while Minecraft's liquid block has a LEVEL
     * property mapped to separate fluid states.
     */
    @Override public FluidState getFluidState(BlockState state) { return fluid.defaultFluidState(); }
    @Override public VoxelShape getCollisionShape(BlockState s, net.minecraft.world.level.BlockGetter l, net.minecraft.core.BlockPos p, CollisionContext c) { return Shapes.empty(); }
    @Override public VoxelShape getShape(BlockState s, net.minecraft.world.level.BlockGetter l, net.minecraft.core.BlockPos p, CollisionContext c) { return Shapes.empty(); }
}
