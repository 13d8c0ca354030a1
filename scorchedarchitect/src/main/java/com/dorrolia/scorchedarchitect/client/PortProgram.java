package com.dorrolia.scorchedarchitect.client;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * The 1.20 ShaderInstance API (samplers, named uniforms) over PortGraphics' pipelines. One program
 * per name; its uniforms are packed std140 into the "ArchitectUniforms" block for each draw,
 * after ModelViewMat, ProjMat and ColorModulator.
 */
final class PortProgram {
    /**
     * Program descriptors: samplers, then the uniforms in block order as name:size, where the size
     * is the float count (1, 2, 3 or 4 for scalars and vectors, 9 for mat3, 16 for mat4).
     */
    private static final Map<String, String[][]> DESCRIPTORS = Map.ofEntries(
        Map.entry("position_color", new String[][] {{}, {}}),
        Map.entry("position_tex_color", new String[][] {{"Sampler0"}, {}}),
        Map.entry("arena_sky", new String[][] {
            {"SceneColor", "DepthSampler", "HandDepth", "Storm", "Wisps", "Nebula", "HoleA", "HoleB"},
            {"InverseProjection:16", "CameraRotation:9", "Aperture:4", "SceneMode:1", "StormReady:1",
                "Time:1", "Peace:1", "Abyss:1", "SkyBake:1"}}),
        Map.entry("perihelion", new String[][] {{"DiffuseSampler"},
            {"Whiteout:1", "Distortion:1", "Inversion:1", "Mood:1", "Declaration:1", "Exposure:1",
                "EncounterTime:1"}}),
        Map.entry("atlas_guidance", new String[][] {{"WorldDepth"}, {"WorldProjection:16", "ScreenSize:2"}}),
        Map.entry("supernova", new String[][] {{"WorldDepth"}, {"WorldProjection:16", "ScreenSize:2"}}),
        Map.entry("afterglow_lightmap", new String[][] {{"Lightmap"}, {"Peace:1"}}),
        Map.entry("world_devouring", new String[][] {{"SceneColor", "SceneDepth"},
            {"InverseProjection:16", "CameraRotation:9", "CameraPosition:3", "Origin:3", "Age:1",
                "Grounded:1", "WaterDepth:1"}}),
        Map.entry("safe_ground", new String[][] {{}, {"ArchitectTime:1"}}),
        Map.entry("stress_ground", new String[][] {{}, {"ArchitectTime:1"}}));
    private static final Map<String, PortProgram> PROGRAMS = new HashMap<>();

    final String name;
    final List<String> samplers;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private final Map<String, GpuTextureView> textures = new LinkedHashMap<>();

    private PortProgram(String name, String[][] descriptor) {
        this.name = name;
        this.samplers = List.of(descriptor[0]);
        for (String entry : descriptor[1]) {
            String[] parts = entry.split(":");
            uniforms.put(parts[0], new Uniform(Integer.parseInt(parts[1])));
        }
    }

    /** The shared program of that name, or null when no such program exists. */
    static PortProgram of(String name) {
        String[][] descriptor = DESCRIPTORS.get(name);
        return descriptor == null ? null : PROGRAMS.computeIfAbsent(name, n -> new PortProgram(n, descriptor));
    }

    /** One id names both the vertex and the fragment shader. */
    Identifier shader() { return Identifier.fromNamespaceAndPath("scorchedarchitect", "core/" + name); }

    /** The samplers bound so far, in binding order. */
    Map<String, GpuTextureView> textures() { return Collections.unmodifiableMap(textures); }

    void setSampler(String sampler, GpuTextureView view) {
        if (view == null) textures.remove(sampler);
        else textures.put(sampler, view);
    }

    Uniform getUniform(String uniform) { return uniforms.get(uniform); }

    /** Never null: an unknown name gets a detached uniform whose values go nowhere. */
    Uniform safeGetUniform(String uniform) {
        Uniform found = uniforms.get(uniform);
        return found == null ? new Uniform(16) : found;
    }

    /** Packs the uniform block for one draw (std140). */
    ByteBuffer snapshot(Matrix4f view, Matrix4f projection, Vector4f color) {
        int size = 144;
        for (Uniform u : uniforms.values()) size = align(size, u.alignment()) + u.bytes();
        ByteBuffer out = ByteBuffer.allocateDirect(align(size, 16)).order(ByteOrder.nativeOrder());
        view.get(0, out);
        projection.get(64, out);
        color.get(128, out);
        int at = 144;
        for (Uniform u : uniforms.values()) {
            at = align(at, u.alignment());
            if (u.values.length == 9) {
                // A mat3 takes three vec4 columns.
                for (int c = 0; c < 3; c++)
                    for (int r = 0; r < 3; r++) out.putFloat(at + c * 16 + r * 4, u.values[c * 3 + r]);
            } else {
                for (int i = 0; i < u.values.length; i++) out.putFloat(at + i * 4, u.values[i]);
            }
            at += u.bytes();
        }
        return out;
    }

    private static int align(int offset, int alignment) { return (offset + alignment - 1) / alignment * alignment; }

    /** A named uniform value; extra values are dropped and missing ones keep their last value. */
    static final class Uniform {
        private final float[] values;

        private Uniform(int size) { values = new float[size]; }

        private int alignment() { return values.length == 1 ? 4 : values.length == 2 ? 8 : 16; }

        private int bytes() { return values.length == 9 ? 48 : values.length * 4; }

        void set(float... value) { System.arraycopy(value, 0, values, 0, Math.min(value.length, values.length)); }

        void set(Matrix4f matrix) { set(matrix.get(new float[16])); }

        void set(Matrix3f matrix) { set(matrix.get(new float[9])); }
    }
}
