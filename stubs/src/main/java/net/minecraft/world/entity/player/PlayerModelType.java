// Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerModelType, written from the mod's callers.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM("slim"), WIDE("default");
    private final String id;
    PlayerModelType(String id) { this.id = id; }
    public String id() { return id; }
}
