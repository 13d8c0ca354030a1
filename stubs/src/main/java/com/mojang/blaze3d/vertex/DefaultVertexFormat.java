// Stand-in for Minecraft's com.mojang.blaze3d.vertex.DefaultVertexFormat, written from the mod's callers.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;

public final class DefaultVertexFormat {
    private DefaultVertexFormat() {}

    public static final VertexFormat POSITION = new VertexFormat("position", 12);
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", 16);
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex", 20);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color", 24);
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("position_color_tex_lightmap", 28);
    public static final VertexFormat ENTITY = new VertexFormat("entity", 36);
    /** POSITION_COLOR */
    public static final VertexFormat f_85815_ = POSITION_COLOR;
    /** POSITION */
    public static final VertexFormat f_85814_ = POSITION;
    /** POSITION_TEX_COLOR */
    public static final VertexFormat f_85819_ = POSITION_TEX_COLOR;
    /** ENTITY */
    public static final VertexFormat f_85812_ = ENTITY;
}
