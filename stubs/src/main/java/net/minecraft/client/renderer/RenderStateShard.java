// Stand-in for Minecraft's net.minecraft.client.renderer.RenderStateShard, written from the mod's callers.
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** The older render state pieces: each has a name and nothing to set up here. */
public abstract class RenderStateShard {
    protected final String name;

    protected RenderStateShard(String name) { this.name = name; }

    @Override public String toString() { return name; }

    /** TRANSLUCENT_TRANSPARENCY */
    protected static final RenderStateShard f_110139_ = new Simple("translucent_transparency");
    /** NO_CULL */
    protected static final RenderStateShard f_110110_ = new Simple("no_cull");
    /** NO_DEPTH_TEST */
    protected static final RenderStateShard f_110113_ = new Simple("no_depth_test");
    /** COLOR_WRITE */
    protected static final RenderStateShard f_110114_ = new Simple("color_write");
    /** COLOR_DEPTH_WRITE */
    protected static final RenderStateShard f_110115_ = new Simple("color_depth_write");
    /** OVERLAY */
    protected static final RenderStateShard f_110154_ = new Simple("overlay");
    /** RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER */
    protected static final ShaderStateShard f_234323_ = new ShaderStateShard(() -> null);

    private static final class Simple extends RenderStateShard { Simple(String name) { super(name); } }

    public static class ShaderStateShard extends RenderStateShard {
        private final Supplier<ShaderInstance> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) { super("shader"); this.shader = shader; }
        public ShaderStateShard() { this(() -> null); }
        public ShaderInstance shader() { return shader.get(); }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard() { super("no_texture"); }
        protected EmptyTextureStateShard(String name) { super(name); }
        protected Optional<ResourceLocation> cutoutTexture() { return Optional.empty(); }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;

        /**
         * The blur and mipmap arguments are ignored in this stub, while Minecraft's texture shard
         * uses them to set the texture's filtering when it is bound.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) { super("texture"); this.texture = texture; }
        @Override protected Optional<ResourceLocation> cutoutTexture() { return Optional.of(texture); }
    }
}
