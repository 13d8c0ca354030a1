package com.dorrolia.scorchedarchitect.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/** The mod's own render types. */
public final class ArchitectRenderTypes {
    private static final Map<Identifier, RenderType> GLOW = new HashMap<>();

    private ArchitectRenderTypes() {}

    /** Full-bright emissive layer for a glow mask, one cached type per texture. */
    public static RenderType glow(Identifier texture) {
        return GLOW.computeIfAbsent(texture, RenderTypes::entityTranslucentEmissive);
    }
}
