// Stand-in for Minecraft's com.mojang.blaze3d.resource.ResourceHandle, written from the mod's callers.
package com.mojang.blaze3d.resource;

/** A frame-graph resource, handed out when a pass declares it uses it. */
@FunctionalInterface
public interface ResourceHandle<T> {
    T get();

    static <T> ResourceHandle<T> of(T value) { return () -> value; }
}
