package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.scorchedarchitect.core.AugmentCatalog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Rune discovery (chest loot, librarian trades) and the starter enchantments, driven through the launcher. */
class RuneDiscoveryJobsTest {
    /** The global loot modifier adds a rune book to a nether fortress chest (an empty table here) when its rate is 1. */
    @Test
    void netherFortressChestGivesARuneBookAtRateOne() {
        String out = Session.run("/architect config set augmentLoot.nether_fortress 1\n/loot give @s loot minecraft:chests/nether_bridge\n");
        assertTrue(out.contains("[chat] Dropped 1 [item.minecraft.enchanted_book]"), out);
    }

    /** A librarian's first trades are made when it is first used; AugmentVillagerMixin turns its book offer into a rune. */
    @Test
    void librarianBookOfferBecomesARuneAtTradeRateOne() throws IOException, InterruptedException {
        String out = launch("/architect config set augmentLoot.trades 1\n/summon minecraft:villager 0.5 64 2.5\nuse\n");
        String screen = out.substring(out.indexOf("> use"));
        assertTrue(screen.contains("[1] 24 item.minecraft.paper -> 1 item.minecraft.emerald"), out);
        assertTrue(AugmentCatalog.ALL_RUNES.stream().anyMatch(rune -> screen.contains(
                " item.minecraft.book -> 1 item.minecraft.enchanted_book (" + rune.name() + " 1)")), out);
    }

    /** /enchant puts Ember Arts on a sword; using it swings the Ember arc (StarterItemUseMixin). */
    @Test
    void emberArtsSwordSwingsTheEmberArc() throws IOException, InterruptedException {
        String out = launch("/give @s minecraft:diamond_sword\n/enchant @s scorchedarchitect:ember_arts\n"
                + "/summon minecraft:villager 1.5 64 2\nuse\n");
        assertTrue(out.contains("[chat] Applied enchantment Ember Arts to Player's item"), out);
        assertTrue(out.substring(out.indexOf("> use")).contains("[sound] minecraft:entity.blaze.shoot"), out);
    }

    /** The mod's example data pack, copied into world/datapacks, has its ruin listed and placed. */
    @Test
    void exampleDataPackRuinIsListedAndPlaced() throws Exception {
        String out = launch(withExamplePack(), "/architect ruins list\n/architect ruins place modpack:the_old_temple\n" + "tick 20\n/architect ruins list\n".repeat(30));
        assertTrue(out.contains("[chat] - modpack:the_old_temple (data pack): in place of minecraft:jungle_pyramid; minecraft:overworld\n"), out);
        assertTrue(out.contains("[chat] Building modpack:the_old_temple around you."), out);
        assertTrue(out.contains("[chat]   modpack:the_old_temple at 0 64 0: ruined"), out);
    }

    /** The example pack's ruin takes the place of the overworld's jungle pyramid (StructureReplacementMixin) once its chunk generates. */
    @Test
    void exampleRuinReplacesTheJunglePyramid() throws Exception {
        // The ruin's template is read off the server thread: the list is asked again until it has risen.
        String out = launch(withExamplePack(), "/tp 100 64 -10\n" + "tick 20\n/architect ruins list\n".repeat(30));
        assertTrue(out.contains("[chat]   modpack:the_old_temple at 101 64 7: ruined"), out);
    }

    /** A game folder whose world holds the mod's example data pack (_guide/example_data_pack), as a player copies it there. */
    private static Path withExamplePack() throws Exception {
        Path dir = Files.createTempDirectory("runes");
        Path pack = Path.of(RuneDiscoveryJobsTest.class.getClassLoader().getResource("custom_ruins/guide/example_data_pack").toURI());
        Path to = dir.resolve("world/datapacks/example_data_pack");
        Files.createDirectories(to.getParent());
        try (var files = Files.walk(pack)) {
            for (Path file : files.toList()) Files.copy(file, to.resolve(pack.relativize(file).toString()));
        }
        return dir;
    }

    private static String launch(String script) throws IOException, InterruptedException {
        return launch(Files.createTempDirectory("runes"), script);
    }

    /** The launcher in its own JVM, so the mod's mixins apply. */
    private static String launch(Path dir, String script) throws IOException, InterruptedException {
        return Session.launch(dir, Launcher.class, script + "quit\n");
    }
}
