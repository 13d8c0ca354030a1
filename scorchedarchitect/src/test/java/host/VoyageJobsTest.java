package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.QuietStars;
import com.dorrolia.scorchedarchitect.entity.TravelerEchoEntity;
import com.dorrolia.scorchedarchitect.world.CustomRuinLibrary;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** The liberated realm's stars, ruins, memorials and expeditions, and custom ruins. */
class VoyageJobsTest extends OneGameEach {
    /** The liberated Summit, entered with the Journal the post-boss switch hands out (hotbar slot 0). */
    private String liberatedRealm() {
        return play("/architect test postboss\n/architect arena enter\ntick 20");
    }

    /** Stands on Dimmed Star i of the realm's own five. */
    private String visitStar(int i) {
        CinematicMath.Point at = QuietStars.site(0, i);
        return play("/tp @s " + at.x() + " " + at.y() + " " + at.z() + "\ntick 20");
    }

    /** The number of the open screen's button with this label. */
    private static String button(String out, String label) {
        Matcher m = Pattern.compile("\\[(\\d+)\\] " + Pattern.quote(label) + "\n").matcher(out);
        assertTrue(m.find(), "no button " + label + " in " + out);
        return m.group(1);
    }

    private boolean carries(String id) {
        var inventory = game.player().getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++)
            if (BuiltInRegistries.ITEM.getKey(inventory.getItem(slot).getItem()).toString().equals(id)) return true;
        return false;
    }

    /** The Journal names the next light; standing on a Dimmed Star keeps it; the Journal's Travel returns there. */
    @Test
    void journalGuidesToADimmedStarAndTravelsBack() {
        liberatedRealm();
        String out = play("use");
        assertTrue(out.contains("[chat] The Furnace Citadel — "), out);
        out = visitStar(2) + play("tick 200");
        assertTrue(carries("scorchedarchitect:dimmed_star_3"), out);
        out = play("/tp @s 0 177 -36\ntick 5\nsneak\nuse");
        out = play("click " + button(out, "Journey"));
        out = play("click " + button(out, "Travel") + "\ntick 5");
        assertTrue(out.contains("Returned to The Furnace Citadel."), out);
        assertTrue(game.player().position().distanceTo(new net.minecraft.world.phys.Vec3(
                QuietStars.site(0, 2).x(), QuietStars.site(0, 2).y(), QuietStars.site(0, 2).z())) < 8, out);
    }

    /** With all five Dimmed Stars found, the Forgotten Galaxy rebuilds the great ruin it is used in. */
    @Test
    void forgottenGalaxyRestoresAGreatRuin() {
        liberatedRealm();
        play("/give @s scorchedarchitect:forgotten_galaxy");
        for (int i = 0; i < 5; i++) visitStar(i);
        // The last star's scene holds the camera (and the use key) for 240 ticks.
        String out = play("tick 240\n/architect test ruin furnace_citadel\nselect 1\nuse");
        assertTrue(out.contains("Preparing the ruin."), out);
        // The plan is prepared off the server thread, then the rebuild runs for its configured time.
        out = until("The ruin is whole again.", "tick 20");
        assertTrue(out.contains("The ruin is whole again."), play("/architect test restoration status"));
        assertTrue(play("/architect test restoration status").contains("No restoration active."));
    }

    /** Operator ruin tools: a visit lands beside the ruin, refresh rebuilds only a visited one, cancel stops it. */
    @Test
    void ruinTestCommandsVisitRefreshAndCancel() {
        liberatedRealm();
        String out = play("/architect test ruin furnace_citadel\n/architect test ruin refresh ashen_basilica");
        assertTrue(out.contains("furnace_citadel at ") && out.contains("Visit that ruin first."), out);
        // Asked at once, before the plan (prepared off the server thread) can be done.
        out = play("/architect test ruin refresh furnace_citadel\n/architect test restoration status");
        assertTrue(out.contains("Preparing the ruin.") && out.contains("Preparing restoration plan."), out);
        out = play("/architect test restoration cancel\n/architect test restoration status");
        assertTrue(out.contains("Restoration stopped.") && out.contains("No restoration active."), out);
    }

    /** Reading a shelf at the Buried Colossus unlocks its Journal page. */
    @Test
    void shelfAtTheBuriedColossusUnlocksAPage() {
        liberatedRealm();
        play("/architect test ruin buried_colossus\n/give @s scorchedarchitect:archive_shelf\nselect 1");
        net.minecraft.core.BlockPos ground = game.player().blockPosition().below().south(2);
        play("use " + ground.getX() + " " + ground.getY() + " " + ground.getZ());
        String out = play("use " + ground.getX() + " " + (ground.getY() + 1) + " " + ground.getZ());
        assertTrue(out.contains("[action bar] Journal page found: The hand that stayed"), out);
    }

    /** A memorial placed by the test command gives its survivor's journal to the Journal's testimony. */
    @Test
    void travelerMemorialHandsOverItsJournal() {
        liberatedRealm();
        String out = play("/architect test travelers spawn Notch lying\ntick 20");
        assertTrue(out.contains("Test memorial placed ahead."), out);
        ServerLevel realm = game.server().getLevel(WorldContent.ARENA);
        TravelerEchoEntity echo = null;
        for (Entity e : realm.getAllEntities()) if (e instanceof TravelerEchoEntity t) echo = t;
        // The launcher has no action for right-clicking an entity: the interaction the client's packet carries.
        echo.interact(game.player(), InteractionHand.MAIN_HAND, echo.position());
        out = play("tick 1");
        assertTrue(out.contains("Survivor's journal: Notch. Their testimony is now in the Journal."), out);
        out = play("sneak\nuse");
        assertTrue(play("click " + button(out, "Testimony")).contains("SURVIVOR TESTIMONY"));
    }

    /** An operator opens a second expedition; a player assigned to it travels to the edge of its land. */
    @Test
    void expeditionOpensAndTakesItsFollowerToItsLand() {
        liberatedRealm();
        String out = play("/architect expedition open");
        assertTrue(out.contains("Searching for untouched land for another expedition."), out);
        // The search runs off the server thread.
        out = until("Expedition 1 around", "tick 20\n/architect expedition list");
        assertTrue(out.contains("Expedition 1 around"), out);
        out = play("/architect expedition assign @s 1\n/architect expedition travel\ntick 5");
        assertTrue(out.contains("You stand at the edge of your expedition's land."), out);
        assertEquals(WorldContent.ARENA, game.player().level().dimension());
        assertTrue(game.player().position().horizontalDistance() > 3000, out);
    }

    /** The mod writes the custom-ruin README and example; switched on in its ruin.toml the example rises at its listed place near the player, /locate ruin finds it, and the Galaxy restores it. */
    @Test
    void customRuinRisesAtItsListedPlaceAndIsLocatedAndRestored() throws IOException {
        Path toml = CustomRuinLibrary.folder().resolve("example_old_watchtower").resolve("ruin.toml");
        String off = Files.readString(toml);
        assertTrue(off.contains("enabled = false") && off.contains("spawn = \"biomes\"") && off.contains("coordinates = []"));
        assertTrue(Files.isRegularFile(CustomRuinLibrary.folder().resolve("README.txt")));
        try {
            Files.writeString(toml, off.replace("enabled = false", "enabled = true")
                    .replace("spawn = \"biomes\"", "spawn = \"coordinates\"").replace("coordinates = []", "coordinates = [\"40 ~ 0\"]"));
            play("/architect ruins reload");
            // Its template is read off the server thread before the ruin is laid.
            String out = until("example_old_watchtower at 40 63 0: ruined", "tick 20\n/architect ruins list");
            assertTrue(out.contains("- example_old_watchtower: 1 listed positions"), out);
            assertTrue(out.contains("example_old_watchtower at 40 63 0: ruined"), out);
            out = play("/locate ruin example_old_watchtower\ntick 100");
            assertTrue(out.contains("commands.locate.structure.success"), out);
            assertFalse(out.contains("Could not find"), out);
            out = play("/tp @s 40 64 0\n/give @s scorchedarchitect:forgotten_galaxy\nuse") + until("is whole again.", "tick 20");
            assertTrue(out.contains("[chat] Old Watchtower is whole again."), out);
        } finally {
            // The config folder is shared by every game of this JVM: the example goes back to off.
            Files.writeString(toml, off);
            play("/architect ruins reload");
        }
    }
}
