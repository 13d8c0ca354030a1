package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.scorchedarchitect.core.AugmentCatalog;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.Test;

/** Held items driven through the launcher's actions. */
class ItemJobsTest {
    /** Horizon Piercer: a 40-tick draw is announced, and letting go fires an arrow for one durability. */
    @Test
    void horizonPiercerFiresWhenReleasedFullyDrawn() {
        Game game = Session.newGame();
        try {
            String out = Session.play(game, "/give @s scorchedarchitect:horizon_piercer\nuse\ntick 45\nrelease\n");
            assertTrue(out.contains("[action bar] HORIZON PIERCER: fully drawn"), out);
            assertTrue(out.substring(out.indexOf("> release")).contains("[sound] minecraft:item.trident.thunder"), out);
            assertEquals(1, game.player().getInventory().getItem(0).getDamageValue());
        } finally {
            game.stop();
        }
    }

    /**
     * World Eater: letting go cancels the rite; held for 20 s it devours the dimension and evacuates.
     * Once devoured, the dimension turns back whoever travels into it, and the World Eater's tooltip lists it.
     */
    @Test
    void worldEaterDevoursOnlyWhenHeldTwentySeconds() {
        Game game = Session.newGame();
        try {
            String out = Session.play(game, "/give @s scorchedarchitect:world_eater\nuse\ntick 30\nrelease\ntick 400\nuse\ntick 420\n"
                    + "release\ntick 20\n/architect arena leave\n");
            String cancelled = out.substring(out.indexOf("> release"), out.indexOf("> use", out.indexOf("> release")));
            assertFalse(cancelled.contains("devoured"), out);
            assertTrue(out.contains("[chat] WORLD EATER — This dimension will be permanently devoured in 20 seconds."), out);
            String held = out.substring(out.indexOf("> use", out.indexOf("> release")));
            assertTrue(held.contains("[chat] World Eater has permanently devoured minecraft:overworld."), out);
            assertTrue(out.substring(out.indexOf("> /architect arena leave")).contains("[action bar] That dimension has been permanently devoured."), out);
            var eater = game.player().getInventory().getItem(0);
            var tooltip = new java.util.ArrayList<String>();
            eater.getItem().appendHoverText(eater, null, null, line -> tooltip.add(line.getString()), null);
            assertTrue(tooltip.contains("Dimensions consumed: 1") && tooltip.contains("  ✓ minecraft:overworld"), tooltip.toString());
        } finally {
            game.stop();
        }
    }

    /** A rune book's tooltip: the rune's line and the book's lines from the mod's tooltip event; sneaking holds shift for the full controls. */
    @Test
    void runeBookTooltipShowsItsControlsWhileSneaking() {
        Game game = Session.newGame();
        try {
            var book = AugmentEnchantments.book(AugmentCatalog.byId("astral_lance"), game.player().level());
            var context = Item.TooltipContext.of(game.minecraft().level);
            String lines = book.getTooltipLines(context, game.minecraft().player, TooltipFlag.NORMAL).stream().map(Component::getString).toList().toString();
            assertTrue(lines.contains(", Astral Lance, ") && lines.contains("For Horizon Piercer.") && lines.contains("Hold Shift for controls"), lines);
            Session.play(game, "sneak\n");
            String sneaking = book.getTooltipLines(context, game.minecraft().player, TooltipFlag.NORMAL).stream().map(Component::getString).toList().toString();
            Session.play(game, "sneak\n");
            assertTrue(sneaking.contains(", Astral Lance, ") && !sneaking.contains("Hold Shift"), sneaking);
        } finally {
            game.stop();
        }
    }

    /** The vinyl package is spent for the 23 regular discs, the two final-only ones left out. */
    @Test
    void vinylPackageGivesTheRegularDiscs() {
        Game game = Session.newGame();
        try {
            Session.play(game, "/give @s scorchedarchitect:vinyl_package\nuse\n");
            var inventory = game.player().getInventory();
            int discs = 0;
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                String id = BuiltInRegistries.ITEM.getKey(inventory.getItem(slot).getItem()).getPath();
                assertFalse(id.equals("vinyl_package") || id.endsWith("leave_it_here") || id.endsWith("then_i_havent_lost"), id);
                if (id.startsWith("music_disc_")) discs++;
            }
            assertEquals(23, discs);
        } finally {
            game.stop();
        }
    }

    /** Skyvault (sector 5 of the wheel) charges while use is held and launches the player when let go. */
    @Test
    void handSkyvaultLaunchesOnRelease() {
        Game game = Session.newGame();
        try {
            String out = Session.play(game, "/architect test hand 16\nsneak\nuse\nsneak\nclick 508 271\ntick 30\nuse\ntick 30\n");
            assertTrue(out.contains("[action bar] Skyvault"), out);
            double before = game.player().getY();
            Session.play(game, "release\ntick 3\n");
            assertTrue(game.player().getY() > before + 3, "y " + before + " -> " + game.player().getY());
        } finally {
            game.stop();
        }
    }

    /** Quarry (sector 3) breaks the 5x5 square around the block it is aimed at. */
    @Test
    void handQuarryBreaksAFiveByFiveSquare() {
        Game game = Session.newGame();
        try {
            String out = Session.play(game, "/architect test hand 16\nsneak\nuse\nsneak\nclick 508 203\ntick 30\nuse 0 63 1\n");
            assertTrue(out.contains("[action bar] Quarry: 25 blocks."), out);
            assertTrue(game.player().level().getBlockState(new net.minecraft.core.BlockPos(2, 63, 3)).isAir(), out);
        } finally {
            game.stop();
        }
    }

    /** Devouring the last intact dimension ends the world: every player is disconnected and the server halts. */
    @Test
    void devouringEveryDimensionEndsTheWorld() {
        Game game = Session.newGame();
        try {
            int dimensions = game.server().levelKeys().size();
            String out = Session.play(game, "/give @s scorchedarchitect:world_eater\n" + "use\ntick 405\nrelease\n".repeat(dimensions));
            assertTrue(out.contains("[disconnected] World Eater has consumed every dimension. This world has been permanently devoured."), out);
            assertFalse(game.server().isRunning());
        } finally {
            game.stop();
        }
    }
}
