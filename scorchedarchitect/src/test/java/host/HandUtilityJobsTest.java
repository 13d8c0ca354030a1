package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Played through the launcher: the Architect's Hand's utilities, chosen on its wheel with the arrow keys and Enter. */
class HandUtilityJobsTest {
    /** A Hand with eight utilities, then the given items; sneak + use opens its wheel, RIGHTS presses of the right arrow and Enter choose one, use runs it. */
    private static String choose(int rights, String gives) {
        return "/architect test hand 8\n" + gives + "sneak\nuse\n" + "key key.keyboard.right\n".repeat(rights) + "key key.keyboard.enter\nsneak\nuse\n";
    }

    /** The Vault's screen places its slots through a mixin, so it is played in the launcher's own JVM. */
    private static String vault(String gives, String script) throws IOException, InterruptedException {
        return Session.launch(Files.createTempDirectory("hand-vault"), Launcher.class, choose(6, gives) + script + "quit\n");
    }

    private static String after(String out, String line) {
        return out.substring(out.lastIndexOf("> " + line));
    }

    /** A stack shift-clicked into the Vault is stored; a click on it takes the stack back out. */
    @Test
    void vaultStoresAStackAndGivesItBack() throws IOException, InterruptedException {
        String out = vault("/give @s stone 64\n", "sneak\nclick 290 344\nsneak\nclick 272 172\nclick 290 286\n");
        assertTrue(out.contains("[action bar] Architect's Vault"), out);
        assertTrue(after(out, "click 290 344").contains("1 item types"), out);
        assertTrue(after(out, "click 272 172").contains("carried: 64 block.minecraft.stone"), out);
        assertTrue(after(out, "click 290 286").contains("slots at y 286: 272 -; 290 64 block.minecraft.stone"), out);
    }

    /** The five Dimmed Stars in the Vault's crafting grid give the Forgotten Galaxy, taken from its result slot. */
    @Test
    void vaultCraftingGivesItsResult() throws IOException, InterruptedException {
        StringBuilder gives = new StringBuilder(), script = new StringBuilder();
        for (int i = 1; i <= 5; i++) gives.append("/give @s scorchedarchitect:dimmed_star_").append(i).append('\n');
        String[] grid = {"472 172", "490 172", "508 172", "472 190", "490 190"};
        for (int i = 0; i < 5; i++) script.append("click ").append(290 + 18 * i).append(" 344\nclick ").append(grid[i]).append('\n');
        String out = vault(gives.toString(), script + "click 562 190\n");
        assertTrue(after(out, "click 490 190").contains("562 The Forgotten Galaxy"), out);
        assertTrue(after(out, "click 562 190").contains("carried: The Forgotten Galaxy"), out);
    }

    /** What lies in the Vault's furnace comes out again on a shift-click, into the hotbar from its end. */
    @Test
    void vaultFurnaceGivesItsItemsBack() throws IOException, InterruptedException {
        String out = vault("/give @s raw_iron 3\n", "click 290 344\nclick 472 244\nsneak\nclick 472 244\n");
        assertTrue(out.substring(out.indexOf("> click 472 244"), out.lastIndexOf("> click 472 244")).contains("472 3 item.minecraft.raw_iron"), out);
        String taken = after(out, "click 472 244");
        assertTrue(taken.contains("472 -; 490 -; 562 -") && taken.contains("416 3 item.minecraft.raw_iron"), out);
    }

    /** Raw iron in the Vault's furnace smelts without fuel: after the recipe's 200 ticks one iron ingot lies in the output. */
    @Test
    void vaultFurnaceSmeltsRawIron() throws IOException, InterruptedException {
        String out = vault("/give @s raw_iron 3\n", "click 290 344\nclick 472 244\ntick 220\n");
        assertTrue(after(out, "tick 220").contains("472 2 item.minecraft.raw_iron; 490 -; 562 item.minecraft.iron_ingot"), out);
    }

    /** Ender Reach opens the player's Ender Chest anywhere: a stack put there is still there the next time, and comes out. */
    @Test
    void enderReachKeepsAndGivesBackItsItems() {
        String out = Session.run(choose(7, "/give @s diamond 5\n") + "sneak\nclick 373 307\nclose\nsneak\nuse\nclick 355 182\nclick 355 249");
        assertTrue(out.contains("[action bar] Ender Reach"), out);
        assertTrue(after(out, "use").contains("slots at y 182: 355 5 item.minecraft.diamond"), out);
        assertTrue(after(out, "click 355 182").contains("carried: 5 item.minecraft.diamond"), out);
        assertTrue(after(out, "click 355 249").contains("slots at y 249: 355 5 item.minecraft.diamond"), out);
    }
}
