/*
 * Decodes a gzip-compressed binary block grid from a classpath resource and paints its vertical
 * block runs into a caller's per-column buffer. The constructor reads a header with the grid
 * origin and size. It then reads, for each of width*depth columns, a run count followed by runs of
 * start Y, length and role byte. These are staged in a byte stream so the final arrays can be
 * sized to the exact total. offsets gives each column's first run index, so column c owns runs
 * offsets[c] through offsets[c+1]-1. paint copies one column's runs into an array indexed by Y+64.
 */
package com.dorrolia.scorchedarchitect.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

/** Runtime decoder for the native controlled-ruin block masters. */
public final class RuinBlockTemplate {
    private final int x0, z0, width, depth;
    private final int[] offsets;
    private final short[] starts, lengths;
    private final byte[] roles;

    private RuinBlockTemplate(DataInputStream in) throws IOException {
        // The stream must open with one fixed magic int; anything else is rejected before any
        // field is trusted.
        if (in.readInt() != 0x53414231) throw new IOException("Invalid ruin block master");
        x0 = in.readInt();
        int y0 = in.readInt(), z0In = in.readInt();
        width = in.readInt();
        int height = in.readInt();
        depth = in.readInt();
        // With y0 = -64 the height may be at most 308, since -64 + 308 = 244 is the largest
        // accepted top.
        if (width < 1 || width > 512 || depth < 1 || depth > 512 || height < 1 || height > 384
                || y0 < -64 || y0 + height > 244) {
            throw new IOException("Ruin block master is outside the world-generation bounds");
        }
        this.z0 = z0In;

        // The extra last slot is a sentinel holding the total run count, so the final column's
        // range can be read like any other.
        offsets = new int[width * depth + 1];
        var inline = new ByteArrayOutputStream();
        var out = new DataOutputStream(inline);
        int runs = 0;
        // Columns are stored x-major (c = x*depth + z), the same order paint uses to find a
        // column.
        for (int c = 0; c < width * depth; c++) {
            offsets[c] = runs;
            int count = in.readUnsignedShort();
            if (count > 384) throw new IOException("Invalid block column");
            for (int i = 0; i < count; i++) {
                int y = in.readShort(), length = in.readUnsignedShort();
                int role = in.readUnsignedByte();
                // A run must end at or below Y 242 (y + length <= 243) and its role's low six bits
                // must be nonzero. The top two bits are kept but not checked, and overlap between
                // runs is not checked.
                if (length < 1 || y < -64 || y + length > 243
                        || (role & 0x3F) < 1 || (role & 0x3F) > 63) {
                    throw new IOException("Invalid block run");
                }
                out.writeShort(y); out.writeShort(length); out.writeByte(role); runs++;
            }
        }
        offsets[offsets.length - 1] = runs;
        // Any byte left after the last column fails the load.
        if (in.read() != -1) throw new IOException("Trailing ruin block data");
        starts = new short[runs];
        lengths = new short[runs];
        roles = new byte[runs];
        var decoded = new DataInputStream(new ByteArrayInputStream(inline.toByteArray()));
        for (int i = 0; i < runs; i++) {
            starts[i] = decoded.readShort(); lengths[i] = decoded.readShort(); roles[i] = decoded.readByte();
        }
    }

    /**
     * chapter indexes the five names in load, so values outside 0..4 throw
     * ArrayIndexOutOfBoundsException.
     */
    public static RuinBlockTemplate load(int chapter, boolean restored) { return load(chapter, restored, false); }
    /** Legacy Colossus template. */
    public static RuinBlockTemplate legacyColossus(boolean restored) { return load(3, restored, true); }

    private static RuinBlockTemplate load(int chapter, boolean restored, boolean legacy) {
        String[] names = {"gate", "basilica", "furnace", "colossus", "observatory"};
        // For example, chapter 1 restored resolves to ruin_blocks/basilica-restored.sarb, and the
        // legacy flag inserts a legacy/ folder.
        String resource = "/data/scorchedarchitect/ruin_blocks/" + (legacy ? "legacy/" : "") + names[chapter] + (restored ? "-restored" : "-ruined") + ".sarb";
        try (var stream = RuinBlockTemplate.class.getResourceAsStream(resource)) {
            if (stream == null) throw new IOException("Missing " + resource);
            try (var in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
                return new RuinBlockTemplate(in);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to load the native block ruin " + resource, exception);
        }
    }

    public void paint(int worldX, int worldZ, byte[] target) {
        int x = worldX - x0, z = worldZ - z0;
        // Columns outside the footprint leave target untouched.
        if (x < 0 || x >= width || z < 0 || z >= depth) return;
        int column = x * depth + z;
        for (int i = offsets[column]; i < offsets[column + 1]; i++) {
            // Fills the half-open range [start+64, start+length+64). For example, start -60 and
            // length 3 write indices 4, 5 and 6. The highest possible end index is 307, so target
            // must hold 307 entries. Later runs overwrite earlier ones where they overlap.
            Arrays.fill(target, starts[i] + 64, starts[i] + lengths[i] + 64, roles[i]);
        }
    }
}
