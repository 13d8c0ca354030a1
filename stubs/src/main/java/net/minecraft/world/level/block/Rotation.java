// Stand-in for Minecraft's net.minecraft.world.level.block.Rotation, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) return d;
        return switch (this) {
            case NONE -> d;
            case CLOCKWISE_90 -> d.getClockWise();
            case CLOCKWISE_180 -> d.getOpposite();
            case COUNTERCLOCKWISE_90 -> d.getCounterClockWise();
        };
    }
    public int rotate(int rotation, int count) {
        return switch (this) {
            case NONE -> rotation;
            case CLOCKWISE_90 -> (rotation + count / 4) % count;
            case CLOCKWISE_180 -> (rotation + count / 2) % count;
            case COUNTERCLOCKWISE_90 -> (rotation + count * 3 / 4) % count;
        };
    }
}
