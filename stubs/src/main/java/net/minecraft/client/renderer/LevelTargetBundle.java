// Stand-in for Minecraft's net.minecraft.client.renderer.LevelTargetBundle, written from the mod's callers.
package net.minecraft.client.renderer;

/** The level's render targets by role; main is the frame the world draws into. */
public class LevelTargetBundle {
    public final Object main = new Object();
    public Object translucent, itemEntity, particles, weather, clouds, entityOutline;
}
