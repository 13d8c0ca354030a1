package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.scorchedarchitect.item.SovereignAttunement;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.io.IOException;

import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;

/** The launcher's player actions: mining, the off hand, container slots, creative, a second player, permissions. */
class PlayerActionsJobsTest extends OneGameEach {
    private String held(int slot) {
        return BuiltInRegistries.ITEM.getKey(game.player().getInventory().getItem(slot).getItem()).toString();
    }

    /** Mining a summit floor block mid-fight is judged by the Architect's law, and the block comes back (mixins: own JVM). */
    @Test
    void minedArenaFloorIsJudgedAndRestored() throws IOException, InterruptedException {
        String out = MixinLauncherTest.launcher("/architect test attunement kit\nselect 0\nuse\nrelease\nselect 1\nuse\nrelease\nselect 2\nuse\nrelease\n"
                + "select 3\nuse\nrelease\n/architect arena enter\ntick 5\n/architect arena spawn\ntick 5\nmine 2 176 -37\ntick 200\nmine 2 176 -37\nquit\n");
        String second = out.substring(out.lastIndexOf("> mine"));
        assertTrue(out.substring(out.indexOf("> mine"), out.indexOf("> tick 200")).contains("ARCHITECT'S LAW"), out);
        assertTrue(second.contains("ARCHITECT'S LAW"), "the floor block was not restored: " + out);
    }

    /** The swap-hands key puts flint and steel in the off hand, which the handheld Solar System needs. */
    @Test
    void swappedFlintAndSteelIgnitesTheHandheldSystem() {
        play("/give @s minecraft:flint_and_steel\nkey key.swapOffhand\n/give @s scorchedarchitect:handheld_solar_system\nuse\ntick 125");
        assertEquals("scorchedarchitect:scorched_solar_system", held(0));
    }

    /** Shift-clicked offerings fill the four pedestals; the ritual's button starts the 360-tick attunement. */
    @Test
    void pedestalOfferingsByClickAttuneTheGear() {
        play("/architect test attunement build rite\n/give @s minecraft:diamond_helmet\n/give @s minecraft:diamond_chestplate\n"
                + "/give @s minecraft:diamond_leggings\n/give @s minecraft:diamond_boots\n/give @s minecraft:netherite_ingot 4\n"
                + "/give @s minecraft:end_stone 16\n/give @s minecraft:nether_star 4");
        String out = play("/tp @s 5.5 66 25.5\nuse 7 65 27\nclick 1");
        assertTrue(out.contains("slots at y 331: 355 item.minecraft.diamond_helmet;") && out.contains("(button 1 is inactive)"), out);
        int[][] pedestals = {{7, 27}, {-7, 27}, {-7, 13}, {7, 13}};
        for (int i = 0; i < 4; i++) {
            int x = pedestals[i][0], z = pedestals[i][1];
            play("close\n/tp @s " + (x > 0 ? 5.5 : -4.5) + " 66 " + (z > 20 ? 25.5 : 15.5) + "\nuse " + x + " 65 " + z
                    + "\nsneak\nclick " + (355 + 18 * i) + " 331\nclick 427 331\nclick 445 331\nclick 463 331\nsneak");
        }
        out = play("tick 1\nclick 1\ntick 365\nuse 7 65 13");
        assertTrue(out.contains("0 / 4 ready"), out);
        assertTrue(SovereignAttunement.has(game.player().containerMenu.getSlot(0).getItem()), out);
    }

    /** At the centre lodestone the Hand and an augment book are clicked in; the transmuted Hand has its first utility. */
    @Test
    void augmentInstalledAtTheLodestonesRestoresAUtility() {
        play("/architect test attunement build rite\n/give @s scorchedarchitect:architects_hand\n"
                + "/give @s scorchedarchitect:hand_augment_surveyors_eye\n/tp @s 0.5 69 17.5\nuse 0 68 20");
        play("sneak\nclick 355 330\nclick 373 330\nsneak\ntick 1\nclick 1\ntick 100\nuse 0 68 20\nsneak\nclick 427 218\nclose");
        String out = play("select 8\nuse\nrelease\ntick 5");
        assertTrue(out.contains("1 / 16 utilities restored"), out);
    }

    /** In creative the inventory key lists the tabs; the mod's testing tab hands out a rune book. */
    @Test
    void creativeTabHandsOutItsItems() {
        String out = play("key key.inventory\nclose\n/gamemode creative\nkey key.inventory");
        assertTrue(out.contains("[1] > Scorched Architect: Testing"), out);
        int book = 0;
        for (String line : out.split("\n")) if (line.contains("] item.minecraft.enchanted_book: ")) { book = Integer.parseInt(line.substring(3, line.indexOf(']'))); break; }
        out = play("click " + book + "\nclose\n/gamemode survival");
        assertEquals("minecraft:enchanted_book", held(0), out);
    }

    /** A joined guest standing by the leader is carried into the summit by the Solar Party. */
    @Test
    void joinedGuestTravelsWithTheSolarParty() {
        try {
            play("/architect config set armor.requireSovereignAttunement false\njoin Guest\n/tp Guest 3 64 0.5\n"
                    + "/give @s scorchedarchitect:scorched_solar_system\nuse\ntick 145");
            assertEquals(WorldContent.ARENA, game.server().getPlayerList().getPlayerByName("Guest").level().dimension());
        } finally {
            play("/architect config set armor.requireSovereignAttunement true");
        }
    }

    /** A second player in the summit doubles the Architect's health: the boss scales with the party. */
    @Test
    void bossHealthScalesWithTheJoinedParty() {
        String out = play("/architect arena enter\ntick 5\njoin Guest\n/architect arena spawn\ntick 5\n/architect status");
        assertTrue(out.contains("HP 2400.0 / 2400.0") && out.contains("2 players"), out);
    }

    /** With cheats off the world's owner is no operator: the op-only /architect spawn is refused. */
    @Test
    void withoutCheatsOperatorCommandsAreRefused() {
        game.stop();
        System.setProperty("host.cheats", "false");
        try {
            game = Session.newGame();
        } finally {
            System.clearProperty("host.cheats");
        }
        String out = play("/architect spawn");
        assertTrue(out.contains("Incorrect argument for command"), out);
    }
}
