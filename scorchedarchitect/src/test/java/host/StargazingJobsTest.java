package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Charts drawn through the scope, and the reserved survey's Star Memory. */
class StargazingJobsTest extends OneGameEach {
    /**
     * Turns the player to look along a direction, as {@code use X Y Z} does for a far block of
     * empty sky, so the lens aims where the player looks.
     */
    private String look(Vec3 direction) {
        Vec3 at = game.player().getEyePosition().add(direction.normalize().scale(120));
        return play("use " + (int) Math.floor(at.x) + " " + (int) Math.floor(at.y) + " " + (int) Math.floor(at.z));
    }

    /** The direction the Overworld lens draws star {@code id} in (sector id / 24). */
    private static Vec3 star(int id) throws ReflectiveOperationException {
        Method direction = Class.forName("com.dorrolia.scorchedarchitect.client.ObservationScreen")
                .getDeclaredMethod("direction", int.class, int.class, int.class);
        direction.setAccessible(true);
        return (Vec3) direction.invoke(null, 0, id / 24, id % 24);
    }

    /** Joins the Overworld's first three stars through a scope set at 2 64 0 at night, and records the chart. */
    private String drawChart() throws ReflectiveOperationException {
        play("/give @s scorchedarchitect:observation_scope\nuse 2 63 0\n/time set 18000\nuse 2 64 0");
        // The window is 854x480 at GUI scale 2: the lens's crosshair is the screen's centre.
        String out = "";
        for (int id = 0; id < 3; id++) out += look(star(id)) + play("click 427 240");
        return out + play("key finish\ntick 5");
    }

    /** The recorded chart's star field (a trail) speeds the player within its chunks, and only there. */
    @Test
    void chartStarFieldGrantsItsPowerNearTheScope() throws ReflectiveOperationException {
        drawChart();
        play("close\ntick 40");
        assertTrue(game.player().hasEffect(MobEffects.SPEED), game.player().getActiveEffects().toString());
        play("/tp @s 200 64 200\ntick 40");
        assertFalse(game.player().hasEffect(MobEffects.SPEED), game.player().getActiveEffects().toString());
    }

    /** Three stars joined through a scope at night make a chart; the astronomy journal lists it and prints it on paper. */
    @Test
    void scopeChartIsRecordedListedAndPrinted() throws ReflectiveOperationException {
        String out = drawChart();
        assertEquals(3, out.split("stargazing.star_link").length - 1, out);
        assertTrue(out.contains("[sound] scorchedarchitect:stargazing.constellation_complete"), out);
        // The chart's rewards and the Journal take hotbar slots 0..3.
        out = play("close\n/give @s minecraft:paper\n/give @s scorchedarchitect:astronomy_journal\nselect 5\nuse");
        assertTrue(out.contains("[screen] Astronomy journal") && out.contains("Field chart 1"), out);
        Matcher print = Pattern.compile("\\[(\\d+)\\] Print chart\n").matcher(out);
        assertTrue(print.find(), out);
        out = play("click " + print.group(1));
        assertTrue(out.contains("Printed Field chart 1 with its bearing."), out);
        out = play("close\nselect 4\nuse");
        assertTrue(out.contains("Field chart 1\n  Charted by Player"), out);
    }

    /** Focusing a lens on the Summit's missing stars sends the player to the Star Memory; its bed brings them home. */
    @Test
    void reservedSurveyVisitsTheStarMemoryAndTheBedReturnsHome() {
        // The restored sky shows 400 ticks after dawn; the survey asks for the Hand's 16 utilities.
        play("/architect test postboss\n/architect arena enter\ntick 400\n/architect test hand 16\n"
                + "/give @s scorchedarchitect:observation_lens\nselect 2\nuse 2 176 -36\nuse 2 177 -36");
        String out = look(new Vec3(-0.73, 0.68, 0));
        assertTrue(out.contains("Click to focus on the missing stars"), out);
        out = play("click 427 240\ntick 50");
        assertEquals(WorldContent.STAR_MEMORY, game.player().level().dimension(), out);
        out = play("tick 20\nuse 3 97 4\ntick 60");
        assertTrue(out.contains("The missing stars have returned."), out);
        assertEquals(WorldContent.ARENA, game.player().level().dimension(), out);
    }
}
