/*
 * Runs a client-side cinematic around one DevouringPacket held in static state. accept starts it,
 * and frame advances playback and steers a private camera entity every frame. During the world
 * pass, world and capture draw or snapshot the scene; renderFinal then composites a full-screen
 * shader over the main target, and hud draws bars, captions and a countdown. Every timed effect is
 * driven by the scene age, in ticks, taken from the shared playback object. The scene ends through
 * reset, called from tick, from a matching stop packet or from a new scene, which hands the view
 * back and clears terrain, entities, music and snapshots.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.DevouringCamera;
import com.dorrolia.scorchedarchitect.core.DevouringPlayback;
import com.dorrolia.scorchedarchitect.core.MotionCurves;
import com.dorrolia.scorchedarchitect.network.DevouringPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Transient camera scene and compositor for its visuals. Rendering is cut
 * short when the exact scene is explicitly stopped, its dimension becomes
 * invalid, the player dies, or its client clock runs past the scene's end by a
 * grace interval.
 */
public final class DevouringScene {

    /**
     * The running scene; null means none, and most queries answer false, zero or -1 when it is
     * null.
     */
    private static DevouringPacket scene;
    /**
     * Client clock value when the scene was accepted; frame and tick measure elapsed scene time
     * from it.
     */
    private static long received;
    /**
     * Set only while this client drives the view for its own actor; releaseCamera nulls it.
     */
    private static Anchor camera;
    private static final DevouringPlayback playback = new DevouringPlayback();
    /**
     * System.nanoTime of the previous frame, so playback receives the real seconds between frames.
     */
    private static long frameNanos;
    private static float startingFov;
    /**
     * Water column height above the origin in blocks, 0 on land; any positive value switches on
     * the underwater path.
     */
    private static double waterDepth;
    private static CameraType previousType;
    /**
     * Eye and look points the camera eases away from during the opening reveal.
     */
    private static Vec3 initialEye, initialLook;
    private static final PortProgram shader = PortProgram.of("world_devouring");
    private static final SkyColorSnapshot color = new SkyColorSnapshot();
    private static final SkyDepthSnapshot depth = new SkyDepthSnapshot();
    private static final Matrix4f projection = new Matrix4f();
    private static final Matrix3f rotation = new Matrix3f();
    private static Vec3 cameraPos = Vec3.ZERO;
    /**
     * captured is set by capture when the depth snapshot succeeds and consumed by renderFinal;
     * rehearsal marks a scene started by rehearse.
     */
    private static boolean captured, rehearsal;
    /**
     * Backing storage reused by each full-screen quad built in renderFinal.
     */
    private static final ByteBufferBuilder QUAD_STORAGE = new ByteBufferBuilder(256);
    private static BufferBuilder QUAD;
    private static List<DevouringTerrain.Piece> fragments = List.of();
    private static List<DevouringTerrain.Piece> island = List.of();

    /**
     * Drops any held colour and depth snapshots so later captures start fresh.
     */
    public static void register() {
        color.close();
        depth.close();
        captured = false;
    }

    /** Starts a visual-only rehearsal for inspecting the finale. */
    public static void rehearse() {
        Minecraft minecraft = Minecraft.getInstance();
        // Does nothing without a loaded level and player, or while a scene is already running.
        if (minecraft.level == null || minecraft.player == null || active()) return;
        long tick = minecraft.level.getGameTime();
        // sent equals start, so playback begins at age zero; the random token cannot match a
        // server scene, and the final false marks a start rather than a stop.
        accept(new DevouringPacket(UUID.randomUUID(), minecraft.player.getUUID(),
            minecraft.level.dimension().identifier(), minecraft.player.position(),
            minecraft.player.getYRot(), tick, tick, minecraft.player.onGround(), false));
        // Must come after accept, because accept calls reset, which clears this flag.
        rehearsal = true;
    }

    public static boolean active() { return scene != null; }

    public static boolean nearOrigin(double x, double y, double z, double radius) {
        // Compares squared distances, so radius 3 accepts any point within a squared distance of
        // 9.
        return scene != null && scene.origin().distanceToSqr(x, y, z) <= radius * radius;
    }

    public static double actorAge(java.util.UUID actor, float partial) {
        // -1 marks an entity that is not this scene's actor.
        return scene != null && scene.actor().equals(actor) ? age(partial) : -1.0;
    }

    /** Only reports the private anchor while it is truly controlling the view. */
    public static boolean attached() {
        return camera != null && !ReplayCompatibility.playbackActive()
            && Minecraft.getInstance().getCameraEntity() == camera;
    }

    public static boolean underwater() { return scene != null && waterDepth > 0.0; }

    /** Entities replaced by the underwater scene once it is underway. */
    public static boolean replaceEntity(Entity entity) {
        // Age 20 is the same threshold world and renderFinal use to switch to captured subjects.
        return underwater() && age(0.0f) >= 20.0 && (actor(entity) || DevouringEntities.affects(entity));
    }

    public static double fov() {
        double age = age(0.0f);
        // Blends from the user's FOV toward the scripted one, weighted by the eased fraction
        // age/65, the same reveal curve frame uses for the camera position.
        return startingFov + (DevouringCamera.frame(age, scene == null ? 0.0 : scene.yaw()).fov() - startingFov)
            * MotionCurves.ease(age / 65.0);
    }

    public static double age(float partial) {
        return scene == null ? 0 : playback.age();
    }

    /** Whether the entity is this scene's actor on the client, excluding replay cameras. */
    public static boolean actor(Entity entity) {
        return !ArchitectGaze.isReplayCamera(entity.getClass())
            && entity.level().isClientSide() && scene != null && scene.actor().equals(entity.getUUID());
    }

    /** Pose of the private camera anchor, if any. */
    public static Vec3 anchorPosition() { return camera == null ? null : camera.position(); }
    public static float anchorYaw() { return camera == null ? 0.0f : camera.getYRot(); }
    public static float anchorPitch() { return camera == null ? 0.0f : camera.getXRot(); }

    /**
     * Pins the scene's actor at the origin so it neither falls nor drifts
     * during the cinematic.
     */
    public static boolean hold(Entity entity) {
        if (ReplayCompatibility.playbackActive() || !actor(entity)) return false;
        // Resetting the previous positions too keeps render interpolation from drawing the pinned
        // actor sliding between frames.
        entity.setPos(scene.origin());
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0.0;
        entity.xo = entity.xOld = entity.getX();
        entity.yo = entity.yOld = entity.getY();
        entity.zo = entity.zOld = entity.getZ();
        return true;
    }

    public static void accept(DevouringPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;
        // Packets for another dimension are dropped, stop packets included.
        if (!minecraft.level.dimension().identifier().equals(packet.dimension())) return;
        if (packet.stop()) {
            // A stop only ends the scene whose token it carries, so a stale stop cannot end a
            // newer scene.
            if (scene != null && scene.token().equals(packet.token())) reset();
            return;
        }
        // A repeat of the running scene's packet is ignored instead of restarting it.
        if (scene != null && scene.token().equals(packet.token())) return;

        // Read before reset and the camera swap below, so the eased opening starts from the view
        // the player had.
        Vec3 beforeEye = minecraft.gameRenderer.mainCamera().position();
        reset();
        CinematicCamera.reset();
        scene = packet;
        received = ClientEncounter.clock();
        // Starts playback at the number of ticks the server had already run the scene when it sent
        // the packet, so a late receiver joins mid-scene.
        playback.reset(packet.sent() - packet.start());
        frameNanos = System.nanoTime();
        startingFov = minecraft.options.fov().get().intValue();
        // Probes the block just above the origin. If it is water, consecutive water blocks are
        // counted upward, capped at 32. For example, water at 1 to 3 blocks above gives deep 4 and
        // waterDepth max(12, 5) = 12, while a 40-block column stops at deep 32 and gives 33.
        BlockPos waterAt = BlockPos.containing(packet.origin().add(0.0, 0.4, 0.0));
        if (minecraft.level.getFluidState(waterAt).is(FluidTags.WATER)) {
            int deep = 1;
            while (deep < 32 && minecraft.level.getFluidState(waterAt.above(deep)).is(FluidTags.WATER)) deep++;
            waterDepth = Math.max(12, deep + 1);
        }

        // The view is taken over only for the local player's own scene, outside replay playback
        // and when the camera option is on.
        if (!ReplayCompatibility.playbackActive() && packet.actor().equals(minecraft.player.getUUID())
            && ArchitectConfig.CAMERA.get()) {
            initialEye = beforeEye;
            // Fixes the starting look target 12 blocks ahead along the player's current view.
            initialLook = initialEye.add(minecraft.player.getViewVector(1.0f).scale(12.0));
            previousType = minecraft.options.getCameraType();
            camera = new Anchor(minecraft.level);
            camera.setPos(initialEye);
            minecraft.gameRenderer.mainCamera().setEntity(camera);
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        }
        // A failed terrain snapshot is logged and leaves both lists empty, so camera, countdown
        // and stop handling still run.
        try {
            // The island is only built for grounded scenes; otherwise it stays as the empty list
            // set by reset.
            if (packet.grounded()) island = DevouringTerrain.island(packet.origin());
            fragments = DevouringTerrain.fragments(packet.origin());
        } catch (RuntimeException exception) {
            island = List.of();
            fragments = List.of();
            ScorchedArchitectMod.LOGGER.warn("World Eater terrain snapshot unavailable; continuing its camera and cancellation controls", exception);
        }
        DevouringEntities.begin(packet.origin(), packet.actor());
        // Music starts at the current playback age, so a mid-scene join resumes the track partway
        // through.
        DevouringScore.begin((int) age(0.0f));
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        // A rehearsal ends on its own once it reaches age 400.
        if (rehearsal && scene != null && age(0.0f) >= 400.0) {
            reset();
            return;
        }
        // Ends the scene if the world or player is gone, the dimension changed or the player died.
        // It also ends once age passes 399 and more than 460 client-clock units have elapsed since
        // receipt.
        if (scene != null && (minecraft.level == null || minecraft.player == null
            || !minecraft.level.dimension().identifier().equals(scene.dimension())
            || !minecraft.player.isAlive()
            || (age(0.0f) > 399.0
                && ClientEncounter.clock() - received > 460L))) {
            reset();
        }
    }

    /** Advances playback and steers the private camera anchor each frame. */
    public static void frame(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (scene == null) return;
        long now = System.nanoTime();
        // Gives playback the real seconds since the last frame, the target tick (server head start
        // plus client ticks since receipt plus the partial tick) and the pause state.
        playback.advance((now - frameNanos) / 1_000_000_000.0,
            scene.sent() - scene.start() + ClientEncounter.clock() - received + partialTick,
            minecraft.isPaused());
        frameNanos = now;
        // During replay playback the view goes back to the player, but the scene keeps running.
        if (ReplayCompatibility.playbackActive()) {
            releaseCamera();
            return;
        }
        if (camera == null || minecraft.player == null) return;
        // Reapplied every frame so the anchor stays the camera entity in first person.
        minecraft.gameRenderer.mainCamera().setEntity(camera);
        minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        // Pins the player at the origin, facing the scene yaw with level pitch, so its body and
        // head match the scripted framing.
        hold(minecraft.player);
        minecraft.player.setSwimming(false);
        minecraft.player.setSprinting(false);
        minecraft.player.setYRot(scene.yaw());
        minecraft.player.yRotO = scene.yaw();
        minecraft.player.setYHeadRot(scene.yaw());
        minecraft.player.yHeadRotO = scene.yaw();
        minecraft.player.yBodyRot = scene.yaw();
        minecraft.player.yBodyRotO = scene.yaw();
        minecraft.player.setXRot(0.0f);
        minecraft.player.xRotO = 0.0f;

        double t = age(partialTick);
        double reveal = MotionCurves.ease(t / 65.0);
        DevouringCamera.Frame frame = DevouringCamera.frame(t, scene.yaw(), waterDepth);
        Vec3 origin = scene.origin();
        Vec3 eye = origin.add(frame.eye().x(), frame.eye().y(), frame.eye().z());
        Vec3 look = origin.add(frame.look().x(), frame.look().y(), frame.look().z());
        // With a reveal of 0 the camera sits at the player's own eye and look point; with 1 it
        // follows the scripted path around the origin.
        eye = initialEye.lerp(eye, reveal);
        look = initialLook.lerp(look, reveal);
        Vec3 d = look.subtract(eye);
        camera.setPos(eye);
        camera.setDeltaMovement(Vec3.ZERO);
        camera.xo = camera.xOld = eye.x;
        camera.yo = camera.yOld = eye.y;
        camera.zo = camera.zOld = eye.z;
        // Converts the look direction to Minecraft yaw, where 0 faces +z. Looking toward +z gives
        // 90 - 90 = 0, and toward +x gives 0 - 90 = -90. Pitch is negated because negative pitch
        // looks up.
        camera.setYRot((float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0));
        camera.setXRot((float) -Math.toDegrees(Math.atan2(d.y,
            Math.hypot(d.x, d.z))));
        // Matching old rotations to current ones stops the renderer interpolating toward a stale
        // angle.
        camera.yRotO = camera.getYRot();
        camera.xRotO = camera.getXRot();
    }

    /** Draws the fractured terrain, or captures the actor once the underwater scene is underway. */
    public static void world(PortWorldFrame worldFrame) {
        captured = false;
        // Skipped during a shader-pack shadow pass so the effect is not drawn into shadow maps.
        if (scene == null || ShaderPackCompat.shadowPass()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        PoseStack pose = PortRenderState.pose(worldFrame);
        Vec3 cam = worldFrame.getCamera().position();
        // Once the underwater scene is underway, the actor is captured for renderFinal instead of
        // drawing terrain.
        if (underwater() && age(0.0f) >= 20) {
            CinematicSubjects.capture(scene.actor(), cam, worldFrame.getPartialTick());
        } else {
            VertexConsumer out = PortWorldPass.geometry().getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
            terrain(pose, cam, out);
        }
    }

    /** Captures the world depth and camera matrices for the post pass. */
    public static void capture(PortWorldFrame worldFrame) {
        captured = false;
        if (scene == null || ShaderPackCompat.shadowPass()) return;
        // Only a successful depth capture lets renderFinal run the post pass.
        captured = depth.captureWorld();
        // Stored inverted, as passed to the shader's InverseProjection uniform.
        projection.set(WorldRenderMatrices.projection()).invert();
        // Setting a Matrix3f from the inverted 4x4 view keeps only its rotation part; the camera
        // position goes in a separate uniform.
        rotation.set(new Matrix4f(WorldRenderMatrices.view()).invert());
        cameraPos = worldFrame.getCamera().position();
    }

    static void terrain(PoseStack pose, Vec3 cam, VertexConsumer out) {
        if (scene == null) return;
        double t = age(0.0f);
        // The sink phase eases in over ages 280 to 335.
        double sink = MotionCurves.ease((t - 280.0) / 55.0);
        pose.pushPose();
        // Moves into world coordinates relative to the camera; the finally block pops this even on
        // the early return below.
        pose.translate(-cam.x, -cam.y, -cam.z);
        try {
            // Island pieces appear after age 260 at their own block positions, without animation.
            if (t > 260.0) for (DevouringTerrain.Piece b : island) {
                pose.pushPose();
                pose.translate(b.at().getX(), b.at().getY(), b.at().getZ());
                b.render(pose, out);
                pose.popPose();
            }
            // Once sink reaches 1 the fragments have fully collapsed, so none are drawn.
            if (sink >= 1.0) return;
            for (int i = 0; i < fragments.size(); i++) {
                // Each fragment starts rising 0.8 ticks after the previous one and eases over 165
                // ticks; fragment 10, for example, starts at age 63.
                double rise = MotionCurves.ease((t - 55.0 - i * 0.8) / 165.0);
                if (rise < 0.001) continue;
                DevouringTerrain.Piece b = fragments.get(i);
                Vec3 start = Vec3.atCenterOf(b.at());
                Vec3 toward = scene.origin().subtract(start);
                // Stays 0 until rise passes 0.3/1.3 (about 0.23), then climbs to 1 as rise does.
                double peel = Math.max(0.0, rise * 1.3 - 0.3);
                // For example, with i = 3, peel 1 and sink 0 the piece lifts 4 + 3 × 1.7 = 9.1
                // blocks; full sink pulls it down 12 blocks.
                double height = peel * (4.0 + (i % 7) * 1.7) - sink * 12.0;
                pose.pushPose();
                // As the terrain sinks, each piece drifts horizontally up to 75% of the way toward
                // the origin.
                pose.translate(start.x + toward.x * sink * 0.75, start.y + height - 0.12,
                    start.z + toward.z * sink * 0.75);
                pose.rotate(Axis.ZP.rotation((float) (peel * (0.25 + i * 0.07))));
                pose.rotate(Axis.YP.rotation((float) (peel * i * 0.19)));
                // Shrinks to 0.1 of full size at full sink.
                float scale = (float) (1.0 - sink * 0.9);
                pose.scale(scale, scale, scale);
                // start is the block centre, so this shift makes rotation and scaling act about
                // the block's centre.
                pose.translate(-0.5, -0.5, -0.5);
                b.render(pose, out);
                pose.popPose();
            }
        } finally {
            pose.popPose();
        }
    }

    /** Applies the post pass on the main target. */
    public static void renderFinal(float partialTick) {
        // Consumes the capture flag so the post pass runs only once per successful capture.
        boolean ready = captured;
        captured = false;
        if (!ready || scene == null || shader == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gameRenderer.mainRenderTarget();
        // No colour snapshot means no post pass this frame.
        if (!color.capture()) return;

        shader.setSampler("SceneColor", color.texture());
        shader.setSampler("SceneDepth", depth.texture());
        shader.safeGetUniform("InverseProjection").set(projection);
        shader.safeGetUniform("CameraRotation").set(rotation);
        shader.safeGetUniform("CameraPosition").set((float) cameraPos.x,
            (float) cameraPos.y, (float) cameraPos.z);
        shader.safeGetUniform("Origin").set((float) scene.origin().x,
            (float) scene.origin().y, (float) scene.origin().z);
        shader.safeGetUniform("Age").set(new float[]{(float) age(partialTick)});
        shader.safeGetUniform("Grounded").set(new float[]{scene.grounded() ? 1.0f : 0.0f});
        shader.safeGetUniform("WaterDepth").set(new float[]{(float) waterDepth});

        // The graphics scope restores depth, blend and cull state when it closes.
        try (PortGraphics.Scope state = PortGraphics.scope()) {
            PortGraphics.disableDepthTest();
            PortGraphics.depthMask(false);
            PortGraphics.disableBlend();
            PortGraphics.disableCull();
            PortGraphics.program(shader);
            // One quad covering the whole screen in clip space, corners -1 to 1, with positions
            // only.
            QUAD = new BufferBuilder(QUAD_STORAGE, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION);
            QUAD.addVertex(-1.0f, -1.0f, 0.0f);
            QUAD.addVertex(1.0f, -1.0f, 0.0f);
            QUAD.addVertex(1.0f, 1.0f, 0.0f);
            QUAD.addVertex(-1.0f, 1.0f, 0.0f);
            PortRenderState.draw(QUAD);
        }
        // The actor is drawn after the post pass; inverting the stored inverse gives back the
        // projection matrix.
        if (underwater() && age(0.0f) >= 20) CinematicSubjects.render(scene.actor(), cameraPos,
            rotation, new Matrix4f(projection).invert(), partialTick);
    }

    public static void hud(GuiGraphicsExtractor graphics, int width, int height) {
        if (scene == null || ReplayCompatibility.playbackActive()) return;
        Minecraft minecraft = Minecraft.getInstance();
        double t = age(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true));
        double fade = MotionCurves.ease(t / 25.0);
        // The letterbox bars grow to 7.5% of the screen height over the first 25 ticks, for
        // example 81 pixels at a height of 1080.
        int bar = (int) (height * 0.075 * fade);
        graphics.fill(0, 0, width, bar, 0xf2000000);
        graphics.fill(0, height - bar, width, height, 0xf2000000);
        // The caption changes at ages 90, 220 and 325.
        String text = t < 90 ? "WORLD EATER" : t < 220 ? "THE HORIZON UNRAVELS"
            : t < 325 ? "NOTHING REMAINS BEYOND YOU" : "THE LAST WITNESS";
        PortGui.centered(graphics, minecraft.font, text, width / 2,
            height - bar - 24, 0xffecc694);
        PortGui.centered(graphics, minecraft.font,
            (rehearsal ? "VISUAL REHEARSAL — NO DELETION · "
                : minecraft.player != null && scene.actor().equals(minecraft.player.getUUID())
                ? "Release use to cancel · "
                : "The dimension is being devoured · ")
                + Math.max(0, (int) Math.ceil((400.0 - t) / 20.0))
                + "s",
            width / 2, height - 15, 0xffbb9ca0);
        // Fades to black over ages 394 to 400; shifting into the alpha byte with zero RGB gives
        // opaque black, 0xff000000, at 255.
        int black = (int) (255.0 * MotionCurves.ease((t - 394.0) / 6.0));
        if (black > 0) graphics.fill(0, 0, width, height, black << 24);
    }

    private static void releaseCamera() {
        Minecraft minecraft = Minecraft.getInstance();
        // The view is handed back only if the anchor is still the camera entity, so a camera set
        // by other code is left alone.
        if (camera != null && minecraft.getCameraEntity() == camera) {
            if (minecraft.player != null) {
                minecraft.gameRenderer.mainCamera().setEntity(minecraft.player);
            }
            if (previousType != null && !ReplayCompatibility.playbackActive())
                minecraft.options.setCameraType(previousType);
        }
        // Cleared even when the view was not restored, so frame stops steering it.
        camera = null;
        previousType = null;
    }

    public static void reset() {
        releaseCamera();
        scene = null;
        waterDepth = 0;
        rehearsal = false;
        fragments = List.of();
        island = List.of();
        DevouringEntities.clear();
        DevouringScore.end();
        captured = false;
        depth.close();
        color.close();
    }

    /**
     * Invisible marker entity used only as the camera: it has no physics or gravity, nothing to
     * sync or save, and refuses damage. Its zero eye height makes its position the eye point.
     */
    private static class Anchor extends Entity {
        Anchor(ClientLevel level) {
            super(EntityTypes.MARKER, level);
            this.noPhysics = true;
            this.setNoGravity(true);
        }

        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
        @Override protected void readAdditionalSaveData(ValueInput input) {}
        @Override protected void addAdditionalSaveData(ValueOutput output) {}
        protected float getEyeHeight(Pose pose, EntityDimensions dimensions) { return 0.0f; }
        @Override public boolean hurtServer(ServerLevel level,
            DamageSource source, float amount) { return false; }
    }
}
