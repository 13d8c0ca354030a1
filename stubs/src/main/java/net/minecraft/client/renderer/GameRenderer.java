// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer, written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Draws a frame without a screen: entities go through their renderers into a node store, then the GUI is extracted. */
public class GameRenderer implements AutoCloseable {
    /** What a frame drew: its GUI and how many entities and vertices went through the renderers. */
    public record Frame(GuiGraphicsExtractor gui, int entities, int vertices) {}

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget;
    private final GameRenderState gameRenderState = new GameRenderState();
    private final RenderBuffers renderBuffers;
    private final LevelExtractor levelExtractor;
    private final LightTexture lightTexture;
    private final Lightmap lightmap = new Lightmap();
    private final net.minecraft.client.renderer.state.LightmapRenderState lightmapState = new net.minecraft.client.renderer.state.LightmapRenderState();
    private boolean lightmapTicked;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.mainRenderTarget = new RenderTarget("Main", minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
        this.renderBuffers = minecraft.renderBuffers();
        this.levelExtractor = new LevelExtractor(minecraft);
        this.lightTexture = new LightTexture(minecraft);
    }

    /** A client tick: the light textures are worked out again on the next frame. */
    public void tick() {
        lightTexture.tick();
        lightmapTicked = true;
    }

    public Camera mainCamera() { return mainCamera; }
    public Camera getMainCamera() { return mainCamera; }
    public RenderTarget mainRenderTarget() { return mainRenderTarget; }
    public GameRenderState gameRenderState() { return gameRenderState; }
    public RenderBuffers renderBuffers() { return renderBuffers; }

    public Frame render(float partialTick) {
        var delta = minecraft.getDeltaTracker();
        delta.setPartialTick(partialTick);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(delta));
        int entities = 0, vertices = 0;
        if (minecraft.level != null && minecraft.getCameraEntity() != null) {
            mainCamera.setEntity(minecraft.getCameraEntity());
            mainCamera.update(delta);
            CameraRenderState camera = gameRenderState.levelRenderState.cameraRenderState;
            camera.pos = mainCamera.position();
            camera.orientation.set(mainCamera.rotation());
            camera.initialized = true;
            camera.viewRotationMatrix.rotation(new org.joml.Quaternionf(camera.orientation).conjugate());
            camera.projectionMatrix.setPerspective((float) Math.toRadians(minecraft.options.fov().get()),
                (float) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight(), 0.05F, 1024.0F);
            // The lightmap pass, then the level with its sky.
            lightTexture.updateLightTexture(partialTick);
            lightmapState.needsUpdate = lightmapTicked;
            lightmapTicked = false;
            lightmap.render(lightmapState);
            minecraft.levelRenderer.render(com.mojang.blaze3d.resource.GraphicsResourceAllocator.UNPOOLED, false, camera,
                null, new org.joml.Vector4f(), true, false);
            levelExtractor.extractEntities(minecraft.level, gameRenderState.levelRenderState, partialTick);
            SubmitNodeStorage nodes = new SubmitNodeStorage();
            PoseStack pose = new PoseStack();
            Vec3 at = mainCamera.position();
            for (EntityRenderState state : gameRenderState.levelRenderState.entityRenderStates) {
                minecraft.getEntityRenderDispatcher().submit(state, camera, state.x - at.x, state.y - at.y, state.z - at.z, pose, nodes);
                entities++;
            }
            for (int cx = mainCamera.blockPosition().getX() - 48 >> 4; cx <= mainCamera.blockPosition().getX() + 48 >> 4; cx++)
                for (int cz = mainCamera.blockPosition().getZ() - 48 >> 4; cz <= mainCamera.blockPosition().getZ() + 48 >> 4; cz++) {
                    var chunk = minecraft.level.getChunkSource().getChunkNow(cx, cz);
                    if (chunk == null) continue;
                    for (var blockEntity : java.util.List.copyOf(chunk.getBlockEntities().values()))
                        minecraft.blockEntityRenderers().submit(blockEntity, partialTick, at, camera, pose, nodes);
                }
            try (FeatureRenderDispatcher features = new FeatureRenderDispatcher(renderBuffers, minecraft.getModelManager(),
                     minecraft.getAtlasManager(), minecraft.font, gameRenderState);
                 FeatureRenderDispatcher.Frame frame = features.prepareFrame(nodes)) {
                FeatureRenderDispatcher.renderAllFeatures(null, frame);
                vertices = frame.vertices();
            }
            renderBuffers.endFrame();
        }
        GuiGraphicsExtractor gui = minecraft.gui.extractFrame(delta, -1, -1);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(delta));
        return new Frame(gui, entities, vertices);
    }

    @Override public void close() { lightmap.close(); lightTexture.close(); }
}
