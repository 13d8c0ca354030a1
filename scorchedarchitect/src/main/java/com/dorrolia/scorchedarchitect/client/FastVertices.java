package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/// Draws the rig's cubes through Sodium's bulk vertex writer when it is available.
/// Without Sodium the caller draws the same quads through the ordinary consumer.
final class FastVertices {
    private FastVertices() {}

    /**
     * 3 position floats (12) + colour (4) + two uv floats (8) + overlay, light and normal (4 each)
     * = 36 bytes.
     */
    private static final int STRIDE = 36;          // position + colour + uv + overlay + light + normal
    /**
     * In vertices: the native buffer holds 512 * 36 = 18432 bytes.
     */
    private static final int CAPACITY = 512;
    private static final MethodHandle TRY_OF;
    private static final MethodHandle PUSH;
    private static final Object FORMAT;
    static {
        // Sodium is optional, so its writer API is reached only through reflection.
        MethodHandle tryOf = null, push = null;
        Object format = null;
        try {
            Class<?> writerType = Class.forName(
                    "net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter");
            Method push4 = null;
            // The last public push method with four parameters wins; if there is none, push4 stays
            // null and the lookup below throws, which disables the bulk path.
            for (var method : writerType.getMethods()) {
                if (method.getName().equals("push") && method.getParameterCount() == 4) {
                    push4 = method;
                }
            }
            // Take the description parameter's declared type rather than hard-coding one.
            Class<?> formatType = push4.getParameterTypes()[3];
            Object entity = DefaultVertexFormat.ENTITY;
            if (formatType.isInstance(entity)
                    && DefaultVertexFormat.ENTITY.getVertexSize() == STRIDE) {
                // Only enable the path when the entity format matches the layout written here.
                format = entity;
            }
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // asType widens the handles to Object so invokeExact can be called without Sodium's
            // types at compile time.
            tryOf = lookup.unreflect(writerType.getMethod("tryOf", VertexConsumer.class))
                    .asType(MethodType.methodType(Object.class, VertexConsumer.class));
            push = lookup.unreflect(push4).asType(MethodType.methodType(void.class,
                    Object.class, MemoryStack.class, long.class, int.class, Object.class));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            // Any failure collapses to the same outcome: no bulk path.
            tryOf = push = null;
        }
        // The bulk path needs all three; the native buffer is allocated only when it is enabled.
        boolean enabled = tryOf != null && push != null && format != null;
        TRY_OF = enabled ? tryOf : null;
        PUSH = enabled ? push : null;
        FORMAT = enabled ? format : null;
        // Native buffer handed to the bulk writer by address.
        BUFFER = enabled ? MemoryUtil.nmemAlloc(CAPACITY * (long) STRIDE) : 0L;
        ScorchedArchitectMod.LOGGER.info("Architect rig vertex path: {}",
                enabled ? "bulk" : "standard");
    }
    private static final long BUFFER;

    /**
     * Batch state is static, so only one batch can be open at a time.
     */
    private static Object writer;
    private static long at;
    private static int count;

    /// True when the renderer granted the bulk writer; callers fall back to the standard
    /// consumer otherwise. Returns at once without Sodium present.
    static boolean open(VertexConsumer out) {
        if (TRY_OF == null) return false;
        try {
            // Any throw from tryOf counts as no writer granted.
            writer = TRY_OF.invokeExact(out);
        } catch (Throwable ignored) {
            writer = null;
        }
        at = BUFFER;
        count = 0;
        return writer != null;
    }

    /// Packs a normal as signed bytes into the low three bytes.
    static int normal(float x, float y, float z) {
        // Example: (0, 1, 0) packs to 127 << 8 = 32512; a component of -1 becomes -127 & 255 =
        // 129.
        return part(x) | part(y) << 8 | part(z) << 16;
    }

    private static int part(float value) {
        // Clamping keeps the scaled value within -127..127 so each fits one signed byte.
        float v = Math.max(-1F, Math.min(1F, value));
        return (int) (v * 127F) & 255;
    }

    static void vertex(float x, float y, float z, int color, float u, float v,
                       int overlay, int light, int normal) {
        // Offsets must match STRIDE and the entity format's order. There is no bounds check, so
        // quad() must precede every four vertices.
        long p = at;
        MemoryUtil.memPutFloat(p, x);
        MemoryUtil.memPutFloat(p + 4, y);
        MemoryUtil.memPutFloat(p + 8, z);
        MemoryUtil.memPutInt(p + 12, color);
        MemoryUtil.memPutFloat(p + 16, u);
        MemoryUtil.memPutFloat(p + 20, v);
        MemoryUtil.memPutInt(p + 24, overlay);
        MemoryUtil.memPutInt(p + 28, light);
        MemoryUtil.memPutInt(p + 32, normal);
        at = p + STRIDE;
        count++;
    }

    /// Ask the accumulator for room for the quad about to be written; the caller still
    /// does the writing with `vertex`.
    static void quad() {
        // 512 is a multiple of 4, so flushing before an overflowing quad keeps every pushed batch
        // made of whole quads.
        if (count + 4 > CAPACITY) flush();
    }

    private static void flush() {
        // An empty batch is never pushed, so close() after zero vertices calls nothing.
        if (count == 0) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Unchecked throwables pass through unchanged; checked ones from invokeExact are
            // wrapped.
            PUSH.invokeExact(writer, stack, BUFFER, count, FORMAT);
        } catch (RuntimeException | Error rethrow) {
            throw rethrow;
        } catch (Throwable other) {
            throw new IllegalStateException(other);
        }
        // The cursor resets only after a successful push.
        at = BUFFER;
        count = 0;
    }

    /// Flushes pending vertices and releases the writer.
    static void close() {
        flush();
        writer = null;
    }
}
