// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack, written from the mod's callers.
package net.minecraft.server.packs.repository;

public class Pack {
    public enum Position { TOP, BOTTOM }

    private final String id;
    private final PackSource source;
    private final Position position;

    public Pack(String id, PackSource source, Position position) {
        this.id = id;
        this.source = source;
        this.position = position;
    }

    public String getId() { return id; }
    public PackSource getPackSource() { return source; }
    public Position getDefaultPosition() { return position; }
}
