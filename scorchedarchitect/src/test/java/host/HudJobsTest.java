package host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** What the HUD shows the player, printed as [hud] lines: boss bar, trial guides, overlay messages, hearts and effects. */
class HudJobsTest extends OneGameEach {
    /** The arena's boss bar carries the Architect's name and fill. */
    @Test
    void bossBarShowsTheArchitect() {
        String out = play("/architect arena enter\ntick 5");
        assertTrue(out.contains("[hud] The Scorched Architect"), out);
        assertTrue(out.contains("[hud] boss bar: The Scorched Architect 100%"), out);
    }

    /** The cinematic at the Architect's waking draws the skip hint; the fight's HUD is back after it. */
    @Test
    void cinematicShowsItsSkipHint() {
        String out = play("/architect arena enter\ntick 5\n/architect arena spawn\ntick 5");
        assertTrue(out.contains("[hud] F8 — leave cinematic view"), out);
        assertTrue(out.contains("[hud] boss bar: none"), out);
    }

    /** Cinder Tithe's guide counts the embers collected. */
    @Test
    void cinderTitheCountsItsEmbers() {
        String out = play("/architect arena enter\ntick 5\n/architect arena spawn\n/architect phase desperation\n/architect attack cinder_tithe\ntick 30");
        assertTrue(out.contains("COLLECT THE EMBERS  0 / 5"), out);
    }

    /** A ground hand's grip shows its escape keys; pressing them in order frees the player. */
    @Test
    void groundHandEscapeKeysAreShownAndFreeThePlayer() {
        play("/architect arena enter\ntick 5\n/architect arena spawn\ntick 5");
        // A hand grabs no one while the boss runs an exclusive skill check, whichever it chose: a hand is raised
        // ahead and stepped onto until one grabs.
        Matcher keys = null;
        for (int i = 0; i < 10 && keys == null; i++) {
            Matcher m = Pattern.compile("\\[hud\\] .*?([WASD](  [WASD]){2,8})")
                    .matcher(play("/architect test groundhands\ntick 35\n/tp @s ~ ~ ~4\n" + "tick 2\n".repeat(40)));
            if (m.find()) keys = m;
        }
        assertTrue(keys != null, "no escape keys shown");
        String[] names = {"forward", "left", "back", "right"};
        StringBuilder script = new StringBuilder();
        for (String key : keys.group(1).split("  ")) script.append("key ").append(names["WASD".indexOf(key)]).append("\ntick 1\n");
        String out = play(script.toString());
        assertTrue(out.contains("[sound] minecraft:block.amethyst_block.break"), out);
        assertFalse(com.dorrolia.scorchedarchitect.combat.PlayerControlService.groundHeld(game.player()), out);
    }

    /** Thermal inversion off the safe marks: the guide counts the inversion marks earned. */
    @Test
    void inversionMarksAreCounted() {
        play("/architect arena enter\ntick 5\n/architect arena spawn\n/architect phase inversion\n/architect attack inversion_protocol\ntick 2");
        var safe = ((com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity) game.player().level().getEntities(game.player(), game.player().getBoundingBox().inflate(200),
                e -> e instanceof com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity).get(0)).combat().marks().get(0);
        String out = play("/tp @s " + safe.x + " " + safe.y + " " + (safe.z - 12) + "\ntick 140");
        assertTrue(out.contains("INVERSION MARKS  1 / 3"), out);
    }

    /** The Architect's smash fractures the armor: the hearts drop and the effect's icon shows. */
    @Test
    void armorFractureShowsInHeartsAndEffects() {
        play("/architect test attunement kit\nselect 0\nuse\nrelease\nselect 1\nuse\nrelease\nselect 2\nuse\nrelease\nselect 3\nuse\nrelease\nselect 0");
        String out = play("/architect spawn\n/architect phase construction\n/architect test fighters 2\n/architect attack dual_smash\ntick 100");
        assertTrue(out.contains("[hud] effects: effect.scorchedarchitect.armor_fracture"), out);
        assertTrue(Pattern.compile("\\[hud\\] health 1?\\d/20").matcher(out).find(), out);
    }

    /** A message the client puts over the hotbar: the field guide's auto-build with no guide placed. */
    @Test
    void clientOverlayMessageIsShown() {
        String out = play("/give @s scorchedarchitect:sovereign_field_guide\nuse\nrelease\nclick 2\nclick 16\ntick 1");
        assertTrue(out.contains("[hud] Place the guide at your chosen site first."), out);
    }

    /** A translation the host's missing language file would give shows its key with its arguments. */
    @Test
    void ruinLocateShowsNameAndPlace() {
        play("/architect ruins place example_old_watchtower\ntick 100");
        String out = until("commands.locate", "/architect ruins locate example_old_watchtower\ntick 20");
        assertTrue(out.contains("[chat] commands.locate.structure.success[Old Watchtower, [chat.coordinates[0, 63, 0]], 0]"), out);
    }
}
