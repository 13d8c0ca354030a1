// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.UniformType, written from the mod's callers.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType { UNIFORM_BUFFER, TEXEL_BUFFER, COMBINED_IMAGE_SAMPLER }
