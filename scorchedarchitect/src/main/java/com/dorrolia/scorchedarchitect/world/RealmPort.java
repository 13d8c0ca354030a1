package com.dorrolia.scorchedarchitect.world;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/**
 * The game-version-specific calls used by the realm's code, gathered in one place.
 */
public final class RealmPort {

    private RealmPort() {
    }

    /** The world seed. */
    static long seed(MinecraftServer server) {
        return server.getWorldGenSettings().options().seed();
    }

    /** Where the Sovereign Summit's dimension keeps its files on disk. */
    static Path realmFolder(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("dimensions")
                .resolve(WorldContent.ARENA_ID.getNamespace())
                .resolve(WorldContent.ARENA_ID.getPath());
    }

    /** The folder holding this world's data saves (a sibling of its chunk storage). */
    static Path worldData(MinecraftServer server) {
        // RealmExpeditions takes this folder's parent as the world root, so it must stay directly
        // under the root.
        return server.getWorldPath(LevelResource.ROOT).resolve("data");
    }

    /** The level a player stands in. */
    public static ServerLevel level(ServerPlayer p) {
        return p.level();
    }

    public static int getInt(CompoundTag t, String k) {
        // A missing key reads as 0, which callers treat as the realm's own five.
        return t.getIntOr(k, 0);
    }

    public static String getString(CompoundTag t, String k) {
        return t.getStringOr(k, "");
    }

    static long getLong(CompoundTag t, String k) {
        return t.getLongOr(k, 0L);
    }

    static CompoundTag child(CompoundTag t, String k) {
        return t.getCompoundOrEmpty(k);
    }

    static Set<String> keys(CompoundTag t) {
        return t.keySet();
    }

    static int[] ints(CompoundTag t, String k) {
        return t.getIntArray(k).orElse(new int[0]);
    }

    /** A visitor record's owner, read the way it is stored. */
    static UUID visitorId(CompoundTag t) {
        // Null when the record has no readable Id.
        return t.read("Id", UUIDUtil.CODEC).orElse(null);
    }

    static String name(ServerPlayer p) {
        return p.getGameProfile().name();
    }

    /** The ground height at a column, loading the chunk if need be. */
    static int surface(ServerLevel level, int x, int z) {
        // Forces the chunk to load first so the heightmap reflects generated terrain. Shifting by
        // 4 floors, so X -1 falls in chunk -1, not 0.
        level.getChunk(x >> 4, z >> 4);
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    static void teleport(ServerPlayer p, Vec3 at) {
        p.stopRiding();
        p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
        p.setDeltaMovement(Vec3.ZERO);
        // Clears fall distance so a fall before the teleport does no damage at the landing.
        p.fallDistance = 0.0;
    }
}
