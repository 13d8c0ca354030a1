// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos, written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int x;
    public final int z;
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.x = x; this.z = z;
        this.f_45578_ = x; this.f_45579_ = z;
    }
    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }
    public ChunkPos(long packed) { this(getX(packed), getZ(packed)); }

    public static ChunkPos containing(BlockPos pos) { return new ChunkPos(pos); }
    public static long pack(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public static long asLong(int x, int z) { return pack(x, z); }
    public static long m_45589_(int x, int z) { return pack(x, z); }
    public static int getX(long packed) { return (int) (packed & 0xFFFFFFFFL); }
    public static int getZ(long packed) { return (int) (packed >>> 32 & 0xFFFFFFFFL); }

    public int x() { return x; }
    public int z() { return z; }
    public long pack() { return pack(x, z); }
    public long m_45588_() { return pack(); }
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public BlockPos getWorldPosition() { return new BlockPos(getMinBlockX(), 0, getMinBlockZ()); }
    public int getChessboardDistance(ChunkPos o) { return Math.max(Math.abs(x - o.x), Math.abs(z - o.z)); }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }
    /**
     * Hashes the packed long instead of using the game's own mixing of x and z, so hash values and
     * hash-ordered iteration differ from the game.
     */
    @Override public int hashCode() { return Long.hashCode(pack()); }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
