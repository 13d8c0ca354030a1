// Stand-in for Minecraft's com.mojang.renderpearl.api.textures.FilterMode, written from the mod's callers.
package com.mojang.renderpearl.api.textures;

public enum FilterMode { NEAREST, LINEAR }
