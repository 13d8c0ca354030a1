// Stand-in for Minecraft's com.mojang.blaze3d.resource.GraphicsResourceAllocator, written from the mod's callers.
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
    GraphicsResourceAllocator UNPOOLED = new GraphicsResourceAllocator() {};
}
