/*
 * Holds sparse material layers for ruin columns and answers point lookups by material. Loading
 * follows the block-template layout: a magic int, origin and size, then runs per column. It adds a
 * palette of material names read before the runs, and each run stores a palette index instead of a
 * role. The loader requires each column's runs to be sorted and non-overlapping. That is what lets
 * at binary-search a column's slice of runs. at returns null outside the footprint or in a gap
 * between runs.
 */
package com.dorrolia.scorchedarchitect.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/** Sparse bounded material layers for ruin columns, stored as sorted runs per column. */
final class RuinMaterialMap {
    private final int x0, z0, width, depth;
    private final int[] offsets;
    private final short[] starts, lengths;
    private final byte[] indices;
    private final ArenaLayout.Material[] palette; // index 0 is unused

    private RuinMaterialMap(DataInputStream in) throws IOException {
        if (in.readInt() != 0x53414D31) throw new IOException("Invalid ruin material map");
        x0 = in.readInt();
        int y0 = in.readInt(), z0In = in.readInt();
        width = in.readInt();
        int height = in.readInt();
        depth = in.readInt();
        // The top limit is 243 here, one below the block template's 244.
        if (width < 1 || width > 512 || depth < 1 || depth > 512 || height < 1 || height > 384
                || y0 < -64 || y0 + height > 243) {
            throw new IOException("Ruin material bounds outside the block master");
        }
        this.z0 = z0In;

        int paletteSize = in.readUnsignedShort();
        // Capping the palette at 255 keeps every index within one unsigned byte.
        if (paletteSize < 1 || paletteSize > 255) throw new IOException("Invalid material palette");
        palette = new ArenaLayout.Material[paletteSize + 1];
        for (int i = 1; i <= paletteSize; i++) {
            String name = in.readUTF();
            // Names must match the enum constant names exactly; an unknown name becomes an
            // IOException that keeps the cause.
            try { palette[i] = ArenaLayout.Material.valueOf(name); }
            catch (IllegalArgumentException exception) { throw new IOException("Unknown ruin material " + name, exception); }
            // AIR is refused because a layer may only recolor blocks, never remove them.
            if (palette[i] == ArenaLayout.Material.AIR) throw new IOException("A material layer cannot remove blocks");
        }

        offsets = new int[width * depth + 1];
        var inline = new ByteArrayOutputStream();
        var out = new DataOutputStream(inline);
        int runs = 0;
        for (int column = 0; column < width * depth; column++) {
            offsets[column] = runs;
            int count = in.readUnsignedShort();
            // previousEnd starts at the lowest Y, so the first run may begin at -64. Each later
            // run must start at or after the previous run's end. Adjacent runs are allowed;
            // overlapping or unsorted runs are rejected.
            int previousEnd = -64;
            if (count > 384) throw new IOException("Too many material runs");
            for (int i = 0; i < count; i++) {
                int y = in.readShort(), length = in.readUnsignedShort(), index = in.readUnsignedByte();
                // Index 0 is never valid, since palette slot 0 stays null.
                if (y < previousEnd || length < 1 || y + length > 243
                        || index < 1 || index > paletteSize) {
                    throw new IOException("Invalid or overlapping material run");
                }
                out.writeShort(y); out.writeShort(length); out.writeByte(index);
                previousEnd = y + length; runs++;
            }
        }
        offsets[offsets.length - 1] = runs;
        if (in.read() != -1) throw new IOException("Trailing material data");
        starts = new short[runs];
        lengths = new short[runs];
        indices = new byte[runs];
        var decoded = new DataInputStream(new ByteArrayInputStream(inline.toByteArray()));
        for (int i = 0; i < runs; i++) {
            starts[i] = decoded.readShort();
            lengths[i] = decoded.readShort();
            indices[i] = decoded.readByte();
        }
    }

    /**
     * Unlike the block template there is no legacy variant, and the .samp file sits beside the
     * matching .sarb.
     */
    static RuinMaterialMap load(int chapter, boolean restored) {
        String[] names = {"gate", "basilica", "furnace", "colossus", "observatory"};
        String resource = "/data/scorchedarchitect/ruin_blocks/" + names[chapter] + (restored ? "-restored" : "-ruined") + ".samp";
        try (var stream = RuinMaterialMap.class.getResourceAsStream(resource)) {
            if (stream == null) throw new IOException("Missing " + resource);
            try (var in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
                return new RuinMaterialMap(in);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to load ruin materials " + resource, exception);
        }
    }

    ArenaLayout.Material at(int worldX, int y, int worldZ) {
        int x = worldX - x0, z = worldZ - z0;
        if (x < 0 || x >= width || z < 0 || z >= depth) return null;
        // right starts at the column's last run. An empty column has left > right and falls
        // straight through to null.
        int c = x * depth + z, left = offsets[c], right = offsets[c + 1] - 1;
        while (left <= right) {
            // Unsigned shift halves the sum without sign trouble.
            int middle = (left + right) >>> 1;
            if (y < starts[middle]) right = middle - 1;
            else if (y < starts[middle] + lengths[middle]) return palette[Byte.toUnsignedInt(indices[middle])];
            else left = middle + 1;
        }
        return null;
    }
}
