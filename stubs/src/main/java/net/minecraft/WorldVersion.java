// Stand-in for Minecraft's net.minecraft.WorldVersion, written from the mod's callers.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    String name();

    DataVersion dataVersion();

    record Simple(String name, DataVersion dataVersion) implements WorldVersion {
        public Simple(String name, int dataVersion) {
            this(name, new DataVersion(dataVersion, "main"));
        }
    }
}
