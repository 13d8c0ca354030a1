// Stand-in for FML's net.neoforged.fml.ModLoadingContext, written from the mod's callers.
package net.neoforged.fml;

import java.util.function.Supplier;

/** The mod currently being loaded. */
public final class ModLoadingContext {
    /**
     * One instance for all threads here; FML keeps one per thread.
     */
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer active;

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        return active;
    }

    public void setActiveContainer(ModContainer container) {
        active = container;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        if (active == null) throw new IllegalStateException("No mod is being loaded");
        active.registerExtensionPoint(point, extension);
    }
}
