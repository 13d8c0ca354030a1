package com.dorrolia.scorchedarchitect.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;

/** Optional bridge that avoids a Replay dependency while staying inert in normal play. */
public final class ReplayCompatibility {
    private static boolean resolved;
    private static Field module;
    private static Method handler;

    private ReplayCompatibility() {}

    public static boolean playbackActive() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && ArchitectGaze.isReplayCamera(minecraft.player.getClass())
                || minecraft.getCameraEntity() != null
                        && ArchitectGaze.isReplayCamera(minecraft.getCameraEntity().getClass()))
            return true;
        if (!resolved) {
            resolved = true;
            try {
                Class<?> type = Class.forName("com.replaymod.replay.ReplayModReplay",
                        false, ReplayCompatibility.class.getClassLoader());
                module = type.getField("instance");
                handler = type.getMethod("getReplayHandler");
            } catch (ReflectiveOperationException | LinkageError ignored) {
                module = null;
                handler = null;
            }
        }
        if (module == null || handler == null) return false;
        try {
            Object instance = module.get(null);
            return instance != null && handler.invoke(instance) != null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }
}
