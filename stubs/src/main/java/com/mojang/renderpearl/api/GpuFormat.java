// Stand-in for Minecraft's com.mojang.renderpearl.api.GpuFormat, written from the mod's callers.
package com.mojang.renderpearl.api;

public enum GpuFormat { RGBA8_UNORM, R8_UNORM, DEPTH32_FLOAT }
