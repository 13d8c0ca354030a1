package host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The client's frame, sky, clock, packet order and item models, played as a player would. */
class ClientFrameJobsTest extends OneGameEach {
    /** A launcher main in its own JVM, so the mod's client mixins apply; what the script printed. */
    private static String launch(Class<?> main, String script) throws IOException, InterruptedException {
        return Session.launch(Files.createTempDirectory("client-frame"), main, script + "quit\n");
    }

    /** The intro's camera leaves the player, whose body the mod adds to the frame: the player renderer draws it. */
    @Test
    void cinematicFrameDrawsTheLocalPlayer() throws IOException, InterruptedException {
        String out = launch(Launcher.class, "/architect spawn\ntick 5\n");
        assertTrue(out.contains("The Scorched Architect awakens."), out);
        assertFalse(out.contains("[client error]"), out);
    }

    /** A dropped item is a minecraft:item, so a selector by that type finds it. */
    @Test
    void droppedItemsAreFoundByTheirType() {
        String out = play("/give @s minecraft:diamond 3\n/kill @s\ntick 2\n/kill @e[type=minecraft:item]\n");
        assertTrue(out.endsWith("Killed 1 entities\n"), out);
    }

    /** The skip key's receipt reaches the server before the scene's stop reaches the client, so it reads as skipped. */
    @Test
    void skippedIntroIsReceiptedAsSkipped() {
        String out = play("/architect spawn\ntick 5\nkey skip\ntick 2\n/architect finalestatus\n");
        assertTrue(out.contains("scene=released client=F8 skipped"), out);
    }

    /** At night in the overworld the client's clock is the server's, so the scope's lens shows the sky, stays open and zooms the view. */
    @Test
    void scopeLensStaysOpenAtNight() {
        String out = play("/give @s scorchedarchitect:observation_scope\nuse 2 63 0\n/time set night\nuse 2 64 0\ntick 40\n");
        assertTrue(out.contains("[screen] Stargazing\n  Stargazing   |   East"), out);
        assertFalse(out.contains("[screen closed]"), out);
        assertTrue(out.contains("[hud] fov 47\n"), out);
    }

    /** The relic items' definitions name the mod's relic model type, so both solar systems are drawn by it. */
    @Test
    void solarSystemsUseTheRelicItemModel() {
        assertTrue(play("/architect_visuals\n").contains("item custom-renderer HSS=true SSS=true"));
    }

    /**
     * The launcher, then what the last frame drew that the transcript can't show: the client level's
     * sky effects and whether the arena's storm dome texture was drawn.
     */
    public static final class SkyProbe {
        public static void main(String[] args) throws Exception {
            if (!MixinHost.applied(SkyProbe.class)) {
                MixinHost.main(SkyProbe.class.getName(), args);
                return;
            }
            Launcher.main(args);
            var minecraft = net.minecraft.client.Minecraft.getInstance();
            System.out.println("sky effects: " + minecraft.level.effects().getClass().getSimpleName() + ", storm drawn: "
                    + minecraft.getTextureManager().has(net.minecraft.resources.Identifier.parse(
                            "scorchedarchitect:textures/environment/sovereign_storm.png")));
        }
    }

    /** In the arena the client level takes the arena's sky from its dimension type, and each frame's sky pass draws it. */
    @Test
    void arenaSkyIsDrawn() throws IOException, InterruptedException {
        String out = launch(SkyProbe.class, "/architect arena enter\ntick 2\n");
        assertTrue(out.contains("sky effects: AshenSkyEffects, storm drawn: true"), out);
    }
}
