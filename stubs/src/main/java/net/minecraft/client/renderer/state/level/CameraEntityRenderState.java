// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraEntityRenderState, written from the mod's callers.
package net.minecraft.client.renderer.state.level;

public class CameraEntityRenderState {
    public boolean doesMobEffectBlockSky;
    public boolean isSleeping;
}
