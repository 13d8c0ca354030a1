// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeDeformation, written from the mod's callers.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation(0F);
    final float growX, growY, growZ;

    public CubeDeformation(float grow) { this(grow, grow, grow); }
    public CubeDeformation(float x, float y, float z) { growX = x; growY = y; growZ = z; }

    public CubeDeformation extend(float grow) { return new CubeDeformation(growX + grow, growY + grow, growZ + grow); }
}
