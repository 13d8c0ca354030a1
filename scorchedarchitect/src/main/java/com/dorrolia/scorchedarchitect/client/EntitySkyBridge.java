/*
 * Draws an arena sky over the finished frame by compositing a full-screen shader pass. `render`
 * runs during the world frame: it captures world depth and the inverse projection and view
 * rotation, and sets `captured` only when that depth capture succeeds. `renderFinal` consumes that
 * flag, captures a second depth copy and the scene colour, and feeds all of these, plus textures
 * and atmosphere values, to the `arena_sky` program. It may then bake storm or reflection
 * panoramas through the same program before drawing the final quad. `clear` resets every snapshot
 * and dependent cache.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class EntitySkyBridge {
    private static final PortProgram SHADER = PortProgram.of("arena_sky");
    /**
     * Filled in `render` during the world frame, so it holds depth from before anything drawn
     * later in the frame.
     */
    private static final SkyDepthSnapshot worldDepth = new SkyDepthSnapshot();
    /**
     * Captured only in `renderFinal`, so it also holds depth written after the world pass; the
     * shader receives both depth copies.
     */
    private static final SkyDepthSnapshot handDepth = new SkyDepthSnapshot();
    private static final SkyColorSnapshot sceneColor = new SkyColorSnapshot();
    /**
     * Links the two passes: `renderFinal` composites only if the preceding `render` in the same
     * frame captured world depth.
     */
    private static boolean captured;
    private static final Matrix4f inverseProjection = new Matrix4f();
    private static final Matrix3f rotation = new Matrix3f();
    private static final ByteBufferBuilder QUAD_STORAGE = new ByteBufferBuilder(256);

    private EntitySkyBridge() {}

    public static void register() { clear(); }

    public static void clear() {
        LateSceneEffects.clear();
        captured = false;
        worldDepth.close();
        handDepth.close();
        sceneColor.close();
        ArenaReflectionSky.clear();
        StormPanorama.clear();
    }

    private static boolean enabled() {
        // By operator precedence this is (memory screen, or in arena with the config option on),
        // and in every case not during a shader-pack shadow pass.
        return (ObservationScreen.memory() || ArenaAtmosphere.inArena()
                && ArchitectConfig.SHADER_SKY_BRIDGE.get())
                && !ShaderPackCompat.shadowPass();
    }

    static boolean composites() { return enabled(); }

    static void render(PortWorldFrame event) {
        // Cleared first so an early return leaves no stale capture from an earlier frame.
        captured = false;
        if (!enabled()
                || event.getCamera().getFluidInCamera() != FogType.NONE) return;
        captured = worldDepth.captureWorld();
        // The matrices are copied here, while world matrices are current, because `renderFinal`
        // runs later and reads these copies.
        inverseProjection.set(WorldRenderMatrices.projection()).invert();
        rotation.set(SkyViewRotation.inverse(new com.mojang.math.Matrix4f(WorldRenderMatrices.view())));
    }

    private static void texture(String uniform, String path) {
        var id = Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/environment/" + path);
        SHADER.setSampler(uniform, Minecraft.getInstance().getTextureManager()
                .getTexture(id).getTextureView());
    }

    public static void renderFinal(float partialTick) {
        // The flag is read and reset together, so one capture allows at most one composite.
        boolean ready = captured; captured = false;
        if (!enabled() || !ready) return;
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        // Both captures must succeed; otherwise the shader would sample missing textures.
        if (!handDepth.captureWorld() || !sceneColor.capture()) return;
        double time = (double) minecraft.level.getGameTime() + partialTick;
        double abyss = ArenaAtmosphere.abyss();
        // The black hole cycles through four texture frames.
        int frame = Math.floorMod((int) (time / 50D), 4);
        boolean grade = ObservationScreen.memory()
                || ArenaAtmosphere.peace(partialTick) > 0.001;
        // Colour grading is on with the memory screen or any peace above 0.001. Its strength is 1
        // with a shader pack and 0.8 without.
        SHADER.safeGetUniform("SceneMode").set(new float[] {grade
                ? (ShaderPackCompat.active() ? 1F : 0.8F) : 0F});
        SHADER.setSampler("SceneColor", sceneColor.texture());
        SHADER.setSampler("DepthSampler", worldDepth.texture());
        SHADER.setSampler("HandDepth", handDepth.texture());
        // Until the storm panorama is baked, the nebula texture fills the Storm sampler, and
        // StormReady tells the shader which one it has.
        if (StormPanorama.ready()) SHADER.setSampler("Storm", StormPanorama.view());
        else texture("Storm", "quiet_nebula_field.png");
        SHADER.safeGetUniform("StormReady").set(new float[] {StormPanorama.ready() ? 1F : 0F});
        texture("Wisps", "sovereign_wisps.png");
        texture("Nebula", "quiet_nebula_field.png");
        texture("HoleA", "black_hole_" + frame + ".png");
        texture("HoleB", "black_hole_" + ((frame + 1) % 4) + ".png");
        SHADER.safeGetUniform("InverseProjection").set(inverseProjection);
        SHADER.safeGetUniform("CameraRotation").set(rotation);
        SHADER.safeGetUniform("Time").set(new float[] {(float) time});
        // The memory screen forces Peace to 2, above what peace() supplies.
        SHADER.safeGetUniform("Peace").set(new float[] {ObservationScreen.memory() ? 2F
                : (float) ArenaAtmosphere.peace(partialTick)});
        SHADER.safeGetUniform("Abyss").set(new float[] {(float) abyss});
        // The aperture size grows with the square root of abyss: abyss 0.25 gives 132 × 0.5 = 66.
        SkyAperture.Frame aperture = SkyAperture.frame(partialTick, 200D,
                132D * Math.sqrt(abyss));
        var center = aperture.center();
        // The half size is clamped to at least 0.001 so the shader never receives a zero-size
        // aperture.
        SHADER.safeGetUniform("Aperture").set((float) center.x, (float) center.y,
                (float) center.z, (float) Math.max(0.001D, aperture.half()));
        // Depth test, depth writes, blending and culling are off so each quad overwrites every
        // pixel it covers.
        try (var ignored = PortGraphics.scope()) {
            PortGraphics.disableDepthTest();
            PortGraphics.depthMask(false);
            PortGraphics.disableBlend();
            PortGraphics.disableCull();
            PortGraphics.program(SHADER);
            if (!StormPanorama.ready()) {
                // Storm strength is 1 minus peace, and zero on the memory screen; the panorama
                // advances only while the storm is visible.
                double storm = ObservationScreen.memory() ? 0D : 1D - ArenaAtmosphere.peace(partialTick);
                if (storm > 0.001) {
                    SHADER.safeGetUniform("SkyBake").set(new float[] {2F});
                    StormPanorama.advance(EntitySkyBridge::quad);
                }
            }
            if (ShaderPackCompat.active() && ArenaReflectionSky.used()
                    && ArenaReflectionSky.due(minecraft.level.getGameTime())) {
                SHADER.safeGetUniform("SkyBake").set(new float[] {1F});
                ArenaReflectionSky.bake(minecraft.level.getGameTime(), EntitySkyBridge::quad);
            }
            // SkyBake goes back to 0 for the final composite, after any bake above set it to 2 or
            // 1.
            SHADER.safeGetUniform("SkyBake").set(new float[] {0F});
            if (!ArenaShaderProfile.nativeSky()) quad();
        }
    }

    private static void quad() { quad(-1F, 1F); }

    /**
     * Coordinates are clip-space: x spans -1 to 1 and y spans bottom to top, so the default -1 to
     * 1 covers the whole screen.
     */
    private static void quad(float bottom, float top) {
        var quad = new BufferBuilder(QUAD_STORAGE, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION);
        quad.addVertex(-1F, bottom, 0F); quad.addVertex(1F, bottom, 0F);
        quad.addVertex(1F, top, 0F); quad.addVertex(-1F, top, 0F);
        PortGraphics.draw(quad);
    }
}
