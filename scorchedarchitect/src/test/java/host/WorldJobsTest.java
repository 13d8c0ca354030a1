package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

/** Realm, config and registry jobs driven through the launcher. */
class WorldJobsTest {
    /** In the liberated realm the Journal's Way Home page (AtlasActionPacket) walks the player home to the Overworld. */
    @Test
    void journalWayHomeReturnsToTheOverworld() {
        // Sneak + use opens the journal; page 5 is Way Home, whose button 8 opens the way.
        String out = Session.run("/architect test postboss\n/architect arena enter\ntick 5\nsneak\nuse\nsneak\nclick 5\nclick 8\ntick 600\n");
        assertTrue(out.contains("[screen] Journal of the Fallen Stars") && out.contains("THE WAY HOME"), out);
        String after = out.substring(out.indexOf("> click 8"));
        assertTrue(after.contains("[action bar] The way home opens.") && after.contains("[dimension] minecraft:overworld")
                && after.contains("[action bar] Home, beneath an open sky."), out);
    }

    /** Retired ids still resolve: they give their replacements. */
    @Test
    void retiredIdsGiveTheirReplacements() {
        String out = Session.run("/give @s scorchedarchitect:sovereign_helmet\n/give @s scorchedarchitect:edict_of_ruin\n"
                + "/give @s scorchedarchitect:arch_keystone\n");
        assertTrue(out.contains("[item.minecraft.netherite_helmet]") && out.contains("[item.minecraft.netherite_sword]")
                && out.contains("[block.scorchedarchitect.sintered_stone]"), out);
    }

    /** /architect config set saves the value to the world's server config TOML; a value edited there is what the next start reads. */
    @Test
    void configIsSavedToTheTomlAndReadAtTheNextStart() throws Exception {
        Session.get();
        Path dir = Files.createTempDirectory("host-game");
        Path toml = dir.resolve("world/serverconfig/scorchedarchitect-server.toml");
        String out = play(dir, "/architect config set encounter.crystalHealingChance 0.25\n");
        assertTrue(out.contains("Saved encounter.crystalHealingChance = 0.25"), out);
        String saved = Files.readString(toml);
        assertTrue(saved.contains("crystalHealingChance = 0.25"), saved);
        Files.writeString(toml, saved.replace("crystalHealingChance = 0.25", "crystalHealingChance = 0.4"));
        out = play(dir, "/architect config get encounter.crystalHealingChance\n");
        assertTrue(out.contains("encounter.crystalHealingChance = 0.4"), out);
    }

    /** A list setting takes item IDs with colons and commas through /architect config set. */
    @Test
    void configSetTakesAListOfItemIds() {
        String out = Session.run("/architect config set bossDamageItems.blacklist minecraft:stick, minecraft:bow\n"
                + "/architect config get bossDamageItems.blacklist\n/architect config reset bossDamageItems.blacklist\n");
        assertTrue(out.contains("[chat] bossDamageItems.blacklist = minecraft:stick, minecraft:bow;"), out);
    }

    private static String play(Path dir, String script) {
        Game game = new Game(new ModLoader(Launcher.MOD_CLASS, Dist.CLIENT, line -> { }), new PrintStream(OutputStream.nullOutputStream()), dir);
        game.start();
        try {
            return Session.play(game, script);
        } finally {
            game.stop();
        }
    }
}
