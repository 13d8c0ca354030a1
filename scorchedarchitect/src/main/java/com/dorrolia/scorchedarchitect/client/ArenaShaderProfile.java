/*
 * Builds an arena-specific Iris program set by reflectively rebuilding the pack's programs, with
 * the arena dimension's folder as their root and the pack's own properties and source provider.
 * create() first asks the provider for deferred2.fsh with PROBING set, so source() only notes
 * whether the pack is recognised as Kappa. It then runs the program-set constructor with counters
 * reset, so source() calls on that thread rewrite each shader through ArenaShaderPolicy and record
 * depth scale, a native-sky marker and rewrite counts. The depth scale and native-sky flag are
 * stored in weak maps keyed by the new program set. activate() copies them into the static fields
 * that depthScale() and nativeSky() read. Every thread-local is removed when create() finishes,
 * whether it succeeds or falls back to the original programs.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.core.ArenaShaderPolicy;
import com.dorrolia.scorchedarchitect.core.KappaArenaLighting;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Function;

/** Builds a separate Iris shader profile for the arena dimension. */
public final class ArenaShaderProfile {
    /**
     * Holds the latest scale below 1 reported during the current compile; 1 means no program asked
     * for a reduced depth capture.
     */
    private static final ThreadLocal<Float> DEPTH_SCALE = ThreadLocal.withInitial(() -> 1.0f);
    /**
     * Weak keys let a discarded program set drop its entry without an explicit removal.
     */
    private static final Map<Object, Float> DEPTH_SCALES = new WeakHashMap<>();
    private static final ThreadLocal<Boolean> NATIVE_SKY = ThreadLocal.withInitial(() -> false);
    private static final Map<Object, Boolean> NATIVE_SKIES = new WeakHashMap<>();
    private static boolean activeNativeSky;

    /**
     * True only when the activated profile recorded a native sky, the player is in the arena and
     * shader-pack compatibility is active.
     */
    public static boolean nativeSky() {
        return activeNativeSky && ArenaAtmosphere.inArena()
                && ShaderPackCompat.active();
    }
    private static float activeDepthScale = 1.0f;

    /** Selects the depth scale and native-sky flag recorded for these compiled programs. */
    public static void activate(Object programs) {
        // Program sets not produced by create(), including the original returned on failure, fall
        // back to scale 1 and no native sky.
        activeDepthScale = DEPTH_SCALES.getOrDefault(programs, 1.0f);
        activeNativeSky = NATIVE_SKIES.getOrDefault(programs, false);
    }

    /** Depth capture scale of the active arena profile, or 1 outside the arena. */
    public static float depthScale() {
        return ArenaAtmosphere.inArena() && ShaderPackCompat.active() ? activeDepthScale : 1.0f;
    }
    private static final ThreadLocal<Integer> SUN_PROGRAMS =
            ThreadLocal.withInitial(() -> 0);
    private static final ThreadLocal<Integer> EDGE_PROGRAMS =
            ThreadLocal.withInitial(() -> 0);

    /**
     * Rewrites a shader source for the arena and counts the rewrites applied;
     * while probing, only detects whether the pack is Kappa.
     */
    public static String source(String source) {
        // During the probe the source is returned unchanged; the only effect is setting KAPPA,
        // which create() then reads.
        if (PROBING.get()) {
            if (KappaArenaLighting.recognizes(source)) KAPPA.set(true);
            return source;
        }
        // Kappa packs always keep scale 1, whatever the policy would derive from the source.
        float scale = KAPPA.get() ? 1f : ArenaShaderPolicy.depthScale(source);
        // Values of 1 or more leave the current value alone, while any smaller value overwrites
        // it. For example, programs reporting 0.5 and then 0.75 leave 0.75.
        if (scale < 1f) DEPTH_SCALE.set(scale);
        String result = ArenaShaderPolicy.source(source, KAPPA.get());
        // These checks match literal marker text in the rewritten source, so they count a program
        // only if that exact text is present.
        if (result.contains("/* Architect native full-resolution sky */")) {
            NATIVE_SKY.set(true);
        }
        if (result.contains("Architect arena: no HDR celestial disc")) {
            SUN_PROGRAMS.set(SUN_PROGRAMS.get() + 1);
        }
        if (result.contains("Architect sky boundary guard")) {
            EDGE_PROGRAMS.set(EDGE_PROGRAMS.get() + 1);
        }
        return result;
    }
    private static final ThreadLocal<Boolean> COMPILING = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> PROBING = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> KAPPA = ThreadLocal.withInitial(() -> false);

    private ArenaShaderProfile() {
    }

    /** Whether an arena profile compile or probe is running on this thread. */
    public static boolean compiling() {
        return COMPILING.get() || PROBING.get();
    }

    public static boolean arena(Object dimension) {
        // Identity is checked by calling getNamespace and getName reflectively; a null dimension
        // or one lacking those methods is treated as not the arena.
        if (dimension == null) return false;
        try {
            Class<?> type = dimension.getClass();
            return "scorchedarchitect".equals(type.getMethod("getNamespace").invoke(dimension))
                    && "sovereign_summit".equals(type.getMethod("getName").invoke(dimension));
        } catch (ReflectiveOperationException unsupportedDimension) {
            return false;
        }
    }

    /**
     * Looks only at fields declared on the object's own class, not on its superclasses.
     */
    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Reuses Iris's own shader-property and source provider with the arena root. */
    public static Object create(Object pack, Object dimension, Object original) {
        try {
            ClassLoader loader = pack.getClass().getClassLoader();
            Class<?> path = Class.forName(
                    "net.irisshaders.iris.shaderpack.include.AbsolutePackPath", false, loader);
            Map<?, ?> dimensions = (Map<?, ?>) field(pack, "dimensionMap");
            // If the dimension has no explicit entry, the pack's wildcard entry is tried, built
            // through the dimension class's two-string constructor.
            String folder = (String) dimensions.get(dimension);
            if (folder == null) {
                Object wildcard = dimension.getClass()
                        .getConstructor(String.class, String.class)
                        .newInstance("*", "*");
                folder = (String) dimensions.get(wildcard);
            }
            // Normalises to an absolute folder: null or "" becomes "/", and "arena" becomes
            // "/arena".
            if (folder == null || folder.isEmpty()) folder = "/";
            else if (!folder.startsWith("/")) folder = "/" + folder;

            Object root = path.getMethod("fromAbsolutePath", String.class).invoke(null, folder);
            Object properties = field(pack, "shaderProperties");
            Object provider = field(pack, "sourceProvider");
            // "/" gives "/deferred2.fsh" and "/arena" gives "/arena/deferred2.fsh"; this file is
            // loaded only to run the Kappa probe.
            Object settingsPath = path.getMethod("fromAbsolutePath", String.class)
                    .invoke(null, folder.equals("/") ? "/deferred2.fsh" : folder + "/deferred2.fsh");
            // Reset before probing so that only this probe can set the flag.
            KAPPA.set(false);
            PROBING.set(true);
            try {
                @SuppressWarnings("unchecked")
                Function<Object, String> sources = (Function<Object, String>) provider;
                // The returned text is discarded; the call exists for the source() probe side
                // effect.
                sources.apply(settingsPath);
            } finally {
                // Leaving probe mode here ensures the compile below runs with real rewriting
                // rather than detection only.
                PROBING.set(false);
            }
            ScorchedArchitectMod.LOGGER.info("Kappa whole-pipeline native resolution={}",
                    KAPPA.get());
            // getConstructor matches parameter types exactly, so the runtime classes of properties
            // and pack must equal the declared types; otherwise the lookup fails and the original
            // is returned.
            Constructor<?> constructor = original.getClass().getConstructor(path,
                    Function.class, properties.getClass(), pack.getClass());
            // Counters start clean, so the logged totals and stored flags reflect only this
            // compile.
            NATIVE_SKY.set(false);
            SUN_PROGRAMS.set(0);
            EDGE_PROGRAMS.set(0);
            DEPTH_SCALE.set(1f);
            COMPILING.set(true);
            // Shader sources loaded on this thread while the constructor runs are counted into the
            // state reset above.
            Object result = constructor.newInstance(root, provider, properties, pack);
            Class<?> programId = Class.forName(
                    "net.irisshaders.iris.shaderpack.loading.ProgramId", false, loader);
            Object terrainId = programId.getField("Terrain").get(null);
            Method terrain = original.getClass().getMethod("get", programId);
            // If the original had a terrain program but the arena build has none, the throw falls
            // into the catch below and the pack's original programs are used instead.
            if (((Optional<?>) terrain.invoke(original, terrainId)).isPresent()
                    && ((Optional<?>) terrain.invoke(result, terrainId)).isEmpty()) {
                throw new IllegalStateException(
                        "Arena profile lost the pack's terrain program in " + folder);
            }
            ScorchedArchitectMod.LOGGER.info(
                    "Arena shader profile compiled separately from {}: celestial flare/shafts suppressed; temporal stages retained with arena raster compatibility.",
                    folder);
            ScorchedArchitectMod.LOGGER.info(
                    "Arena HDR sun-disc suppression applied to {} shader sources.",
                    SUN_PROGRAMS.get());
            ScorchedArchitectMod.LOGGER.info(
                    "Arena silhouette protection applied to {} temporal sources; original full-resolution sky retained.",
                    EDGE_PROGRAMS.get());
            // Stored before the finally block clears the thread-locals these values come from.
            DEPTH_SCALES.put(result, DEPTH_SCALE.get());
            NATIVE_SKIES.put(result, NATIVE_SKY.get());
            ScorchedArchitectMod.LOGGER.info("Arena native full-resolution sky={}",
                    NATIVE_SKY.get());
            ScorchedArchitectMod.LOGGER.info("Arena depth capture scale={}",
                    DEPTH_SCALE.get());
            return result;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            ScorchedArchitectMod.LOGGER.error(
                    "Could not build the arena shader compatibility profile", ex);
            return original;
        } finally {
            // remove() returns each value to its initial default for the next compile on this
            // thread.
            PROBING.remove();
            KAPPA.remove();
            NATIVE_SKY.remove();
            COMPILING.remove();
            SUN_PROGRAMS.remove();
            EDGE_PROGRAMS.remove();
            DEPTH_SCALE.remove();
        }
    }
}
