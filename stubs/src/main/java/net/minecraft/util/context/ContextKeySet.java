// Stand-in for Minecraft's net.minecraft.util.context.ContextKeySet, written from the mod's callers.
package net.minecraft.util.context;

import java.util.Set;

/** The keys a context must have (required) and may have (allowed). */
public record ContextKeySet(Set<ContextKey<?>> required, Set<ContextKey<?>> allowed) {
}
