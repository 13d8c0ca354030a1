// Stand-in for Minecraft's com.mojang.renderpearl.api.textures.GpuSampler, written from the mod's callers.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(AddressMode addressU, AddressMode addressV, FilterMode minFilter, FilterMode magFilter,
                         boolean useMipmaps) {}
