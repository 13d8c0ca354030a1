// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeListBuilder, written from the mod's callers.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    /** One box: its origin, size, growth, texture offset and mirroring. */
    public record CubeDefinition(String comment, float x, float y, float z, float w, float h, float d, CubeDeformation grow,
                                 int texU, int texV, boolean mirror) {}

    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs, yTexOffs;
    private boolean mirror;

    public static CubeListBuilder create() { return new CubeListBuilder(); }

    public CubeListBuilder texOffs(int u, int v) { xTexOffs = u; yTexOffs = v; return this; }
    public CubeListBuilder mirror() { return mirror(true); }
    public CubeListBuilder mirror(boolean mirror) { this.mirror = mirror; return this; }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) { return addBox(x, y, z, w, h, d, CubeDeformation.NONE); }
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        cubes.add(new CubeDefinition(null, x, y, z, w, h, d, grow, xTexOffs, yTexOffs, mirror));
        return this;
    }
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, boolean mirror) {
        cubes.add(new CubeDefinition(null, x, y, z, w, h, d, CubeDeformation.NONE, xTexOffs, yTexOffs, mirror));
        return this;
    }
    public CubeListBuilder addBox(String name, float x, float y, float z, int w, int h, int d, int u, int v) {
        cubes.add(new CubeDefinition(name, x, y, z, w, h, d, CubeDeformation.NONE, u, v, mirror));
        return this;
    }
    public CubeListBuilder addBox(String name, float x, float y, float z, int w, int h, int d, CubeDeformation grow, int u, int v) {
        cubes.add(new CubeDefinition(name, x, y, z, w, h, d, grow, u, v, mirror));
        return this;
    }

    public List<CubeDefinition> getCubes() { return List.copyOf(cubes); }
}
