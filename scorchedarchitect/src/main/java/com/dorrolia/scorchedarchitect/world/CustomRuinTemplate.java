package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.core.CustomRuinSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A ruin made of one or more structure files, made ready to place.
 *
 * <p>Each placed block is one {@code long} holding its position, its distance
 * from the middle and its palette index. The longs are sorted, so blocks come
 * bottom up and, within a layer, from the middle out.
 */
final class CustomRuinTemplate {
    /** Largest file that is read. */
    private static final long MAX_FILE = 64L * 1024 * 1024;

    /** Blocks, total. */
    static final int MAX_CELLS = 4_000_000;
    /** Blocks, along any one of the three axes. */
    static final int MAX_SPAN = 1_000;

    /** Why a ruin could not be loaded, in words for the player. */
    static final class Unreadable extends Exception {
        Unreadable(String why) { super(why); }
    }

    /** Where a ruin's files come from. */
    interface Source {
        CompoundTag read(String original) throws Exception;
    }

    /** Files in a folder; each must be a regular file no larger than 64 MB. */
    static Source folder(Path root) {
        return name -> {
            Path file = root.resolve(name);
            if (!Files.isRegularFile(file)) {
                throw new Unreadable(name + " is not in this folder");
            }
            if (Files.size(file) > MAX_FILE) {
                throw new Unreadable(name + " is larger than 64 MB");
            }
            return CustomRuinPort.read(file);
        };
    }

    /** An entity of the ruin, at its position in the ruin. */
    record Figure(double x, double y, double z, CompoundTag data) {}

    /**
     * The blocks, one number each: from the top bit down, y (12 bits), distance
     * from the middle (10 bits), x (12 bits), z (12 bits) and the palette index
     * (18 bits).
     */
    private final long[] cells;
    private final BlockState[] states;
    private final Map<Long, CompoundTag> data;
    /** Entities, in the order they were read. */
    final List<Figure> figures;
    final int sizeX, sizeY, sizeZ;
    final int minX, minY, minZ;
    /** Things worth telling the player about. */
    final List<String> notes;

    private CustomRuinTemplate(long[] cells, BlockState[] states, Map<Long, CompoundTag> data,
                               List<Figure> figures, int[] lo, int[] hi, List<String> notes) {
        this.cells = cells;
        this.states = states;
        this.data = data;
        this.figures = figures;
        this.minX = lo[0]; this.minY = lo[1]; this.minZ = lo[2];
        // Bounds are inclusive: lo 0 and hi 9 give a size of 10.
        this.sizeX = hi[0] - lo[0] + 1; this.sizeY = hi[1] - lo[1] + 1; this.sizeZ = hi[2] - lo[2] + 1;
        this.notes = notes;
    }

    /** How many blocks are in this. */
    int count() { return cells.length; }

    /** Coordinates of a cell, undone from the offsets they were stored with. */
    static int x(long cell) { return (int) (cell >>> 30 & 0xFFF) - 2048; }
    /**
     * Reverses the +1024 applied to y when packing; x and z use +2048.
     */
    static int y(long cell) { return (int) (cell >>> 52 & 0xFFF) - 1024; }
    static int z(long cell) { return (int) (cell >>> 18 & 0xFFF) - 2048; }

    /** The cell as stored, not its coordinates. */
    long cell(int i) { return cells[i]; }

    /** The block state of a cell. */
    BlockState state(long cell) { return states[(int) (cell & 0x3FFFF)]; }

    /** The kinds, for the one thing keyed to them alongside the cells. */
    BlockState[] palette() { return states; }
    /** The low eighteen bits of a cell: which kind it is. */
    static int index(long cell) { return (int) (cell & 0x3FFFF); }

    /** Its tile data, if it had any. */
    CompoundTag data(long cell) { return data.get(at(x(cell), y(cell), z(cell))); }

    /** Packs three coordinates into one key for the data maps. */
    private static long at(int x, int y, int z) {
        // Each coordinate is offset by 4096; y and z get 16 bits each, so keys stay distinct only
        // while y+4096 and z+4096 lie in 0..65535.
        return ((long) (x + 0x1000) << 32) | ((long) (y + 0x1000) << 16) | (z + 0x1000);
    }

    /**
     * Reads every piece, brings it up to this Minecraft version and joins them
     * into one ruin.
     *
     * <br>Thrown as a word for the player rather than a stack trace they cannot
     * read.
     */
    static CustomRuinTemplate load(ServerLevel level, Source source, List<CustomRuinSettings.Piece> pieces) throws Unreadable {
        ArrayList<BlockState> palette = new ArrayList<>();
        List<Figure> figures = new ArrayList<>();
        long[] buf = new long[1024];
        int n = 0;
        HashMap<Long, CompoundTag> data = new HashMap<>();
        ArrayList<String> notes = new ArrayList<>();
        // Collected here and told once, not once per block.
        TreeSet<String> skippedMods = new TreeSet<>();
        int skippedBlocks = 0;
        int[] lo = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] hi = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};

        // Collected first, packed once the bounds of all pieces are known.
        record Block(int x, int y, int z, int state) {}
        ArrayList<Block> cell = new ArrayList<>();

        for (CustomRuinSettings.Piece piece : pieces) {
            CompoundTag raw;
            try {
                raw = source.read(piece.file());
            } catch (Unreadable froze) {
                // Rethrown as is so its wording for the player is not wrapped again.
                throw froze;
            } catch (Exception e) {
                throw new Unreadable(piece.file() + " could not be read (" + e.getMessage() + ")");
            }
            // Every structure has these, so their absence means the file is not
            // one we know what to do with.
            if (raw == null || !raw.contains("blocks") || !raw.contains("size")
                    || (raw.contains("palette") ? false : !raw.contains("palettes"))) {
                throw new Unreadable(piece.file() + " is not a structure file. Save it with a structure block; Litematica and WorldEdit files must be exported as a vanilla structure first");
            }
            int version = CustomRuinPort.number(raw, "DataVersion");
            // Only noted; the file still loads.
            if (version > CustomRuinPort.dataVersion()) {
                notes.add(piece.file() + " was saved by a newer Minecraft version; blocks this version does not have are left out.");
            }

            // Note where blocks with unknown ids sit, before the upgrade turns
            // them into air.
            HashSet<Integer> asGear = new HashSet<>();
            HashMap<Integer, String> gearName = new HashMap<>();
            int k = 0;
            for (CompoundTag e : rawPalette(raw)) {
                String id = CustomRuinPort.text(e, "Name");
                // k is the index in the palette as saved, before the upgrade.
                if (!CustomRuinPort.known(id)) { asGear.add(k); gearName.put(k, id); }
                k++;
            }
            // Keyed by the file's own positions, before the piece offset, to match the lookup
            // below.
            HashMap<Long, String> skippedAt = new HashMap<>();
            if (!asGear.isEmpty()) {
                for (CompoundTag b : CustomRuinPort.list(raw, "blocks")) {
                    int s = CustomRuinPort.number(b, "state");
                    if (asGear.contains(s)) {
                        int[] p = CustomRuinPort.ints(b, "pos");
                        skippedAt.put(at(p[0], p[1], p[2]), gearName.get(s));
                    }
                }
            }

            // Bring the file up to this game's data version.
            try {
                // Runs after the unknown ids are noted, since upgrading turns them into air.
                raw = CustomRuinPort.upgrade(level, raw);
            } catch (Exception e) {
                throw new Unreadable(piece.file() + " could not be brought up to this Minecraft version (" + e.getMessage() + ")");
            }
            // Each piece's palette is appended to the shared one.
            ArrayList<BlockState> local = new ArrayList<>();
            for (CompoundTag e : rawPalette(raw)) local.add(CustomRuinPort.state(level, e));
            // Shifts this piece's indices past earlier pieces: if the first piece had 5 kinds,
            // index 2 here becomes 7.
            int base = palette.size();
            palette.addAll(local);

            for (CompoundTag b : CustomRuinPort.list(raw, "blocks")) {
                int[] at = CustomRuinPort.ints(b, "pos");
                int s = CustomRuinPort.number(b, "state");
                // Blocks with a short position or an index outside this piece's palette are
                // dropped without a note.
                if (at.length < 3 || s < 0 || s >= local.size()) continue;
                BlockState state = local.get(s);
                // A block whose id is unknown became air; leave it out and note it.
                if (state.isAir() && !skippedAt.isEmpty()) {
                    String id = skippedAt.get(at(at[0], at[1], at[2]));
                    if (id != null) { skippedMods.add(id); skippedBlocks++; continue; }
                }
                // Structure voids, structure blocks and jigsaws are not placed.
                if (state.is(Blocks.STRUCTURE_VOID)
                        || state.is(Blocks.STRUCTURE_BLOCK) || state.is(Blocks.JIGSAW)) continue;
                int x = at[0] + piece.x(), y = at[1] + piece.y(), z = at[2] + piece.z();
                lo[0] = Math.min(lo[0], x); lo[1] = Math.min(lo[1], y); lo[2] = Math.min(lo[2], z);
                hi[0] = Math.max(hi[0], x); hi[1] = Math.max(hi[1], y); hi[2] = Math.max(hi[2], z);

                cell.add(new Block(x, y, z, base + s));
                if (b.contains("nbt")) data.put(at(x, y, z), CustomRuinPort.child(b, "nbt"));
                // Checked per block, so an oversized ruin fails before the rest is read.
                if (cell.size() > MAX_CELLS) throw new Unreadable("more than " + MAX_CELLS + " blocks");
            }
            // Entities are kept with their data, moved by the piece's offset.
            for (CompoundTag e : CustomRuinPort.list(raw, "entities")) {
                double[] pos = CustomRuinPort.doubles(e, "pos");
                if (pos.length != 3) continue;
                figures.add(new Figure(pos[0] + piece.x(), pos[1] + piece.y(), pos[2] + piece.z(), CustomRuinPort.child(e, "nbt")));
            }
        }
        // Also ensures lo and hi were set before the span check uses them.
        if (cell.isEmpty()) throw new Unreadable("there are no blocks in it");
        for (int i = 0; i < 3; i++) {
            // Rejects a span of 1000 or more (hi - lo + 1 > 1000) and any coordinate beyond ±1000;
            // the second check keeps x+2048 and y+1024 inside their 12 bits.
            if (hi[i] - lo[i] >= MAX_SPAN || lo[i] < -MAX_SPAN ||  hi[i] > MAX_SPAN) {
                throw new Unreadable("it spans more than " + MAX_SPAN + " blocks");
            }
        }
        // Indices must fit the low 18 bits of a cell.
        if (palette.size() > 0x3FFFF) {
            throw new Unreadable("it uses too many kinds of block");
        }

        // Pack each block into one long: y first, then its distance from the
        // middle, then x, z and the palette index, so sorting orders the blocks
        // bottom up and, within a layer, from the middle out. The distance is
        // rounded to a whole number so each ring of the ruin stays together.
        double cx = (lo[0] + hi[0]) / 2.0, cz = (lo[2] + hi[2]) / 2.0;
        // The middle may fall halfway: lo 0 and hi 9 give 4.5.
        for (Block c : cell) {
            if (n == buf.length) buf = Arrays.copyOf(buf, n * 2);
            // Capped at 1023 so the distance fits its 10 bits; in a span under 1000 it stays near
            // 707 at most.
            long horizontal = Math.min(1023, Math.round(Math.hypot(c.x - cx, c.z - cz)));
            // Adding 0x400 keeps y+1024 below 2048 for |y| ≤ 1000, so the top bit stays clear,
            // every long is positive, and the signed sort puts lower layers first.
            buf[n++] = (((long) (c.y + 0x400) << 52) | (horizontal << 42)
                    | ((long) (c.x + 0x800) << 30) | ((long) (c.z + 0x800) << 18) | c.state);
        }
        buf = Arrays.copyOf(buf, n);
        // Sorts on the whole long, so y decides first, then distance, then x, z and index.
        Arrays.sort(buf);

        if (skippedBlocks > 0) {
            // Ids come sorted and each once; at most six are named.
            notes.add(skippedBlocks + " blocks were left out because their mod or block is not in this game: "
                    + String.join(", ", skippedMods.stream().limit(6).toList())
                    + (skippedMods.size() > 6 ? " and more" : ""));
        }
        // Notes are copied into a list that cannot be changed.
        return new CustomRuinTemplate(buf, palette.toArray(BlockState[]::new), data,
                figures, lo, hi, List.copyOf(notes));
    }

    /** The palette, from "palette" or else the first list of "palettes". */
    private static List<CompoundTag> rawPalette(CompoundTag raw) {
        return raw.contains("palette") ? CustomRuinPort.list(raw, "palette")
                : CustomRuinPort.firstOfLists(raw, "palettes");
    }
}
