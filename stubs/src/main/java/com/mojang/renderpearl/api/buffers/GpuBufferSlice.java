// Stand-in for Minecraft's com.mojang.renderpearl.api.buffers.GpuBufferSlice, written from the mod's callers.
package com.mojang.renderpearl.api.buffers;

public record GpuBufferSlice(GpuBuffer buffer, int offset, int length) {}
