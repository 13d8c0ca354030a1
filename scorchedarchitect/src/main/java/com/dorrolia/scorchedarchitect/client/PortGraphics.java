/*
 * Static shared state (shader, bound texture, depth/cull/blend flags, shader color and output
 * targets) is set by the toggle methods and read by draw. draw turns a built vertex stream into a
 * Draw that carries its own mesh, compiled pipeline, uniform snapshot, texture map and targets.
 * Pipelines are cached per distinct state Key, so draws with equal state reuse one pipeline. Scope
 * snapshots the whole state so a caller can change it and restore it afterwards. begin must come
 * before finish or abort, and whoever holds a Draw from finish must close it to release its mesh.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.joml.Vector4f;

/**
 * A GL-style state machine ({@code enableBlend()}, {@code depthMask()} and
 * friends) emulated over RenderPearl. Each draw compiles (cached) a
 * RenderPipeline from the current state and runs one indexed draw.
 *
 * <p>Between {@link #begin()} and {@link #finish()} draws are not executed
 * but collected as {@link Draw} records for later replay or release; outside
 * of that they are submitted immediately.
 */
final class PortGraphics {
    /**
     * Keyed by every state value that shapes a pipeline; nothing here clears it, so it gains one
     * entry per distinct Key.
     */
    private static final Map<Key, RenderPipeline> PIPELINES = new HashMap<>();
    private static PortProgram shader = PortProgram.of("position_color");
    private static Identifier texture;
    /**
     * These defaults match reset(): depth test, depth writes and culling on, blending off.
     */
    private static boolean depth = true, write = true, cull = true, blend;
    private static BlendFunction blendFunction = BlendFunction.TRANSLUCENT;
    private static final Vector4f color = new Vector4f(1, 1, 1, 1);
    /**
     * Non-null only between begin and finish or abort; draw checks it to choose recording over
     * immediate submission.
     */
    private static List<Draw> recording;
    /**
     * A null color target means the main render target; see Draw.execute.
     */
    private static GpuTextureView outputColor, outputDepth;

    /**
     * The state is captured when the Scope is constructed, so use it in try-with-resources and let
     * close restore it.
     */
    static Scope scope() { return new Scope(); }

    /**
     * The depth target is only used when a color target is also given; reset clears both and Scope
     * restores both.
     */
    static void target(GpuTextureView colorTarget, GpuTextureView depthTarget) {
        outputColor = colorTarget;
        outputDepth = depthTarget;
    }

    private PortGraphics() {}

    static void begin() {
        // Only one recording at a time; a second begin without finish or abort throws.
        if (recording != null) throw new IllegalStateException("Nested world extraction");
        recording = new ArrayList<>();
        // Recorded draws start from defaults, including null output targets, rather than from
        // whatever state earlier drawing left behind.
        reset();
    }

    static List<Draw> finish() {
        if (recording == null) throw new IllegalStateException("No world extraction");
        // The immutable copy hands every recorded Draw to the caller, who must close each one.
        List<Draw> result = List.copyOf(recording);
        recording = null;
        return result;
    }

    static void abort() {
        // Does nothing when not recording, so cleanup paths can call it unconditionally.
        if (recording == null) return;
        // Recorded draws are released without being executed.
        for (Draw draw : recording) draw.close();
        recording = null;
    }

    private static void reset() {
        depth = true; write = true; cull = true; blend = false;
        blendFunction = BlendFunction.TRANSLUCENT; color.set(1, 1, 1, 1);
        texture = null; outputColor = outputDepth = null;
        shader = PortProgram.of("position_color");
    }

    /** Selects the color-only shader. */
    static void positionColor() { shader = PortProgram.of("position_color"); }

    /** Selects the textured shader. */
    static void positionTexColor() { shader = PortProgram.of("position_tex_color"); }

    /** Selects the given shader program. */
    static void program(PortProgram program) { shader = program; }

    /** Binds the single sampled texture for the next draws. */
    static void texture(Identifier value) { texture = value; }

    static void enableDepthTest() { depth = true; }
    static void disableDepthTest() { depth = false; }
    static void depthMask(boolean value) { write = value; }
    static void enableCull() { cull = true; }
    static void disableCull() { cull = false; }
    static void enableBlend() { blend = true; }
    static void disableBlend() { blend = false; }
    /**
     * Only resets the function; it does not turn blending on.
     */
    static void defaultBlendFunc() { blendFunction = BlendFunction.TRANSLUCENT; }
    /** Enables blending with the additive lightning blend function. */
    static void additive() { blend = true; blendFunction = BlendFunction.LIGHTNING; }

    /**
     * The color is read when draw snapshots the uniforms, so it affects later draws only.
     */
    static void setShaderColor(float r, float g, float b, float a) { color.set(r, g, b, a); }

    /** Submits one built frame vertex stream with the current GL-style state. */
    static void draw(BufferBuilder builder) {
        MeshData mesh = builder.build();
        // When build returns null, nothing is recorded or submitted.
        if (mesh == null) return;
        MeshData.DrawState drawState = mesh.drawState();
        // The blend function is keyed only while blending is on, so changing it with blending off
        // does not create new pipelines.
        Key key = new Key(shader.name, drawState.format(), drawState.primitiveTopology(),
            depth, write, cull, blend ? blendFunction : null);
        // Depth state follows two flags: with the test on the compare is GREATER_THAN_OR_EQUAL;
        // with the test off but writes on it is ALWAYS_PASS, so depth is still written; with both
        // off there is no depth-stencil state. For example disableDepthTest plus depthMask(true)
        // gives ALWAYS_PASS with writes.
        RenderPipeline pipeline = PIPELINES.computeIfAbsent(key, lookup -> {
            BindGroupLayout.Builder bindings = BindGroupLayout.builder()
                .withUniform("ArchitectUniforms", UniformType.UNIFORM_BUFFER);
            for (String sampler : shader.samplers)
                bindings.withUniform(sampler, UniformType.COMBINED_IMAGE_SAMPLER);
            // Inside computeIfAbsent the map size is still the count before insertion, so
            // pipelines are named frame_0, frame_1 and so on in creation order.
            RenderPipeline.Builder pipelineBuilder = RenderPipeline
                .builder(new RenderPipeline.Snippet[0])
                .withBindGroupLayout(bindings.build())
                .withLocation(Identifier.fromNamespaceAndPath(
                    "scorchedarchitect", "pipeline/frame_" + PIPELINES.size()))
                .withVertexShader(shader.shader()).withFragmentShader(shader.shader())
                .withVertexBinding(0, lookup.format())
                .withPrimitiveTopology(lookup.mode())
                .withCull(lookup.cull())
                .withColorTargetState(lookup.blend() == null
                    ? ColorTargetState.DEFAULT
                    : new ColorTargetState(lookup.blend()))
                .withDepthStencilState(lookup.depth() || lookup.write()
                    ? Optional.of(new DepthStencilState(lookup.depth()
                        ? CompareOp.GREATER_THAN_OR_EQUAL : CompareOp.ALWAYS_PASS, lookup.write()))
                    : Optional.empty());
            // The shader gets this define on devices whose clip-space depth range runs from zero
            // to one.
            if (RenderSystem.getDevice().getDeviceInfo().isZZeroToOne())
                pipelineBuilder.withShaderDefine("ARCHITECT_ZERO_TO_ONE");
            return pipelineBuilder.build();
        });
        // A copy, so the Sampler0 override never changes the program's own texture map.
        LinkedHashMap<String, GpuTextureView> textures =
            new LinkedHashMap<>(shader.textures());
        // The bound texture fills Sampler0 only when the program declares that sampler; otherwise
        // texture() has no effect on the draw.
        if (shader.samplers.contains("Sampler0") && texture != null)
            textures.put("Sampler0", Minecraft.getInstance().getTextureManager()
                .getTexture(texture).getTextureView());
        // Uniforms are captured now from the current view, projection and shader color, so a
        // recorded draw replays with its recording-time values.
        ByteBuffer uniform = shader.snapshot(WorldRenderMatrices.view(),
            WorldRenderMatrices.projection(), color);
        Draw command = new Draw(mesh, pipeline, uniform, Map.copyOf(textures),
            outputColor, outputDepth);
        if (recording != null) {
            // The recording list now owns the Draw; its mesh stays alive until abort or finish's
            // caller closes it.
            recording.add(command);
            return;
        }
        // An immediate draw runs once and its mesh is released straight after, even if execute
        // throws.
        try (Draw draw = command) {
            command.execute();
        }
    }

    /**
     * Equal records share one cache entry; blend is null whenever blending is off.
     */
    private record Key(String program, VertexFormat format, PrimitiveTopology mode,
                       boolean depth, boolean write, boolean cull, BlendFunction blend) {}

    /** Saves the full GL-style shader/state tuple and restores it on close. */
    static final class Scope implements AutoCloseable {
        /**
         * These field initializers read the static state at construction time.
         */
        final PortProgram savedProgram = shader;
        final Identifier savedTexture = texture;
        final boolean savedDepth = depth, savedWrite = write, savedCull = cull;
        final boolean savedBlend = blend;
        final BlendFunction savedFunction = blendFunction;
        /**
         * Copied because color is a single shared vector that setShaderColor changes in place.
         */
        final Vector4f savedColor = new Vector4f(color);
        final GpuTextureView savedOutputColor = outputColor;
        final GpuTextureView savedOutputDepth = outputDepth;

        @Override
        public void close() {
            // color is written back into the shared vector rather than replaced.
            shader = savedProgram; texture = savedTexture; depth = savedDepth;
            write = savedWrite; cull = savedCull; blend = savedBlend;
            blendFunction = savedFunction; color.set(savedColor);
            outputColor = savedOutputColor; outputDepth = savedOutputDepth;
        }
    }

    /** One self-contained indexed frame command; the mesh is released on close.
     * Without an explicit color target it draws into the main render target. */
    static final class Draw implements AutoCloseable {
        private final MeshData mesh;
        private final RenderPipeline pipeline;
        private final ByteBuffer uniforms;
        private final Map<String, GpuTextureView> textures;
        private final GpuTextureView colorTarget, depthTarget;
        /**
         * Set by close. execute refuses to run once it is set but may run any number of times
         * before that, which allows replay.
         */
        private boolean closed;

        Draw(MeshData mesh, RenderPipeline pipeline, ByteBuffer uniforms,
             Map<String, GpuTextureView> textures, GpuTextureView colorTarget,
             GpuTextureView depthTarget) {
            this.mesh = mesh;
            this.pipeline = pipeline;
            this.uniforms = uniforms;
            this.textures = textures;
            this.colorTarget = colorTarget;
            this.depthTarget = depthTarget;
        }

        void execute() {
            if (closed) throw new IllegalStateException("Released frame geometry");
            GpuDevice device = RenderSystem.getDevice();
            Minecraft mc = Minecraft.getInstance();
            RenderTarget target = mc.gameRenderer.mainRenderTarget();
            // Fallback index source, keyed by the mesh's topology, for meshes built without their
            // own index buffer.
            RenderSystem.AutoStorageIndexBuffer sequence =
                RenderSystem.getSequentialBuffer(mesh.drawState().primitiveTopology());
            // The GPU buffers and the render pass exist only for this one draw; try-with-resources
            // closes them in reverse order, so the pass ends before its buffers are freed. With no
            // color target the pass uses the main target's color and depth views; otherwise it
            // uses the given depth target, which may be null.
            try (
                GpuBuffer vertices = device.createBuffer(
                    () -> "Architect frame vertices", 32,
                    mesh.vertexBuffer());
                GpuBuffer ownedIndices = mesh.indexBuffer() == null ? null
                    : device.createBuffer(() -> "Architect frame indices",
                        64, mesh.indexBuffer());
                GpuBuffer uniform = device.createBuffer(
                    () -> "Architect frame uniforms", 128, uniforms);
                RenderPass pass = device.createCommandEncoder().createRenderPass(
                    () -> "Architect " + pipeline.getLocation(),
                    colorTarget == null ? target.getColorTextureView() : colorTarget,
                    Optional.empty(),
                    colorTarget == null ? target.getDepthTextureView() : depthTarget,
                    OptionalDouble.empty())
            ) {
                // When the mesh has no index buffer, sequential indices sized to its index count
                // take its place, together with that buffer's index type.
                GpuBuffer indices = ownedIndices == null
                    ? sequence.getBuffer(mesh.drawState().indexCount()) : ownedIndices;
                IndexType indexType = ownedIndices == null
                    ? sequence.type() : mesh.drawState().indexType();
                pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
                pass.setUniform("ArchitectUniforms", uniform);
                pass.setVertexBuffer(0, vertices.slice());
                pass.setIndexBuffer(indices, indexType);
                // Sampler state is chosen by name. Names containing "depth" in any case clamp and
                // use nearest filtering; SceneColor and DiffuseSampler clamp and filter linearly;
                // other names repeat and filter linearly. For example DepthSampler gives
                // clamp/nearest and Sampler0 gives repeat/linear.
                textures.forEach((name, view) -> {
                    boolean depthSample = name.toLowerCase(Locale.ROOT).contains("depth");
                    boolean scene = depthSample || name.equals("SceneColor")
                        || name.equals("DiffuseSampler");
                    AddressMode address = scene
                        ? AddressMode.CLAMP_TO_EDGE : AddressMode.REPEAT;
                    FilterMode filter = depthSample
                        ? FilterMode.NEAREST : FilterMode.LINEAR;
                    pass.setUniform(name, view, RenderSystem.getSamplerCache()
                        .getSampler(address, address, filter, filter, false));
                });
                // Draws a single instance, starting at index 0 with no vertex offset.
                pass.drawIndexed(mesh.drawState().indexCount(), 1, 0, 0, 0);
            }
        }

        @Override
        public void close() {
            // Repeated calls do nothing, so the mesh is closed at most once.
            if (closed) return;
            closed = true;
            mesh.close();
        }
    }
}
