// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet, written from the mod's callers.
package net.minecraft.world.flag;

/** A set of enabled game features; this host enables the vanilla set. */
public final class FeatureFlagSet {
    public static final FeatureFlagSet EMPTY = new FeatureFlagSet();
    public static FeatureFlagSet of() { return EMPTY; }
}
