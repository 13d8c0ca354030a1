// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.PrimitiveTopology, written from the mod's callers.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology { POINTS, LINES, LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }
