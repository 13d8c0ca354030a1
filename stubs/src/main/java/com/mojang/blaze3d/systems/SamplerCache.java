// Stand-in for Minecraft's com.mojang.blaze3d.systems.SamplerCache, written from the mod's callers.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

public class SamplerCache {
    public GpuSampler getSampler(AddressMode u, AddressMode v, FilterMode min, FilterMode mag, boolean mipmaps) {
        // Caches nothing: a new sampler each call.
        return new GpuSampler(u, v, min, mag, mipmaps);
    }
}
