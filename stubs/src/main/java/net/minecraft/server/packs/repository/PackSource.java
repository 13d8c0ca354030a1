// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource, written from the mod's callers.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource DEFAULT = () -> "default";
    PackSource BUILT_IN = () -> "built-in";
    PackSource FEATURE = () -> "feature";
    PackSource WORLD = () -> "world";
    PackSource SERVER = () -> "server";

    String name();
}
