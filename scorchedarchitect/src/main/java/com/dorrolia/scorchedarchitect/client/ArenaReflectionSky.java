/*
 * Keeps a 512×256 RGBA environment texture that bake() redraws with the sky at most every four
 * ticks, and hands Iris samplers for it and for the storm, nebula and black-hole textures. The
 * texture is created lazily by texture() on first use, and clear() releases it. register() passes
 * suppliers rather than texture ids, so each texture is created or looked up only when its
 * supplier is called. The Iris SamplerHolder methods are resolved by reflection through the
 * holder's own class loader.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import java.lang.reflect.Method;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.joml.Vector4f;

/** Baked sky texture and environment samplers exposed to Iris shader packs. */
public final class ArenaReflectionSky {
    private static final int WIDTH = 512;
    private static final int HEIGHT = 256;
    /**
     * Null means the texture has not been created yet or has been released by clear(); used()
     * reports the same state.
     */
    private static GpuTexture environment;
    private static GpuTextureView environmentView;
    /**
     * Long.MIN_VALUE marks "never baked", so due() returns true before the first bake.
     */
    private static long lastBake = Long.MIN_VALUE;
    /**
     * Resolved on the first register() call and reused for every later holder.
     */
    private static Method addSampler;

    private ArenaReflectionSky() {
    }

    static boolean used() {
        return environment != null;
    }

    /**
     * The sampler suppliers must return raw OpenGL names, so any non-GL texture backend is
     * rejected here.
     */
    static int glId(GpuTexture texture) {
        if (texture instanceof GlTexture gl) return gl.glId();
        throw new IllegalStateException(
                "Iris's OpenGL sampler bridge requires an OpenGL texture");
    }

    public static int texture() {
        if (environment == null) {
            GpuDevice device = RenderSystem.getDevice();
            environment = device.createTexture(
                    "Architect reflection sky",
                    12,
                    GpuFormat.RGBA8_UNORM, WIDTH, HEIGHT, 1, 1);
            environmentView = device.createTextureView(environment);
            // Cleared to opaque black so that shaders sampling before the first bake read black.
            device.createCommandEncoder().clearColorTexture(environment,
                    new Vector4f(0.0f, 0.0f, 0.0f, 1.0f));
        }
        return glId(environment);
    }

    /** Re-bakes at most every 4 ticks, or immediately after the clock goes backwards. */
    static boolean due(long tick) {
        // With lastBake=100, tick 103 gives false, tick 104 gives true, and tick 90 gives true
        // because the clock moved backwards.
        return environment == null || lastBake == Long.MIN_VALUE || tick < lastBake
                || tick - lastBake >= 4L;
    }

    /** Draws the celestial background into the reflection sky texture. */
    static void bake(long tick, Runnable drawSky) {
        // Makes sure the texture and its view exist before the view is used as the render target.
        texture();
        try (var ignored = PortGraphics.scope()) {
            PortGraphics.target(environmentView, null);
            drawSky.run();
            // Recorded only when drawSky returns normally; if it throws, the scope still closes
            // but the next call to due() asks for another bake.
            lastBake = tick;
        }
    }

    /** Registers the sky textures as dynamic samplers for the ones the pack declares. */
    public static void register(Object holder) {
        try {
            var sampler = Class.forName(
                    "net.irisshaders.iris.gl.sampler.SamplerHolder", false,
                    holder.getClass().getClassLoader());
            if (addSampler == null) {
                addSampler = sampler.getMethod("addDynamicSampler",
                        IntSupplier.class, String[].class);
            }
            // Each sampler is added only if the pack declares that name, so packs that do not
            // declare a name get no binding for it.
            if ((Boolean) sampler.getMethod("hasSampler", String.class)
                    .invoke(holder, "architectSkyEnvironment")) {
                addSampler.invoke(holder, (IntSupplier) ArenaReflectionSky::texture,
                        new String[] {"architectSkyEnvironment"});
            }
            if ((Boolean) sampler.getMethod("hasSampler", String.class)
                    .invoke(holder, "architectNativeStorm")) {
                addSampler.invoke(holder, (IntSupplier) StormPanorama::texture,
                        new String[] {"architectNativeStorm"});
            }
            // The same supplier shape serves three names; Nebula always uses one image and ignores
            // the frame.
            for (String name : new String[] {"Nebula", "HoleA", "HoleB"}) {
                if ((Boolean) sampler.getMethod("hasSampler", String.class)
                        .invoke(holder, "architectNative" + name)) {
                    java.util.function.IntSupplier texture = () -> {
                        Minecraft mc = Minecraft.getInstance();
                        double tick = mc.level == null ? 0.0
                                : (double) mc.level.getGameTime()
                                        + mc.getDeltaTracker()
                                                .getGameTimeDeltaPartialTick(true);
                        // The frame advances every 50 ticks and cycles through 0..3, with HoleB
                        // one frame ahead. For example, tick 275.4 gives 5, so HoleA uses
                        // black_hole_1 and HoleB uses black_hole_2.
                        int frame = Math.floorMod((int) (tick / 50.0)
                                + (name.equals("HoleB") ? 1 : 0), 4);
                        String file = name.equals("Nebula") ? "quiet_nebula_field.png"
                                : "black_hole_" + frame + ".png";
                        return glId(mc.getTextureManager().getTexture(Identifier
                                .fromNamespaceAndPath("scorchedarchitect",
                                        "textures/environment/" + file))
                                .getTexture());
                    };
                    addSampler.invoke(holder, texture,
                            new String[] {"architectNative" + name});
                }
            }
        } catch (ReflectiveOperationException ex) {
            // Any reflection failure becomes an unchecked exception, so a missing Iris method
            // stops registration instead of being ignored.
            throw new IllegalStateException("Cannot bind the arena reflection sky", ex);
        }
    }

    public static void clear() {
        // The view is closed before the texture it was created from; lastBake is reset so the next
        // due() triggers a bake.
        if (environmentView != null) environmentView.close();
        if (environment != null) environment.close();
        environmentView = null;
        environment = null;
        lastBake = Long.MIN_VALUE;
    }
}
