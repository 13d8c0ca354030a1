// Stand-in for FML's net.neoforged.fml.loading.FMLPaths, written from the mod's callers.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Well-known folders under the game directory. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Path.of(System.getProperty("host.gameDir", "run")).toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }

    /** Points every path at a new game directory. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }
}
