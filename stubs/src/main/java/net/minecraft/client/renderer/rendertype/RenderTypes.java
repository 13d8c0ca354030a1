// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderTypes, written from the mod's callers.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

/** The game's render types; each texture's type is made once. */
public final class RenderTypes {
    private RenderTypes() {}

    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();

    private static RenderType entity(String kind, Identifier texture) {
        return CACHE.computeIfAbsent(kind + ":" + texture, k -> RenderType.create(kind,
            new RenderSetupHolder(texture).setup()));
    }

    private record RenderSetupHolder(Identifier texture) {
        /**
         * The texture is ignored here, so these entity types bind no texture; the game's entity
         * render types sample the given texture.
         */
        RenderSetup setup() { return RenderSetup.of(DefaultVertexFormat.ENTITY, PrimitiveTopology.QUADS); }
    }

    private static final RenderType LIGHTNING = RenderType.create("lightning", RenderSetup.of(DefaultVertexFormat.POSITION_COLOR, PrimitiveTopology.QUADS));
    private static final RenderType SOLID_MOVING_BLOCK = RenderType.create("solid_moving_block", RenderSetup.of(DefaultVertexFormat.ENTITY, PrimitiveTopology.QUADS));
    private static final RenderType CUTOUT_MOVING_BLOCK = RenderType.create("cutout_moving_block", RenderSetup.of(DefaultVertexFormat.ENTITY, PrimitiveTopology.QUADS));
    private static final RenderType BACKDROP = RenderType.create("backdrop", RenderSetup.of(DefaultVertexFormat.POSITION_COLOR, PrimitiveTopology.QUADS));

    public static RenderType entityCutout(Identifier texture) { return entity("entity_cutout", texture); }
    public static RenderType entityCutoutNoCull(Identifier texture) { return entity("entity_cutout_no_cull", texture); }
    public static RenderType entitySolid(Identifier texture) { return entity("entity_solid", texture); }
    public static RenderType entityTranslucent(Identifier texture) { return entity("entity_translucent", texture); }
    public static RenderType entityTranslucentEmissive(Identifier texture) { return entity("entity_translucent_emissive", texture); }
    public static RenderType eyes(Identifier texture) { return entity("eyes", texture); }
    public static RenderType lightning() { return LIGHTNING; }
    public static RenderType solidMovingBlock() { return SOLID_MOVING_BLOCK; }
    public static RenderType cutoutMovingBlock() { return CUTOUT_MOVING_BLOCK; }
    public static RenderType backdrop() { return BACKDROP; }
}
