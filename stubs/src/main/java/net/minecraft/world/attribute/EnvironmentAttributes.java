// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributes, written from the mod's callers.
package net.minecraft.world.attribute;

import org.joml.Vector3f;
import org.joml.Vector4f;

public final class EnvironmentAttributes {
    private EnvironmentAttributes() {}

    public static final EnvironmentAttribute<Vector4f> CLOUD_COLOR = new EnvironmentAttribute<>("visual/cloud_color", new Vector4f(1f));
    public static final EnvironmentAttribute<Vector3f> SKY_LIGHT_COLOR = new EnvironmentAttribute<>("visual/sky_light_color", new Vector3f(1f));
}
