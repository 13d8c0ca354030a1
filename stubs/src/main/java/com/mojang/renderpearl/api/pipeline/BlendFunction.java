// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.BlendFunction, written from the mod's callers.
package com.mojang.renderpearl.api.pipeline;

public record BlendFunction(String name) {
    public static final BlendFunction LIGHTNING = new BlendFunction("lightning");
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
    public static final BlendFunction ADDITIVE = new BlendFunction("additive");
}
