package host;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectPart;
import com.dorrolia.scorchedarchitect.world.CivilizationBlocks;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import com.dorrolia.scorchedarchitect.core.Part;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The mod's own gaps (issue 16): advancement, building-set tag, skip key, ruin interiors and starwire covers. */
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
}
