package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.scorchedarchitect.core.AugmentCatalog;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;
import com.dorrolia.scorchedarchitect.item.SovereignAttunement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The Sanctum's attunement ritual and its comparison structures, played through the launcher. */
class AttunementJobsTest extends OneGameEach {
    /** Shift-clicks menu slots of the open pedestal, as the client's container clicks do on the server. */
    private void shift(int... slots) {
        for (int slot : slots) game.player().containerMenu.clicked(slot, 0, ContainerInput.QUICK_MOVE, game.player());
    }

    /** Four pedestals, each with a diamond piece and the default offerings: 360 ticks later every piece is attuned. */
    @Test
    void pedestalRitualAttunesTheGear() {
        play("/architect test attunement build rite\n/give @s minecraft:diamond_helmet\n/give @s minecraft:diamond_chestplate\n"
                + "/give @s minecraft:diamond_leggings\n/give @s minecraft:diamond_boots\n/give @s minecraft:netherite_ingot 4\n"
                + "/give @s minecraft:end_stone 16\n/give @s minecraft:nether_star 4");
        // The rite's origin is 0 63 20; its pedestal tops are at (+-7, 65, 27) and (+-7, 65, 13).
        int[][] pedestals = {{7, 27}, {-7, 27}, {-7, 13}, {7, 13}};
        for (int i = 0; i < 4; i++) {
            int x = pedestals[i][0], z = pedestals[i][1];
            play("close\n/tp @s " + (x > 0 ? 5.5 : -4.5) + " 66 " + (z > 20 ? 25.5 : 15.5) + "\nuse " + x + " 65 " + z);
            // Hotbar slot k is menu slot 40 + k: a diamond piece (0..3), then the ingots, end stone and stars (4..6).
            shift(40 + i, 44, 45, 46);
        }
        String out = play("tick 1\nclick 1");
        assertTrue(out.contains("4 / 4 ready") && out.contains("[screen closed]"), out);
        play("tick 365");
        out = play("use 7 65 13");
        assertTrue(out.contains("0 / 4 ready"), out);
        ItemStack boots = game.player().containerMenu.getSlot(0).getItem();
        assertTrue(SovereignAttunement.has(boots), boots.toString());
        for (int slot = 1; slot < 13; slot++) assertTrue(game.player().containerMenu.getSlot(slot).getItem().isEmpty(), "offerings spent");
    }

    /** At the centre lodestone, a rune book (as the creative tab hands it out) is worked into the Horizon Piercer in 96 ticks. */
    @Test
    void alchemyAppliesARuneBookToTheHorizonPiercer() {
        play("/architect test attunement build rite\n/give @s scorchedarchitect:horizon_piercer");
        AugmentCatalog.Rune lance = AugmentCatalog.byId("astral_lance");
        game.player().getInventory().add(AugmentEnchantments.book(lance, game.player().level()));
        String out = play("/tp @s 0.5 69 17.5\nuse 0 68 20");
        assertTrue(out.contains("[screen] Sanctum Alchemy"), out);
        // Hotbar slot k is menu slot 31 + k: the Piercer goes to the item slot, the book to the left one.
        shift(31, 32);
        out = play("tick 1\nclick 1\ntick 100\nuse 0 68 20");
        assertTrue(out.contains("A new result awaits"), out);
        ItemStack result = game.player().containerMenu.getSlot(3).getItem();
        assertEquals(java.util.List.of(lance), AugmentEnchantments.runes(result), result.toString());
    }

    /** A comparison structure is built once per player and level, and undo takes it away again. */
    @Test
    void comparisonStructureIsBuiltOnceAndUndone() {
        String out = play("/architect test attunement build orrery\n/architect test attunement build forge");
        assertTrue(out.contains("Use /architect test attunement undo before building another"), out);
        BlockPos lodestone = new BlockPos(0, 66, 20); // the orrery's lodestone
        assertEquals(Blocks.LODESTONE, game.player().level().getBlockState(lodestone).getBlock(), out);
        out = play("/architect test attunement undo");
        assertTrue(out.contains("Comparison structure undone; 0 subsequently changed"), out);
        assertFalse(game.player().level().getBlockState(lodestone).is(Blocks.LODESTONE));
    }
}
