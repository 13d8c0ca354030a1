// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.DepthStencilState, written from the mod's callers.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {}
