package host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.GameRenderer;

import org.junit.jupiter.api.Test;

/** Cinematics, client presentation, settings, operator tools and the per-tick frame. */
class PresentationJobsTest {
    private static <T> T inGame(Function<Game, T> body) {
        Game game = Session.newGame();
        try {
            return body.apply(game);
        } finally {
            game.stop();
        }
    }

    private static String texts(GameRenderer.Frame frame) {
        return String.join("\n", frame.gui().texts().stream().map(GuiGraphicsExtractor.Text::text).toList());
    }

    /**
     * Each tick draws a frame: the boss goes through its renderer and the mod's GUI layer draws, without a client error.
     * Outside the cinematic the boss bar is the mod's own (more than vanilla's single fill) under the boss's name.
     */
    @Test
    void frameDrawsTheBossAndTheModsHud() {
        inGame(game -> {
            String out = Session.play(game, "/architect spawn\ntick 5\n");
            assertFalse(out.contains("[client error]"), out);
            GameRenderer.Frame frame = game.minecraft().gameRenderer.render(1.0F);
            assertTrue(frame.entities() > 0 && frame.vertices() > 0, frame.toString());
            assertTrue(texts(frame).contains("F8 — leave cinematic view"), texts(frame));
            Session.play(game, "key skip\ntick 2\n");
            GuiGraphicsExtractor gui = game.minecraft().gameRenderer.render(1.0F).gui();
            assertTrue(gui.texts().stream().anyMatch(t -> t.text().equals("The Scorched Architect")), gui.texts().toString());
            assertTrue(gui.fills() > 1, "fills " + gui.fills());
            return null;
        });
    }

    /** A phase scene takes the camera and hides the HUD; the skip key gives the camera back and the server hears of it. */
    @Test
    void phaseCameraIsLeftWithTheSkipKey() {
        inGame(game -> {
            Session.play(game, "/architect spawn\ntick 3\n/architect test phasecamera 2\ntick 3\n");
            assertNotSame(game.minecraft().player, game.minecraft().getCameraEntity());
            String during = texts(game.minecraft().gameRenderer.render(1.0F));
            assertTrue(during.contains("II — THE WOUNDED KING") && !during.contains("The Scorched Architect"), during);
            String out = Session.play(game, "key skip\ntick 2\n/architect finalestatus\n");
            assertSame(game.minecraft().player, game.minecraft().getCameraEntity());
            assertTrue(out.contains("scene=released client=F8 skipped"), out);
            return null;
        });
    }

    /** With Cinematic Camera turned off in the personal settings, a scene leaves the camera on the player. */
    @Test
    void cinematicCameraSettingOffKeepsThePlayersView() {
        inGame(game -> {
            try {
                // Personal tab: Cameras and cinematics, the Cinematic Camera toggle, Save changes.
                Session.play(game, "/architect settings\nclick 6\nclick 8\nclick 22\nclose\n/architect spawn\ntick 3\n");
                assertSame(game.minecraft().player, game.minecraft().getCameraEntity());
            } finally {
                com.dorrolia.scorchedarchitect.config.ArchitectConfig.CAMERA.set(true);
            }
            return null;
        });
    }

    /** The client's score plays the assembly theme, then switches when the fight reaches Fracture. */
    @Test
    void phaseMusicFollowsTheFight() {
        String out = inGame(game -> Session.play(game, "/architect spawn\ntick 5\nkey skip\ntick 10\n/architect phase fracture\ntick 40\n"));
        assertTrue(out.substring(0, out.indexOf("> /architect phase")).contains("[sound] scorchedarchitect:music.assembly"), out);
        assertTrue(out.substring(out.indexOf("> /architect phase")).contains("[sound] scorchedarchitect:music.fracture"), out);
    }

    /** In the Construction phase the score plays its own construction theme. */
    @Test
    void constructionPhasePlaysItsOwnTheme() {
        String out = inGame(game -> Session.play(game, "/architect spawn\ntick 5\nkey skip\ntick 10\n/architect phase construction\ntick 40\n"));
        assertTrue(out.substring(out.indexOf("> /architect phase")).contains("[sound] scorchedarchitect:music.construction"), out);
    }

    /** The Effects key flips the final-world effects and says so. */
    @Test
    void effectsKeyTogglesFinalWorldEffects() {
        String out = inGame(game -> Session.play(game, "key effects\ntick 1\nkey effects\ntick 1\n"));
        assertTrue(out.contains("[chat] Architect final-world effects: OFF"), out);
        assertTrue(out.contains("[chat] Architect final-world effects: ON"), out);
    }

    /** A server rule toggled in the settings screen and saved is applied on the server; config reset puts it back to its default. */
    @Test
    void settingsScreenSavesAServerRule() {
        // World tab, Arena Survival, the Limit Healing toggle, Save changes.
        String out = inGame(game -> Session.play(game, "/architect settings\nclick 2\nclick 6\nclick 8\nclick 15\ntick 2\n"
                + "/architect config get arenaSurvival.limitHealing\n/architect config reset arenaSurvival.limitHealing\n"
                + "/architect config get arenaSurvival.limitHealing\n"));
        assertTrue(out.contains("[chat] arenaSurvival.limitHealing = false; default true"), out);
        assertTrue(out.substring(out.indexOf("> /architect config reset")).contains("[chat] arenaSurvival.limitHealing = true; default true"), out);
    }

    /** A settings toggle under the mouse shows its help: what it does, its key, range and default. */
    @Test
    void settingsToggleShowsItsHelpWhenHovered() {
        // Personal tab, Cameras and cinematics; the Arrival Camera toggle is the first row's button.
        String out = inGame(game -> Session.play(game, "/architect settings\nclick 6\nhover 640 95\n"));
        assertTrue(out.contains("[tooltip] accessibility.arrivalCamera\n[tooltip] Allowed: true / false"), out);
    }

    /** The mods list's Config button opens the same settings screen, which its Done button closes. */
    @Test
    void modsListConfigButtonOpensTheSettings() {
        String out = inGame(game -> {
            var mod = net.neoforged.fml.ModList.get().getModContainerById("scorchedarchitect").orElseThrow();
            var factory = mod.getCustomExtension(net.neoforged.neoforge.client.gui.IConfigScreenFactory.class).orElseThrow();
            game.minecraft().gui.setScreen(factory.createScreen(mod, null));
            return Session.play(game, "tick 1\nclick 16\n");
        });
        assertTrue(out.contains("[screen] The Scorched Architect · Settings") && out.contains("[16] Done"), out);
        assertTrue(out.substring(out.indexOf("> click 16")).contains("[screen closed]"), out);
    }

    /** Client-only commands run on the client and answer in its chat. */
    @Test
    void clientCommandsAnswerOnTheClient() {
        String out = inGame(game -> Session.play(game, "/architect_assets\n"));
        assertTrue(out.contains("[chat] Architect assets: "), out);
    }
}
