package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.ReceivingChamber;
import com.dorrolia.scorchedarchitect.core.VoyageLayout;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectPart;
import com.dorrolia.scorchedarchitect.entity.TravelerEchoEntity;
import com.dorrolia.scorchedarchitect.world.CivilizationBlocks;
import com.dorrolia.scorchedarchitect.world.StarwireCover;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The mod's own jobs: advancement, building-set tag, skip key, ruin interiors and starwire covers. */
class OwnGapsJobsTest extends OneGameEach {
    /** A won fight awards scorchedarchitect:curse_broken, announced in chat as the game does. */
    @Test
    void wonFightAnnouncesCurseBroken() {
        play("/architect test attunement kit\nselect 0\nuse\nrelease\nselect 1\nuse\nrelease\nselect 2\nuse\nrelease\nselect 3\nuse\nrelease\nselect 0\n"
                + "/architect arena enter\ntick 5\n/architect test finalfight\n/architect arena spawn\n/architect test reset\n/architect test core\ntick 5");
        Vec3 core = null;
        for (ServerLevel level : game.server().getAllLevels())
            for (Entity e : level.getAllEntities())
                if (e instanceof ScorchedArchitectEntity boss)
                    for (ScorchedArchitectPart part : boss.getParts()) if (part.part() == Part.CORE) core = part.getBoundingBox().getCenter();
        assertNotNull(core);
        String out = play("/tp @s " + core.x + " " + (core.y - 2) + " " + (core.z - 4) + "\nattack\ntick 700");
        assertTrue(out.contains("[chat] Player has made the advancement [Curse Broken]"), out);
    }

    /** /architect test civilizationkit gives the civilization_blocks tag's blocks (the overflow lies beside the player). */
    @Test
    void civilizationKitGivesTheBuildingSet() {
        String out = play("/architect test civilizationkit");
        assertTrue(out.contains("Civilization building set provided"), out);
        boolean held = false;
        for (int i = 0; i < game.player().getInventory().getContainerSize(); i++)
            held |= game.player().getInventory().getItem(i).is(CivilizationBlocks.STARLIGHT.get().asItem());
        assertTrue(held, out);
    }

    /** F8 (GLFW 297), as the config, the commands and the hint say, takes the camera back from a scene. */
    @Test
    void f8SkipsAScene() {
        play("/architect spawn\ntick 3\n/architect test phasecamera 2\ntick 3");
        assertNotSame(game.minecraft().player, game.minecraft().getCameraEntity());
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(297));
        play("tick 2");
        assertSame(game.minecraft().player, game.minecraft().getCameraEntity());
    }

    /** The Gate's night-roll chart drawers (role 37) stand in its Arrival registry: the Journal's sneak-use reads Mara's page. */
    @Test
    void gateChartDrawersReadTheNightRoll() {
        VoyageLayout.Ruin gate = VoyageLayout.chapter(0);
        BlockPos drawers = new BlockPos(gate.x() - 118, gate.floor(), gate.z() + 71);
        String out = play("/architect test postboss\n/architect arena enter\ntick 20\n/tp @s " + (drawers.getX() + 0.5) + " "
                + drawers.getY() + " " + (drawers.getZ() + 4.5) + "\ntick 20\nselect 0\nsneak\nuse " + drawers.getX() + " " + drawers.getY() + " " + drawers.getZ());
        assertTrue(out.contains("The erased column\n  Mara · Gate arrivals drawer"), out);
    }

    /**
     * Bay 3 of the observatory's receiving chamber holds a player up, and the musician takes the memorial chair at
     * the chapter-4 anchor (-114, 67, 111).
     */
    @Test
    void receivingChamberBayHoldsAPlayerAndTheMusicianSits() {
        VoyageLayout.Ruin observatory = VoyageLayout.chapter(4);
        ReceivingChamber.Bay bay = ReceivingChamber.bay(ReceivingChamber.bayFor(0));
        String out = play("/architect test postboss\n/architect arena enter\ntick 20\n/tp @s " + (observatory.x() + bay.x() + 0.5) + " "
                + (observatory.floor() + bay.y()) + " " + (observatory.z() + bay.z() + 0.5) + "\ntick 220");
        assertTrue(game.player().isAlive() && game.player().getY() == observatory.floor() + bay.y(), out);
        Vec3 seat = new Vec3(observatory.x() - 114 + 0.5, observatory.floor() + 67.25, observatory.z() + 111 + 0.5);
        assertEquals(1, game.player().level().getEntitiesOfClass(TravelerEchoEntity.class, new AABB(seat, seat).inflate(0.1)).size(), out);
    }

    /**
     * A sneak-placed jade inlay goes into a chart cabinet's space as a cover (the server's store and, through
     * StarwireLayerPacket, the client's); the cabinet stays and opens; breaking the wire leaves the cabinet.
     * The cover hooks are mixins, so this runs in its own JVM through MixinHost, as host.Launcher.main does.
     */
    @Test
    void sneakPlacedWireSitsInAChartCabinet() throws IOException, InterruptedException {
        String out = Session.launch(Files.createTempDirectory("covers"), Covers.class, "");
        assertTrue(out.contains("[screen] Chart Cabinet"), out);
        assertTrue(out.contains("placed: scorchedarchitect:chart_cabinet, cover Block{scorchedarchitect:starwire_jade_inlay}, client cover true"), out);
        assertTrue(out.contains("broken: scorchedarchitect:chart_cabinet, cover false"), out);
    }

    /** The game of the test above, run with the mod's mixins. */
    public static final class Covers {
        public static void main(String[] args) throws Exception {
            if (!MixinHost.applied(Covers.class)) {
                MixinHost.main(Covers.class.getName(), args);
                return;
            }
            Game game = Session.newGame();
            BlockPos cabinet = new BlockPos(2, 64, 0);
            System.out.println(Session.play(game, "/give @s scorchedarchitect:chart_cabinet\nuse 2 63 0\n"
                    + "/give @s scorchedarchitect:starwire_jade_inlay\nselect 0\nsneak\nuse 2 64 0\nsneak\ntick 2\nuse 2 64 0\nclose"));
            ServerLevel level = game.player().level();
            StarwireCover.Entry cover = StarwireCover.at(level, cabinet);
            System.out.println("placed: " + BuiltInRegistries.BLOCK.getKey(level.getBlockState(cabinet).getBlock())
                    + ", cover " + (cover == null ? null : cover.state.getBlock())
                    + ", client cover " + (StarwireCover.at(game.minecraft().level, cabinet) != null));
            // The wall inlay lies on the cabinet's east side: the player looks at it from there and breaks,
            // as the server's game mode runs a break.
            Session.play(game, "/tp @s 6.5 64 0.5 90 16");
            game.player().gameMode.destroyBlock(cabinet);
            System.out.println("broken: " + BuiltInRegistries.BLOCK.getKey(level.getBlockState(cabinet).getBlock())
                    + ", cover " + (StarwireCover.at(level, cabinet) != null));
            game.stop();
            System.exit(0);
        }
    }
}
