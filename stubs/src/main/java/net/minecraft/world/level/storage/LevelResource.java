// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource, written from the mod's callers.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource f_78182_ = ROOT;

    private final String id;

    /**
     * Public here; Minecraft's constructor is private.
     */
    public LevelResource(String id) { this.id = id; }

    public String id() { return id; }

    @Override
    public String toString() { return "/" + id; }
}
