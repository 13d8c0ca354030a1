/*
 * Points the game directory at a temporary folder, runs CustomRuinLibrary.prepare, and checks what
 * it writes: the example ruin's structure file, nine guide settings files that CustomRuinSettings
 * reads with no problems, and the data-pack JSON beside them.
 */
package com.dorrolia.scorchedarchitect.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.scorchedarchitect.core.CustomRuinSettings;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomRuinLibraryTest {
    @Test
    void theGuideSettingsAreWrittenAndReadWithoutProblems(@TempDir Path game) throws Exception {
        Path previous = FMLPaths.GAMEDIR.get();
        // The directory is put back in finally, so later tests see the earlier value even if
        // prepare throws.
        FMLPaths.setGameDir(game);
        try {
            CustomRuinLibrary.prepare();
        } finally {
            FMLPaths.setGameDir(previous);
        }
        // The example ruin is copied out beside the guide.
        assertTrue(Files.exists(game.resolve("config/scorchedarchitect/ruins/example_old_watchtower/restored.nbt")));
        Path settings = game.resolve("config/scorchedarchitect/ruins/_guide/settings");
        List<Path> files;
        try (Stream<Path> list = Files.list(settings)) {
            // Sorting gives a fixed order, so a failing file is reported the same way on each run.
            files = list.filter(p -> p.toString().endsWith(".toml")).sorted().toList();
        }
        assertEquals(9, files.size());
        for (Path file : files) {
            UnmodifiableConfig toml = new TomlParser().parse(Files.readString(file));
            List<String> problems = new ArrayList<>();
            // Dotted keys become TOML paths: "a.b" is looked up as ["a", "b"], a table and then a
            // key inside it.
            CustomRuinSettings.read(key -> toml.get(List.of(key.split("\\."))), "Guide", problems);
            assertTrue(problems.isEmpty(), file.getFileName() + ": " + problems);
        }
        assertTrue(Files.exists(settings.resolve("in_a_data_pack.json")));
    }
}
