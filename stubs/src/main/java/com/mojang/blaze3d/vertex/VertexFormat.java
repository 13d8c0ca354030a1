// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormat, written from the mod's callers.
package com.mojang.blaze3d.vertex;

/** The old vertex format class; its Mode enum is what callers name. */
public class VertexFormat {
    public enum Mode {
        LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS
    }
}
