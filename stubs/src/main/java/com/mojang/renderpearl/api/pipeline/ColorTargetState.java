// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.ColorTargetState, written from the mod's callers.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(null);
}
