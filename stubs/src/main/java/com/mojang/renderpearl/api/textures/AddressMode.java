// Stand-in for Minecraft's com.mojang.renderpearl.api.textures.AddressMode, written from the mod's callers.
package com.mojang.renderpearl.api.textures;

public enum AddressMode { REPEAT, CLAMP_TO_EDGE }
