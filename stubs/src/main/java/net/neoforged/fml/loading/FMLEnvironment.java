// Stand-in for FML's net.neoforged.fml.loading.FMLEnvironment, written from the mod's callers.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The side this game runs as; the launcher sets it before loading mods. */
public final class FMLEnvironment {
    private static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }

    public static Dist getDist() {
        return dist;
    }

    public static void setDist(Dist side) {
        dist = side;
    }
}
