package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Placed blocks used with {@code use X Y Z} as a player would. */
class BlockJobsTest {
    private static String after(String out, String action) {
        return out.substring(out.indexOf("> " + action));
    }

    /** The field guide opens its chapters; its auto-build reaches the server (GuideBuildPacket) and walks the whole sanctum. */
    @Test
    void fieldGuideAutoBuildRunsOnTheServer() {
        String out = Session.run("/give @s scorchedarchitect:sovereign_field_guide\nuse\nclick 2\nclick 9\nclick 16\ntick 600\n");
        assertTrue(out.contains("[screen] Field Guide to the Scorched Horizon") && out.contains("Build the Sanctum from a projection."), out);
        assertTrue(out.contains("[chat] Building with inventory blocks."), out);
        assertTrue(out.contains("[chat] Auto-build: 0 placed, 0 already correct, 4050 missing materials"), out);
    }

    /** An observation scope refuses a daytime sky; at night it opens the lens, whose plates key lists the plates. */
    @Test
    void observationScopeOpensUnderANightSky() {
        String out = Session.run("/give @s scorchedarchitect:observation_scope\nuse 2 63 0\nuse 2 64 0\n"
                + "/time set 18000\nuse 2 64 0\nkey plates\n");
        assertTrue(out.contains("[action bar] Look through the scope on a clear Overworld night"), out);
        String night = after(out, "/time set");
        assertTrue(night.contains("[screen] Stargazing") && night.contains("Use this plate"), out);
    }

    /** Starwire: the filter's top grid toggles an ink; the wrench closes a piece's end (each placed block is spent, so every give lands in slot 0). */
    @Test
    void starwireFilterAndWrenchSwitch() {
        String out = Session.run("/give @s scorchedarchitect:starwire_filter\nuse 0 63 1\nuse 0 64 1\n"
                + "/give @s scorchedarchitect:starwire_ember\nselect 0\nuse 1 63 0\ntick 1\n"
                + "/give @s scorchedarchitect:starwire_wrench\nselect 0\nuse 1 64 0\n");
        assertTrue(after(out, "use 0 64 1").contains("[chat] The filter now lets cobalt starwire through."), out);
        assertTrue(after(out, "use 1 64 0").contains("[chat] Closed the ember starwire end facing west."), out);
    }

    /** A chart cabinet opens its drawer screen with the barrel sound, its drawers step open while viewed and shut after. */
    @Test
    void chartCabinetOpensAndCloses() {
        Game game = Session.newGame();
        try {
            var cabinet = new net.minecraft.core.BlockPos(2, 64, 0);
            String out = Session.play(game, "/give @s scorchedarchitect:chart_cabinet\nuse 2 63 0\nuse 2 64 0\ntick 10\n");
            String open = after(out, "use 2 64 0");
            assertTrue(open.contains("[sound] minecraft:block.barrel.open") && open.contains("[screen] Chart Cabinet"), out);
            // One drawer stage per scheduled tick.
            assertTrue(game.player().level().getBlockState(cabinet).toString().contains("drawer=3"), out);
            out = Session.play(game, "close\ntick 10\n");
            assertTrue(out.contains("[sound] minecraft:block.barrel.close"), out);
            assertTrue(game.player().level().getBlockState(cabinet).toString().contains("drawer=0"), out);
        } finally {
            game.stop();
        }
    }

    /** Starwire inlays laid while sneaking link to the cube beside them and to each other. */
    @Test
    void starwireInlaysLinkToACube() {
        Game game = Session.newGame();
        try {
            Session.play(game, "/give @s scorchedarchitect:starwire_ember\nuse 1 63 0\n"
                    + "/give @s scorchedarchitect:starwire_ember_inlay 2\nsneak\nuse 2 63 0\nuse 2 63 1\ntick 1\n");
            var level = game.player().level();
            String cube = level.getBlockState(new net.minecraft.core.BlockPos(1, 64, 0)).toString();
            String inlay = level.getBlockState(new net.minecraft.core.BlockPos(2, 64, 0)).toString();
            assertTrue(!cube.contains("links=0") && inlay.contains("left=1") && inlay.contains("forward=1"), cube + " " + inlay);
        } finally {
            game.stop();
        }
    }
}
