// Stand-in for Forge's net.minecraftforge.fml.ModList, written from the mod's callers.
package net.minecraftforge.fml;

/** The loaded mods, as NeoForge's ModList knows them. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return net.neoforged.fml.ModList.get().isLoaded(modId);
    }
}
