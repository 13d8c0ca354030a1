package com.dorrolia.scorchedarchitect.client;

import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

/**
 * Optional bridge to the Iris/Oculus shader pack API.
 *
 * <p>The API is read reflectively under either known package name, so neither mod is
 * required.</p>
 */
public final class ShaderPackCompat {
    private static boolean probed;
    private static boolean installed;
    private static Object api;
    private static Method active;
    private static Method shadow;

    private static void probe() {
        // Probing runs once. Later calls reuse whatever it found.
        if (probed) return;
        probed = true;
        installed = ModList.get().isLoaded("oculus") || ModList.get().isLoaded("iris");
        if (!installed) return;
        // Package names are tried in order, and the first one that loads wins.
        for (String name : new String[] {
                "net.irisshaders.iris.api.v0.IrisApi",
                "net.coderbot.iris.api.v0.IrisApi"
        }) {
            try {
                Class<?> apiType = Class.forName(name);
                api = apiType.getMethod("getInstance").invoke(null);
                active = apiType.getMethod("isShaderPackInUse");
                // The shadow method is optional. Without it, shadowPass() is always false.
                try { shadow = apiType.getMethod("isRenderingShadowPass"); }
                catch (NoSuchMethodException ignored) {}
                return;
            } catch (ReflectiveOperationException | LinkageError ignored) {}
        }
    }

    /** True when a shader pack is in use, or when the mod is installed but the API can't be queried. */
    public static boolean active() {
        probe();
        if (!installed) return false;
        try {
            return active == null || Boolean.TRUE.equals(active.invoke(api));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Assume a pack is in use if the call fails.
            return true;
        }
    }

    /** True while the shader pack renders its shadow pass. */
    public static boolean shadowPass() {
        probe();
        try {
            return shadow != null && Boolean.TRUE.equals(shadow.invoke(api));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    private ShaderPackCompat() {}
}
