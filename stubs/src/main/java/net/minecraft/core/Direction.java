// Stand-in for Minecraft's net.minecraft.core.Direction, written from the mod's callers.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, -1, "down"),
    UP(0, 1, 0, -1, "up"),
    NORTH(0, 0, -1, 2, "north"),
    SOUTH(0, 0, 1, 0, "south"),
    WEST(-1, 0, 0, 1, "west"),
    EAST(1, 0, 0, 3, "east");

    private final int stepX, stepY, stepZ, data2d;
    private final String name;

    Direction(int x, int y, int z, int data2d, String name) {
        this.stepX = x; this.stepY = y; this.stepZ = z; this.data2d = data2d; this.name = name;
    }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    public Vec3i getUnitVec3i() { return new Vec3i(stepX, stepY, stepZ); }
    public org.joml.Vector3f step() { return new org.joml.Vector3f(stepX, stepY, stepZ); }
    public String getName() { return name; }
    @Override public String getSerializedName() { return name; }
    public int get2DDataValue() { return data2d; }
    public float toYRot() { return (data2d & 3) * 90.0F; }

    public Axis getAxis() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }
    public AxisDirection getAxisDirection() { return stepX + stepY + stepZ > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }
    public Direction getOpposite() {
        return switch (this) { case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST; };
    }
    public Direction getClockWise() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); };
    }
    public Direction getCounterClockWise() {
        return switch (this) { case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this); };
    }
    public org.joml.Quaternionf getRotation() {
        return switch (this) {
            case DOWN -> new org.joml.Quaternionf().rotationX((float) Math.PI);
            case UP -> new org.joml.Quaternionf();
            case NORTH -> new org.joml.Quaternionf().rotationXYZ((float) (Math.PI / 2), 0, (float) Math.PI);
            case SOUTH -> new org.joml.Quaternionf().rotationX((float) (Math.PI / 2));
            case WEST -> new org.joml.Quaternionf().rotationXYZ((float) (Math.PI / 2), 0, (float) (Math.PI / 2));
            case EAST -> new org.joml.Quaternionf().rotationXYZ((float) (Math.PI / 2), 0, (float) (-Math.PI / 2));
        };
    }

    public static Direction byName(String name) {
        if (name == null) return null;
        for (Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }
    /**
     * For negative input Minecraft takes the absolute remainder, so -1 gives WEST, but floorMod
     * here gives 3 and so EAST.
     */
    public static Direction from2DDataValue(int v) {
        for (Direction d : values()) if (d.data2d == Math.floorMod(v, 4) && d.getAxis() != Axis.Y) return d;
        return NORTH;
    }
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    public static Direction fromAxisAndDirection(Axis axis, AxisDirection dir) {
        return switch (axis) {
            case X -> dir == AxisDirection.POSITIVE ? EAST : WEST;
            case Y -> dir == AxisDirection.POSITIVE ? UP : DOWN;
            case Z -> dir == AxisDirection.POSITIVE ? SOUTH : NORTH;
        };
    }
    public static Direction getApproximateNearest(double x, double y, double z) { return getNearest(x, y, z); }
    public static Direction getApproximateNearest(net.minecraft.world.phys.Vec3 v) { return getNearest(v.x, v.y, v.z); }
    /**
     * Minecraft starts the best dot at Float.MIN_VALUE, so a zero vector gives NORTH. Here the
     * search starts at negative infinity, so for a zero vector the first direction with dot 0,
     * DOWN, wins instead.
     */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH; double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");
        private final String name;
        Axis(String name) { this.name = name; }
        public boolean isHorizontal() { return this != Y; }
        public int choose(int x, int y, int z) { return switch (this) { case X -> x; case Y -> y; case Z -> z; }; }
        public double choose(double x, double y, double z) { return switch (this) { case X -> x; case Y -> y; case Z -> z; }; }
        public String getName() { return name; }
        @Override public String getSerializedName() { return name; }
        @Override public boolean test(Direction d) { return d != null && d.getAxis() == this; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        private final int step;
        AxisDirection(int step) { this.step = step; }
        public AxisDirection opposite() { return this == POSITIVE ? NEGATIVE : POSITIVE; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)),
        VERTICAL(List.of(UP, DOWN));
        private final List<Direction> faces;
        Plane(List<Direction> faces) { this.faces = faces; }
        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
        @Override public boolean test(Direction d) { return faces.contains(d); }
        public java.util.stream.Stream<Direction> stream() { return faces.stream(); }
    }
}
