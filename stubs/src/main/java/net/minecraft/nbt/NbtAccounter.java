// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter, written from the mod's callers.
package net.minecraft.nbt;

/** Counts the bytes read and refuses to go past the quota. */
public final class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }

    public static final class NbtException extends RuntimeException {
        NbtException(String message) { super(message); }
    }
}
