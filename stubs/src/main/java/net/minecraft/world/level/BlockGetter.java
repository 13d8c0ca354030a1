// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter, written from the mod's callers.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(); }
    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        return be != null && be.getType() == type ? Optional.of((T) be) : Optional.empty();
    }

    /** Walks the blocks on the segment (voxel traversal) and returns the first shape the context hits. */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        if (from.equals(to)) return BlockHitResult.miss(to, Direction.getNearest(0, 0, 0), BlockPos.containing(to));
        double eps = 1.0E-7;
        double x0 = from.x + (to.x - from.x) * -eps, y0 = from.y + (to.y - from.y) * -eps, z0 = from.z + (to.z - from.z) * -eps;
        int x = (int) Math.floor(x0), y = (int) Math.floor(y0), z = (int) Math.floor(z0);
        double dx = to.x - x0, dy = to.y - y0, dz = to.z - z0;
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = tdx * (sx > 0 ? 1 - (x0 - Math.floor(x0)) : x0 - Math.floor(x0));
        double ty = tdy * (sy > 0 ? 1 - (y0 - Math.floor(y0)) : y0 - Math.floor(y0));
        double tz = tdz * (sz > 0 ? 1 - (z0 - Math.floor(z0)) : z0 - Math.floor(z0));
        // After 100000 cells without a hit the walk gives up and reports a miss, a cap the game's
        // traversal does not have.
        for (int guard = 0; guard < 100000; guard++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(ctx, from, to, pos);
            if (hit != null) return hit;
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx < ty) {
                if (tx < tz) { x += sx; tx += tdx; } else { z += sz; tz += tdz; }
            } else if (ty < tz) { y += sy; ty += tdy; } else { z += sz; tz += tdz; }
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    private BlockHitResult clipBlock(ClipContext ctx, Vec3 from, Vec3 to, BlockPos pos) {
        BlockState state = getBlockState(pos);
        VoxelShape shape = ctx.getBlockShape(state, this, pos);
        BlockHitResult blockHit = shape.clip(from, to, pos);
        FluidState fluid = getFluidState(pos);
        // Any fluid the context picks is hit as a full cube, unlike the game, which clips against
        // the fluid's own shape, so a shallow flowing fluid stops the ray too early here.
        BlockHitResult fluidHit = ctx.isFluidHit(fluid) ? net.minecraft.world.phys.shapes.Shapes.block().clip(from, to, pos) : null;
        if (blockHit == null) return fluidHit;
        if (fluidHit == null) return blockHit;
        return from.distanceToSqr(blockHit.getLocation()) <= from.distanceToSqr(fluidHit.getLocation()) ? blockHit : fluidHit;
    }
}
