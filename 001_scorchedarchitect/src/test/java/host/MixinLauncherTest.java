package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MixinLauncherTest {
    /**
     * The launcher's main runs the mod inside MixinHost's loader, so RealmSoulDropsMixin carries a real
     * player death (ServerPlayer.die) into EncounterRecovery.killed: the rebirth game test passes only then.
     * Own JVM: Mixin bootstraps once per JVM, and the mod loads once.
     */
    @Test
    void mixinCarriedDeathPathRunsThroughTheLauncher() throws IOException, InterruptedException {
        String output = launch("rebirthgametests.accepted_deaths_restore_once_and_canceled_deaths_do_not");
        assertTrue(output.contains("accepted_deaths_restore_once_and_canceled_deaths_do_not: passed"), output);
    }

    /**
     * ArenaBlockBreakMixin on ServerPlayerGameMode.removeBlock/destroyBlock: a completed break in the live
     * arena is journalled for repair and judged, and gives no drops.
     */
    @Test
    void mixinCarriedArenaBreakIsJournalledWithoutDrops() throws IOException, InterruptedException {
        String output = launch("continuingpolishgametests.law_requires_actual_break_and_restores_without_loot");
        assertTrue(output.contains("law_requires_actual_break_and_restores_without_loot: passed"), output);
    }

    private static String launch(String test) throws IOException, InterruptedException {
        return launcher("/test run " + test + "\nquit\n");
    }

    /** Runs the launcher's main (with the mod's mixins) in its own JVM on the given input; what it printed. */
    static String launcher(String input) throws IOException, InterruptedException {
        Path dir = Files.createTempDirectory("mixins");
        Process process = new ProcessBuilder(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "--sun-misc-unsafe-memory-access=allow",
                "-Dscorchedarchitect.nativeTests=true", "-Dhost.gameDir=" + dir,
                "-cp", System.getProperty("java.class.path"), "host.Launcher"))
                .redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        assertTrue(process.waitFor(5, TimeUnit.MINUTES), "launcher finished");
        return Files.readString(dir.resolve("out.txt"));
    }
}
