// Stand-in for Minecraft's net.minecraft.client.renderer.state.LightmapRenderState, written from the mod's callers.
package net.minecraft.client.renderer.state;

public class LightmapRenderState {
    public boolean needsUpdate;
    public float blockFactor, skyFactor, darknessEffectScale, nightVisionEffectIntensity;
}
