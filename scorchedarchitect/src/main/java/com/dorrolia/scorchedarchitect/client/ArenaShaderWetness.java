/*
 * Adds Architect float uniforms next to the pack's wetness uniform and, in the arena, overrides
 * wetness on surface programs only. When register() sees the pack's wetness uniform, it also
 * registers peace, combat-light, Kappa and aperture uniforms. It wraps the pack's own wetness
 * supplier so each value it yields is kept as naturalWetness. map() records the GL program and
 * wetness location of each surface pass. push() then uploads 1.0 in the arena, or naturalWetness
 * elsewhere, when that program is bound outside the shadow pass. All of this is static shared
 * state: the cached uniform1f method, the SURFACES map and the last natural wetness.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.SurfaceWeather;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.WeakHashMap;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;

/** Forces full wetness on surface programs in the arena while atmosphere wetness stays natural. */
public final class ArenaShaderWetness {
    /**
     * Stores the GL program id, the location of its wetness uniform, and the program name used in
     * log messages.
     */
    private record Surface(int program, int location, String name) {
    }

    /**
     * Keyed weakly by pass, so passes that are discarded drop out of the map.
     */
    private static final WeakHashMap<Object, Surface> SURFACES = new WeakHashMap<>();
    /**
     * Resolved once from the first holder's class loader and the first frequency's runtime class,
     * then reused for all later registrations.
     */
    private static Method registerUniform;
    /**
     * Last value produced by the pack's wetness supplier; it stays 0 until that supplier is first
     * called.
     */
    private static float naturalWetness;
    private static boolean reportedArena;
    private static boolean reportedPush;

    private ArenaShaderWetness() {
    }

    /**
     * Registers a float uniform; alongside the pack's {@code wetness} uniform it
     * also registers Architect's own uniforms and observes the natural wetness.
     */
    public static Object register(Object holder, Object frequency,
            String name, Object supplier) {
        try {
            if (registerUniform == null) {
                ClassLoader loader = holder.getClass().getClassLoader();
                Class<?> type = Class.forName(
                        "net.irisshaders.iris.gl.uniform.UniformHolder", false, loader);
                Class<?> floats = Class.forName(
                        "net.irisshaders.iris.gl.uniform.FloatSupplier", false, loader);
                registerUniform = type.getMethod("uniform1f",
                        frequency.getClass(), String.class, floats);
            }
            // The extra uniforms are added only alongside the wetness registration, so a holder
            // without wetness gets none of them.
            if ("wetness".equals(name)) {
                Class<?> floats = Class.forName(
                        "net.irisshaders.iris.gl.uniform.FloatSupplier", false,
                        holder.getClass().getClassLoader());
                // Object methods are answered directly so the proxy works as a map key and in
                // logs; any other interface method throws.
                Object peace = Proxy.newProxyInstance(floats.getClassLoader(),
                        new Class<?>[] {floats}, (proxy, method, args) -> switch (method.getName()) {
                            // Peace is sent only in the arena; elsewhere the uniform is 0.
                            case "getAsFloat" -> (float) (ArenaAtmosphere.inArena()
                                    ? ArenaAtmosphere.peace() : 0.0);
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> proxy == args[0];
                            case "toString" -> "Architect arena clearing";
                            default -> throw new UnsupportedOperationException(method.getName());
                        });
                registerUniform.invoke(holder, frequency, "architectArenaPeace", peace);
                Object combat = Proxy.newProxyInstance(floats.getClassLoader(),
                        new Class<?>[] {floats}, (proxy, method, args) -> switch (method.getName()) {
                            // Gain is 1 + (1 − peace) × (config − 1) while in an active arena,
                            // otherwise 1. For example, config 1.5 and peace 0.2 give 1 + 0.8 ×
                            // 0.5 = 1.4.
                            case "getAsFloat" -> (float) (1.0 + (ArenaAtmosphere.inArena()
                                    && ArenaAtmosphere.active() ? 1.0 - ArenaAtmosphere.peace() : 0.0)
                                    * (ArchitectConfig.ITERATION_COMBAT_LIGHT.get() - 1.0));
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> proxy == args[0];
                            case "toString" -> "Architect battle skylight gain";
                            default -> throw new UnsupportedOperationException(method.getName());
                        });
                registerUniform.invoke(holder, frequency, "architectCombatLightGain", combat);
                kappaUniform(holder, frequency, floats, "architectKappaBrightness",
                        () -> ArchitectConfig.KAPPA_BRIGHTNESS.get());
                kappaUniform(holder, frequency, floats, "architectKappaFill",
                        () -> ArchitectConfig.KAPPA_FILL.get());
                kappaUniform(holder, frequency, floats, "architectKappaHaze",
                        () -> ArchitectConfig.KAPPA_HAZE.get());
                kappaUniform(holder, frequency, floats, "architectNativeTime",
                        () -> {
                            Minecraft mc = Minecraft.getInstance();
                            // Game time plus the partial tick gives a smoothly increasing time
                            // value; it is 0 while no level is loaded.
                            return mc.level == null ? 0.0 : mc.level.getGameTime()
                                    + mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
                        });
                kappaUniform(holder, frequency, floats, "architectNativePeace",
                        () -> ArenaAtmosphere.peace(Minecraft.getInstance().getDeltaTracker()
                                .getGameTimeDeltaPartialTick(true)));
                kappaUniform(holder, frequency, floats, "architectNativeAbyss",
                        ArenaAtmosphere::abyss);
                kappaUniform(holder, frequency, floats, "architectNativeStormReady",
                        () -> StormPanorama.ready() ? 1.0 : 0.0);
                kappaUniform(holder, frequency, floats, "architectApertureX",
                        () -> aperture().center().x);
                kappaUniform(holder, frequency, floats, "architectApertureY",
                        () -> aperture().center().y);
                kappaUniform(holder, frequency, floats, "architectApertureZ",
                        () -> aperture().center().z);
                // Clamped so the half-size is never below 0.001 even when the frame reports zero.
                kappaUniform(holder, frequency, floats, "architectApertureHalf",
                        () -> Math.max(0.001, aperture().half()));
            }
            // Only the wetness supplier is wrapped, so naturalWetness follows the pack's own
            // value; the result of Iris's uniform1f is passed back to the caller.
            return registerUniform.invoke(holder, frequency, name,
                    "wetness".equals(name) ? observe(supplier) : supplier);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(
                    "Unable to register Oculus float uniform " + name, ex);
        }
    }

    /**
     * A new frame is computed on every call, so each of the four aperture uniforms computes its
     * own frame. With abyss 0.25, the third argument is 132 × 0.5 = 66.
     */
    private static SkyAperture.Frame aperture() {
        return SkyAperture.frame(Minecraft.getInstance().getDeltaTracker()
                        .getGameTimeDeltaPartialTick(true),
                200.0,
                132.0 * Math.sqrt(ArenaAtmosphere.abyss()));
    }

    /**
     * Adapts a DoubleSupplier to Iris's FloatSupplier interface, narrowing each value to float
     * when it is read.
     */
    private static void kappaUniform(Object holder, Object frequency,
            Class<?> type, String name, DoubleSupplier value)
            throws ReflectiveOperationException {
        Object supplier = Proxy.newProxyInstance(type.getClassLoader(),
                new Class<?>[] {type}, (proxy, method, args) -> switch (method.getName()) {
                    case "getAsFloat" -> (float) value.getAsDouble();
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    case "toString" -> name;
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        registerUniform.invoke(holder, frequency, name, supplier);
    }

    /**
     * Every call is forwarded reflectively to the original supplier; InvocationTargetException is
     * unwrapped so callers see the original exception.
     */
    private static Object observe(Object original) throws ReflectiveOperationException {
        Class<?> type = Class.forName(
                "net.irisshaders.iris.gl.uniform.FloatSupplier", false,
                original.getClass().getClassLoader());
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    try {
                        Object value = method.invoke(original, args);
                        if (method.getName().equals("getAsFloat")) {
                            naturalWetness = ((Number) value).floatValue();
                        }
                        return value;
                    } catch (InvocationTargetException ex) {
                        throw ex.getCause();
                    }
                });
    }

    public static void map(Object holder, Object pass) {
        try {
            Object name = field(holder, "name");
            // Only programs that SurfaceWeather classifies as surface programs are tracked; all
            // other programs keep the pack's normal wetness.
            if (!SurfaceWeather.surfaceProgram(String.valueOf(name))) return;
            int program = ((Number) field(holder, "program")).intValue();
            int location = GL20C.glGetUniformLocation(program, "wetness");
            // A negative location means the program has no active wetness uniform, so nothing is
            // recorded for that pass.
            if (location >= 0) SURFACES.put(pass, new Surface(program, location, String.valueOf(name)));
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Failures are logged rather than thrown, so an unreadable holder only loses the
            // override for that pass.
            ScorchedArchitectMod.LOGGER.warn("Cannot locate Oculus surface wetness", ex);
        }
    }

    private static Object field(Object holder, String name)
            throws ReflectiveOperationException {
        Class<?> c = holder.getClass();
        // Walks up the class hierarchy, and the first declaration found wins, so a subclass field
        // hides a superclass field of the same name.
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(holder);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(holder.getClass().getName() + "." + name);
    }

    public static void push(Object pass) {
        Surface s = SURFACES.get(pass);
        // Unmapped passes and the shadow pass keep whatever wetness the pack itself uploaded.
        if (s == null || ShaderPackCompat.shadowPass()) return;
        int current = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        if (!reportedPush) {
            reportedPush = true;
            ScorchedArchitectMod.LOGGER.info(
                    "Oculus surface upload {} program={} bound={}",
                    s.name, s.program, current);
        }
        // glUniform1f writes to the currently bound program, so the upload is skipped unless the
        // recorded program is the bound one.
        if (current != s.program) return;
        boolean arena = ArenaAtmosphere.inArena();
        // Outside the arena, the observed natural value is written back, so leaving the arena
        // undoes the override.
        GL20C.glUniform1f(s.location, arena ? 1.0f : naturalWetness);
        if (arena && !reportedArena) {
            reportedArena = true;
            // Read back from GL once, only to log the value actually applied.
            float actual = GL20C.glGetUniformf(s.program, s.location);
            ScorchedArchitectMod.LOGGER.info(
                    "Arena surface wetness={}; atmosphere wetness={} remains natural; {} surface programs",
                    actual, naturalWetness, SURFACES.size());
        }
    }

    public static String status() {
        // For example, in the arena with four tracked programs this gives "wetness=surface 1.0,
        // atmosphere 0.3 (4 surface programs)".
        return "wetness=" + (SURFACES.isEmpty()?"shader bridge inactive":
                ArenaAtmosphere.inArena()?"surface 1.0, atmosphere "+
                        naturalWetness:"natural "+naturalWetness) +
                " ("+SURFACES.size()+" surface programs)";
    }
}
