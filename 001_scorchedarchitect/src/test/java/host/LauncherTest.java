package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LauncherTest {
    private static String between(String from, String to) {
        String output = Session.get().output;
        return output.substring(output.indexOf("> " + from), output.indexOf("> " + to));
    }

    /** The README's script: the mod answers /architect, gives the Hand, and using it shows the Hand's reply. */
    @Test
    void scriptShowsTheModsRepliesToThePlayer() {
        assertTrue(between("/architect", "/give").contains("[chat] /architect arena enter | arena spawn"), Session.get().output);
        assertTrue(between("/give", "use").contains("[chat] Gave 1 [Architect's Hand] to Player"), Session.get().output);
        String afterUse = between("use", "tick 20");
        assertTrue(afterUse.contains("[action bar] Install this utility's augment book") && afterUse.contains("[screen] Architect's Hand"), afterUse);
    }

    /** The settings screen opens from a server payload, and its server tab asks the server and shows the reply. */
    @Test
    void settingsTravelAsPayloadsBothWays() {
        assertTrue(between("/architect settings", "click 2").contains("[screen] The Scorched Architect · Settings"), Session.get().output);
        assertTrue(between("click 2", "/architect config set").contains("Server rules loaded."), Session.get().output);
    }

    /** /architect config set changes the value and saves it to the server config's TOML file. */
    @Test
    void configSetIsSavedToTheTomlFile() throws Exception {
        assertTrue(between("/architect config set", "quit").contains("Saved encounter.crystalHealingChance = 0.5"), Session.get().output);
        String toml = Files.readString(Session.get().gameDir.resolve("world/serverconfig/scorchedarchitect-server.toml"));
        assertTrue(toml.contains("crystalHealingChance = 0.5"), toml);
    }
}
