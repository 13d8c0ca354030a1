// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer, written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.GameRenderState;

public class GameRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget;
    private final GameRenderState gameRenderState = new GameRenderState();
    private final RenderBuffers renderBuffers;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.mainRenderTarget = new RenderTarget("Main", minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
        this.renderBuffers = minecraft.renderBuffers();
    }

    public Camera mainCamera() { return mainCamera; }
    public Camera getMainCamera() { return mainCamera; }
    public RenderTarget mainRenderTarget() { return mainRenderTarget; }
    public GameRenderState gameRenderState() { return gameRenderState; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    @Override public void close() {}
}
