// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape, written from the mod's callers.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape as a list of boxes in block-local coordinates. */
public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public boolean m_83281_() { return isEmpty(); }
    /**
     * Returns the stored boxes as they were added, overlaps included, while Minecraft's builds a
     * fresh list of merged boxes.
     */
    public List<AABB> toAabbs() { return boxes; }
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.minmax(o);
        return b;
    }
    public double min(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.POSITIVE_INFINITY;
        double m = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) m = Math.min(m, b.min(axis));
        return m;
    }
    public double max(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) m = Math.max(m, b.max(axis));
        return m;
    }
    public double m_83288_(Direction.Axis axis) { return min(axis); }
    public double m_83297_(Direction.Axis axis) { return max(axis); }
    public VoxelShape move(double x, double y, double z) {
        List<AABB> out = new ArrayList<>();
        for (AABB b : boxes) out.add(b.move(x, y, z));
        return new VoxelShape(out);
    }
    public VoxelShape move(Vec3 v) { return move(v.x, v.y, v.z); }
    public VoxelShape move(BlockPos p) { return move(p.getX(), p.getY(), p.getZ()); }
    /**
     * Returns this shape unchanged, while Minecraft's builds a new merged shape covering the same
     * space.
     */
    public VoxelShape optimize() { return this; }

    /** The first box face the segment from..to meets, with the shape placed at pos. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (isEmpty()) return null;
        Vec3 d = to.subtract(from);
        if (d.lengthSqr() < 1.0E-7) return null;
        Vec3 ext = from.add(d.scale(0.001));
        for (AABB b : boxes) {
            if (b.move(pos).contains(ext)) return new BlockHitResult(ext, Direction.getNearest(d.x, d.y, d.z).getOpposite(), pos, true);
        }
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB b : boxes) {
            AABB placed = b.move(pos);
            var hit = placed.clip(from, to);
            if (hit.isEmpty()) continue;
            double dist = hit.get().distanceToSqr(from);
            if (dist < bestDist) {
                bestDist = dist;
                best = new BlockHitResult(hit.get(), face(placed, hit.get(), d), pos, false);
            }
        }
        return best;
    }
    private static Direction face(AABB b, Vec3 h, Vec3 d) {
        double e = 1.0E-6;
        if (Math.abs(h.x - b.minX) < e && d.x > 0) return Direction.WEST;
        if (Math.abs(h.x - b.maxX) < e && d.x < 0) return Direction.EAST;
        if (Math.abs(h.y - b.minY) < e && d.y > 0) return Direction.DOWN;
        if (Math.abs(h.y - b.maxY) < e && d.y < 0) return Direction.UP;
        if (Math.abs(h.z - b.minZ) < e && d.z > 0) return Direction.NORTH;
        return Direction.SOUTH;
    }

    @Override public String toString() { return isEmpty() ? "EMPTY" : "VoxelShape" + boxes; }
    public AABB m_83215_() { return bounds(); }
}
