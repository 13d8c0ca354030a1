// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer, written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractBlockScreenEffectEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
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
    private float fov;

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
    /** The field of view the last frame drew the level with. */
    public float fov() { return fov; }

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
            // The field of view: the option's, which NeoForge's hook may change.
            fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(mainCamera, partialTick, minecraft.options.fov().get(), true)).getFOV();
            // The far plane is fixed at 1024 blocks here, whereas the game works it out from the
            // render distance.
            camera.projectionMatrix.setPerspective((float) Math.toRadians(fov),
                (float) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight(), 0.05F, 1024.0F);
            // The lightmap pass, then the level with its sky.
            lightTexture.updateLightTexture(partialTick);
            lightmapState.needsUpdate = lightmapTicked;
            lightmapTicked = false;
            lightmap.render(lightmapState);
            // The fog colour: the default biome fog, as the dimension's effects light it at this time of day; NeoForge's hook may change it.
            float time = (minecraft.level.getDayTime() % 24000L) / 24000.0F - 0.25F;
            // This is a fixed colour, whereas the game samples the biome fog colours around the
            // camera.
            Vec3 base = minecraft.level.effects().getBrightnessDependentFogColor(new Vec3(0.753, 0.847, 1.0),
                Mth.clamp((float) Math.cos(time * Math.PI * 2.0) * 2.0F + 0.5F, 0.0F, 1.0F));
            var fog = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(mainCamera, partialTick, (float) base.x, (float) base.y, (float) base.z));
            minecraft.levelRenderer.render(com.mojang.blaze3d.resource.GraphicsResourceAllocator.UNPOOLED, false, camera,
                null, new org.joml.Vector4f(fog.getRed(), fog.getGreen(), fog.getBlue(), 1.0F), true, false);
            levelExtractor.extractEntities(minecraft.level, gameRenderState.levelRenderState, partialTick);
            SubmitNodeStorage nodes = new SubmitNodeStorage();
            PoseStack pose = new PoseStack();
            Vec3 at = mainCamera.position();
            for (EntityRenderState state : gameRenderState.levelRenderState.entityRenderStates) {
                minecraft.getEntityRenderDispatcher().submit(state, camera, state.x - at.x, state.y - at.y, state.z - at.z, pose, nodes);
                entities++;
            }
            // Block entities come only from loaded chunks within 48 blocks of the camera on each
            // axis, with no visibility culling, unlike the game's visible sections.
            for (int cx = mainCamera.blockPosition().getX() - 48 >> 4; cx <= mainCamera.blockPosition().getX() + 48 >> 4; cx++)
                for (int cz = mainCamera.blockPosition().getZ() - 48 >> 4; cz <= mainCamera.blockPosition().getZ() + 48 >> 4; cz++) {
                    var chunk = minecraft.level.getChunkSource().getChunkNow(cx, cz);
                    if (chunk == null) continue;
                    for (var blockEntity : java.util.List.copyOf(chunk.getBlockEntities().values()))
                        minecraft.blockEntityRenderers().submit(blockEntity, partialTick, at, camera, pose, nodes);
                }
            LocalPlayer player = minecraft.player;
            if (player != null && !mainCamera.isDetached() && !player.isSpectator() && !player.isSleeping()) {
                // The screen effect of a block the player's eyes are in.
                BlockPos eyes = BlockPos.containing(player.getEyePosition());
                if (!player.noPhysics && minecraft.level.getBlockState(eyes).isSolidRender())
                    NeoForge.EVENT_BUS.post(new ExtractBlockScreenEffectEvent(player, minecraft.level.getBlockState(eyes), eyes));
                // The hands in first person: each hand's item, unless NeoForge's hook cancels that hand.
                int light = LevelRenderer.m_109541_(minecraft.level, eyes);
                for (InteractionHand hand : InteractionHand.values()) {
                    ItemStack stack = player.getItemInHand(hand);
                    float swing = hand == (player.swingingArm == null ? InteractionHand.MAIN_HAND : player.swingingArm) ? player.swingTime / 6.0F : 0.0F;
                    pose.pushPose();
                    // Equip progress is always 0 here, and the swing is swingTime over 6 rather
                    // than the game's interpolated attack animation.
                    if (!NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, pose, nodes, light, partialTick, player.getXRot(), swing, 0.0F, stack)).isCanceled()) {
                        ItemStackRenderState item = new ItemStackRenderState();
                        minecraft.getItemModelResolver().updateForTopItem(item, stack, hand == InteractionHand.MAIN_HAND
                            ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, minecraft.level, player, player.getId());
                        item.submit(pose, nodes, light, OverlayTexture.NO_OVERLAY, 0);
                    }
                    pose.popPose();
                }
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
