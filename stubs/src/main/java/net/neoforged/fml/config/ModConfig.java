// Stand-in for FML's net.neoforged.fml.config.ModConfig, written from the mod's callers.
package net.neoforged.fml.config;

import java.nio.file.Path;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

/** A config file of a mod: its type, its spec and the file the spec is loaded from and saved to. */
public final class ModConfig {
    /** SYNCED configs are the server's and are sent to clients; CLIENT ones stay on the client. */
    public enum Type {
        CLIENT("client"),
        SYNCED("server");

        private final String extension;

        Type(String extension) {
            this.extension = extension;
        }

        public String extension() {
            return extension;
        }
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
        ALL.add(this);
    }

    private static final java.util.List<ModConfig> ALL = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * As FML's ConfigTracker at server start: every SYNCED config is read from the world's
     * serverconfig folder, and its mod is told it loaded.
     */
    public static void loadServerConfigs(Path folder) {
        for (ModConfig config : ALL) {
            if (config.type != Type.SYNCED) continue;
            config.load(folder);
            config.container.getEventBus().post(new net.neoforged.fml.event.config.ModConfigEvent.Loading(config));
        }
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return fileName;
    }

    /** Reads the file (writing it with defaults first if it is missing) and binds the spec to it. */
    public void load(Path folder) {
        spec.load(folder.resolve(fileName));
    }
}
