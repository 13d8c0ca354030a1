package com.dorrolia.scorchedarchitect.world;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Where a part sits inside a slab or stair. The code holds one base-3 digit per
 * axis (x, then y, then z): 0 spans the whole block, 1 the lower half and 2 the
 * upper half.
 */
public record StarwireMount(int code) {
    /** The mount that spans the whole block on every axis. */
    public static final StarwireMount FULL = new StarwireMount(0);

    /**
     * Counts as partial only while the slab or stair carries no block entity.
     */
    static boolean partial(BlockState state) {
        return (state.getBlock() instanceof SlabBlock || state.getBlock() instanceof StairBlock)
                && !state.hasBlockEntity();
    }

    /** Whether a hand carrying a part may grow the stair or slab into it rather than place beside it. */
    public static boolean canShare(BlockState state, BlockPlaceContext context) {
        if (!(context.getItemInHand().getItem() instanceof StarwirePartItem part)) return false;
        if (partial(state)) return space(state, context) != null;
        return part.getBlock() instanceof EdgeStrip && StarwireFixtures.supported(state);
    }

    private int span(int axis) {
        // Reads one base-3 digit per axis. Code 14 = 2 + 1*3 + 1*9 gives x upper, y lower and z
        // lower.
        return code / (axis == 0 ? 1 : axis == 1 ? 3 : 9) % 3;
    }

    private boolean contains(int axis, double v) {
        int span = span(axis);
        // The value 0.5 falls in both halves, and values outside 0..1 fall in none.
        return v >= 0 && v <= 1 && (span == 0 || (span == 1 ? v <= 0.5 : v >= 0.5));
    }

    /**
     * The mount a placement on the given partial block asks for, or null where
     * nothing fits: the largest open region of the block that contains the
     * click point, nudged slightly past the clicked face.
     */
    static StarwireMount space(BlockState state, BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        if (!partial(state)) return null;
        Direction dir = context.getClickedFace();
        // The nudge pushes a point on the face off the midpoint. A click on top of a bottom slab
        // at y 0.5 becomes 0.50001, which only upper-half mounts contain.
        Vec3 v = context.getClickLocation().subtract(Vec3.atLowerCornerOf(pos))
                .add(dir.getStepX() * 1.0E-5, dir.getStepY() * 1.0E-5, dir.getStepZ() * 1.0E-5);
        return largestSpace(state, context.getLevel(), pos, v, null);
    }

    /**
     * The largest open region of the partial block that still holds the bounds
     * of the given wire shape. Null when the wire shape is empty or nothing fits.
     */
    static StarwireMount around(BlockState partial, BlockGetter level, BlockPos pos, VoxelShape wire) {
        return wire.isEmpty() ? null : largestSpace(partial, level, pos, null, wire.bounds());
    }

    static StarwireMount largestSpace(BlockState state, BlockGetter level, BlockPos pos, Vec3 v, AABB occupied) {
        List<AABB> boxes = state.getCollisionShape(level, pos).toAabbs();
        // One bit per octant of the block that the collision shape fills.
        int solid = 0;
        for (int i = 0; i < 8; i++) {
            // Tests each octant at its centre (0.25 or 0.75 per axis). Bit 0 is x, bit 1 is y and
            // bit 2 is z.
            double x = (i & 1) * 0.5 + 0.25, y = ((i >> 1) & 1) * 0.5 + 0.25, z = (i >> 2) * 0.5 + 0.25;
            if (boxes.stream().anyMatch(b -> b.contains(x, y, z))) solid |= 1 << i;
        }
        StarwireMount best = null;
        int count = 0;
        // Code 0 (FULL) is skipped, so the result is always a half-spanning mount or null.
        for (int n = 1; n < 27; n++) {
            StarwireMount mount = new StarwireMount(n);
            if (v != null && !(mount.contains(0, v.x) && mount.contains(1, v.y) && mount.contains(2, v.z))) continue;
            if (occupied != null && !(mount.contains(0, occupied.minX + 1.0E-5) && mount.contains(0, occupied.maxX - 1.0E-5)
                    && mount.contains(1, occupied.minY + 1.0E-5) && mount.contains(1, occupied.maxY - 1.0E-5)
                    && mount.contains(2, occupied.minZ + 1.0E-5) && mount.contains(2, occupied.maxZ - 1.0E-5))) continue;
            int cells = 0;
            for (int i = 0; i < 8; i++) {
                double x = (i & 1) * 0.5 + 0.25, y = ((i >> 1) & 1) * 0.5 + 0.25, z = (i >> 2) * 0.5 + 0.25;
                if (mount.contains(0, x) && mount.contains(1, y) && mount.contains(2, z)) cells |= 1 << i;
            }
            // A bottom slab fills octants 0, 1, 4 and 5. Mount 6 (y upper, x and z whole) then
            // covers the other four and wins. Ties keep the lowest code, because the count must
            // strictly grow.
            if ((cells & solid) == 0 && Integer.bitCount(cells) > count) {
                best = mount;
                count = Integer.bitCount(cells);
            }
        }
        return best;
    }

    /** Maps a unit-block coordinate on an axis into the half of the block this mount uses. */
    public float at(int axis, double v) {
        int span = span(axis);
        if (span == 0) return (float) v;
        // Squeezes 0..1 into one half. The middle 0.21875..0.78125 shrinks ninefold and the ends
        // keep their size, so 0.5 maps to 0.25 and upper mounts add 0.5.
        double degreed = v <= 0.21875 ? v : v >= 0.78125 ? v - 0.5 : 0.21875 + (v - 0.21875) / 9.0;
        return (float) (degreed + (span == 2 ? 0.5 : 0.0));
    }

    /** The inverse of {@link #at}. */
    float unfit(int axis, double value) {
        int span = span(axis);
        if (span == 0) return (float) value;
        double local = value - (span == 2 ? 0.5 : 0.0);
        // Only 0.21875..0.28125 of the half is stretched back ninefold. Above it, 0.5 is added
        // back.
        return (float) (local <= 0.21875 ? local
                : local >= 0.28125 ? local + 0.5
                : 0.21875 + (local - 0.21875) * 9.0);
    }

    /** The shape with every box mapped through {@link #at} on each axis. */
    public VoxelShape fit(VoxelShape shape) {
        // Returns the same shape for FULL. An empty shape gives an empty result.
        if (code == 0) return shape;
        VoxelShape result = Shapes.empty();
        for (AABB box : shape.toAabbs())
            result = Shapes.or(result, Shapes.box(at(0, box.minX), at(1, box.minY), at(2, box.minZ),
                    at(0, box.maxX), at(1, box.maxY), at(2, box.maxZ)));
        return result;
    }
}
