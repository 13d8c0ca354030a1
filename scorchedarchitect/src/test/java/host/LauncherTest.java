/*
 * Checks the shared session's transcript by cutting it between the echoed "> " lines of two script
 * commands and searching each slice for the mod's replies.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LauncherTest {
    private static String between(String from, String to) {
        String output = Session.get().output;
        // Both echoes must be present with TO's first one after FROM's, or substring throws.
        return output.substring(output.indexOf("> " + from), output.indexOf("> " + to));
    }

    /** The README's script: the mod answers /architect, and using the Hand shows the Hand's reply. */
    @Test
    void scriptShowsTheModsRepliesToThePlayer() {
        assertTrue(between("/architect", "/give").contains("[chat] /architect arena enter | arena spawn"), Session.get().output);
        String afterUse = between("use", "tick 20");
        assertTrue(afterUse.contains("[action bar] Install this utility's augment book") && afterUse.contains("[screen] Architect's Hand"), afterUse);
    }
}
