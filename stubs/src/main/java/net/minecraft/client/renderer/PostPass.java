// Stand-in for Minecraft's net.minecraft.client.renderer.PostPass, written from the mod's callers.
package net.minecraft.client.renderer;

public class PostPass implements AutoCloseable {
    private final String name;

    public PostPass(String name) { this.name = name; }

    public String name() { return name; }
    @Override public void close() {}
}
