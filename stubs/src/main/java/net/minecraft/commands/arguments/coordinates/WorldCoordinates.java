// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.WorldCoordinates, written from the mod's callers.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) implements Coordinates {
    public record WorldCoordinate(boolean relative, double value) {
        public double get(double origin) { return relative ? origin + value : value; }

        static WorldCoordinate parse(StringReader reader, boolean centerIntegers) throws CommandSyntaxException {
            if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected a coordinate");
            boolean relative = reader.peek() == '~';
            if (relative) reader.skip();
            if (relative && (!reader.canRead() || reader.peek() == ' ')) return new WorldCoordinate(true, 0);
            int start = reader.getCursor();
            double value = reader.readDouble();
            String read = reader.getString().substring(start, reader.getCursor());
            if (!relative && centerIntegers && !read.contains(".")) value += 0.5;
            return new WorldCoordinate(relative, value);
        }
    }

    public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Minecraft reads absolute block coordinates as integers and rejects 1.5, but this stub
        // reads every coordinate as a double, so 1.5 passes and BlockPos.containing later floors
        // it to 1.
        WorldCoordinate x = WorldCoordinate.parse(reader, false);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Incomplete (expected 3 coordinates)");
        }
        reader.skip();
        WorldCoordinate y = WorldCoordinate.parse(reader, false);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Incomplete (expected 3 coordinates)");
        }
        reader.skip();
        WorldCoordinate z = WorldCoordinate.parse(reader, false);
        return new WorldCoordinates(x, y, z);
    }

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 origin = source.getPosition();
        return new Vec3(x.get(origin.x), y.get(origin.y), z.get(origin.z));
    }
}
