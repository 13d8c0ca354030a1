// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance, written from the mod's callers.
package net.minecraft.client.renderer;

import java.io.IOException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import com.mojang.renderpearl.api.vertex.VertexFormat;

/** The older shader program: its name and vertex format. */
public class ShaderInstance implements AutoCloseable {
    private final ResourceLocation name;
    private final VertexFormat format;

    public ShaderInstance(ResourceProvider provider, ResourceLocation name, VertexFormat format) throws IOException {
        this.name = name;
        this.format = format;
    }

    public ResourceLocation getName() { return name; }
    public VertexFormat getVertexFormat() { return format; }
    @Override public void close() {}
}
