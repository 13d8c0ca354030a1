// Stand-in for Minecraft's com.mojang.blaze3d.systems.ScissorState, written from the mod's callers.
package com.mojang.blaze3d.systems;

public record ScissorState(boolean enabled, int x, int y, int width, int height) {
    public static final ScissorState DISABLED = new ScissorState(false, 0, 0, 0, 0);
}
