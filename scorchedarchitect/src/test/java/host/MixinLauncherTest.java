package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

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

    /** Runs the launcher's main (with the mod's mixins and game tests) in its own JVM on the given input; what it printed. */
    static String launcher(String input) throws IOException, InterruptedException {
        return Session.launch(Files.createTempDirectory("mixins"), Launcher.class, input, "-Dscorchedarchitect.nativeTests=true");
    }
}
