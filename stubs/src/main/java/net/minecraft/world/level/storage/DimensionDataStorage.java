// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage, written from the mod's callers.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** A level's saved data: one object per type, read from data/<id>.dat the first time it is asked for. */
public class DimensionDataStorage {
    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T existing = get(type);
        if (existing != null) return existing;
        T made = type.constructor().get();
        set(type, made);
        return made;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedDataType<T> type) {
        SavedData cached = cache.get(type);
        if (cached != null) return (T) cached;
        // Only found values are cached, so a missing file is looked up again on each get;
        // Minecraft caches the miss too.
        T loaded = read(type).orElse(null);
        if (loaded != null) cache.put(type, loaded);
        return loaded;
    }

    public synchronized <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type, data);
        data.setDirty();
    }

    private Path file(SavedDataType<?> type) {
        return dataFolder.resolve(type.id().getPath().replace('/', '_') + ".dat");
    }

    private <T extends SavedData> Optional<T> read(SavedDataType<T> type) {
        if (dataFolder == null) return Optional.empty();
        Path file = file(type);
        if (!Files.isRegularFile(file)) return Optional.empty();
        try {
            // Decoded as stored, with no DataFixer upgrade as in Minecraft.
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            Tag data = root.get("data");
            return data == null ? Optional.empty() : type.codec().parse(NbtOps.INSTANCE, data).result();
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** Writes every dirty entry to disk. */
    public synchronized void saveAndJoin() {
        if (dataFolder == null) return;
        for (Map.Entry<SavedDataType<?>, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            try {
                Files.createDirectories(dataFolder);
                // Written now, on this thread, without the data version Minecraft stamps into the
                // tag.
                CompoundTag root = new CompoundTag();
                root.put("data", encode(e.getKey(), e.getValue()));
                NbtIo.writeCompressed(root, file(e.getKey()));
                e.getValue().setDirty(false);
            } catch (IOException ignored) {
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends SavedData> Tag encode(SavedDataType<T> type, SavedData data) {
        return type.codec().encodeStart(NbtOps.INSTANCE, (T) data).getOrThrow();
    }
}
