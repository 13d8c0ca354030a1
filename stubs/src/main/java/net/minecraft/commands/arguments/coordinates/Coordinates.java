// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.Coordinates, written from the mod's callers.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public interface Coordinates {
    Vec3 getPosition(CommandSourceStack source);

    default BlockPos getBlockPos(CommandSourceStack source) { return BlockPos.containing(getPosition(source)); }
}
