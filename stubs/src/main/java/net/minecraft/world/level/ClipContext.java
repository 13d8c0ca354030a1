// Stand-in for Minecraft's net.minecraft.world.level.ClipContext, written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = CollisionContext.of(entity);
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) { return block.get(state, level, pos, collisionContext); }
    boolean isFluidHit(FluidState state) { return fluid.canPick(state); }

    public interface ShapeGetter {
        VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx);
    }

    public enum Block implements ShapeGetter {
        COLLIDER {
            @Override public VoxelShape get(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return s.getCollisionShape(l, p, c); }
        },
        OUTLINE {
            @Override public VoxelShape get(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return s.getShape(l, p, c); }
        },
        /**
         * Uses the outline shape; the game's VISUAL takes the block's visual shape.
         */
        VISUAL {
            @Override public VoxelShape get(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return s.getShape(l, p, c); }
        },
        /**
         * Returns the collision shape, unlike the game, where this mode gives a full cube for
         * blocks tagged as fall-damage resetting and an empty shape otherwise.
         */
        FALLDAMAGE_RESETTING {
            @Override public VoxelShape get(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return s.getCollisionShape(l, p, c); }
        }
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;

        public boolean canPick(FluidState s) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> s.isSource();
                case ANY -> !s.isEmpty();
                case WATER -> s.is(net.minecraft.world.level.material.Fluids.WATER);
            };
        }
    }
}
