// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.IndexType, written from the mod's callers.
package com.mojang.renderpearl.api.pipeline;

public enum IndexType { SHORT, INT }
