package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LauncherTest {
    /** The README's script: the mod answers /architect, gives the Hand, and using it shows the Hand's reply. */
    @Test
    void scriptShowsTheModsRepliesToThePlayer() {
        String output = Session.get().output;
        assertTrue(output.contains("[chat] /architect arena enter | arena spawn"), output);
        assertTrue(output.contains("[chat] Gave 1 [Architect's Hand] to Player"), output);
        String afterUse = output.substring(output.indexOf("> use"), output.indexOf("> tick 20"));
        assertTrue(afterUse.contains("[action bar]") || afterUse.contains("[chat]") || afterUse.contains("[screen]"), afterUse);
    }
}
