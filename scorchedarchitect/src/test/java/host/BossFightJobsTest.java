package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.entity.ArchitectRemnantEntity;
import com.dorrolia.scorchedarchitect.entity.CinderSentinelEntity;
import com.dorrolia.scorchedarchitect.entity.ReturnRiftEntity;
import com.dorrolia.scorchedarchitect.entity.RitualRewardEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectPart;
import com.dorrolia.scorchedarchitect.entity.TestFighterEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Played through the launcher: the fight, its trials, the allies and the victory. */
class BossFightJobsTest extends OneGameEach {
    @Override
    @BeforeEach
    void start() {
        super.start();
        // The challenger wears the four attuned pieces the Architect's law asks for.
        play("/architect test attunement kit\nselect 0\nuse\nrelease\nselect 1\nuse\nrelease\nselect 2\nuse\nrelease\nselect 3\nuse\nrelease\nselect 0");
    }

    private <T extends Entity> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (ServerLevel level : game.server().getAllLevels())
            for (Entity e : level.getAllEntities()) if (type.isInstance(e)) found.add(type.cast(e));
        return found;
    }

    private ScorchedArchitectEntity boss() {
        List<ScorchedArchitectEntity> bosses = all(ScorchedArchitectEntity.class);
        assertEquals(1, bosses.size());
        return bosses.get(0);
    }

    /** Melee on a hand wears its limb down; a broken arm moves the fight on. */
    @Test
    void handsTakeMeleeHitsAndABrokenArmAdvancesThePhase() {
        play("/architect spawn\n/architect phase construction\n/give @s scorchedarchitect:cinderwake");
        ScorchedArchitectEntity boss = boss();
        Vec3 hand = null;
        for (ScorchedArchitectPart part : boss.getParts()) if (part.part() == Part.LEFT_LOWER) hand = part.getBoundingBox().getCenter();
        assertNotNull(hand);
        String out = play("/tp @s " + hand.x + " " + (hand.y - 1.62) + " " + (hand.z - 2) + "\nattack");
        assertTrue(boss.encounter().limbHealth(Part.LEFT_LOWER.limbIndex) < boss.encounter().rules().limbHealth(), out);
        out = play("/architect phase fracture\n/architect status");
        assertTrue(out.contains("Architect | FRACTURE | HP 1200.0 / 1200.0 | arms 1/4 broken"), out);
    }

    /** Dual Smash needs two targets: refused for a lone player, it grabs the player and a construct. */
    @Test
    void dualSmashGrabsTwoTargets() {
        String out = play("/architect spawn\n/architect phase construction\n/architect attack dual_smash");
        assertTrue(out.contains("Attack unavailable"), out);
        out = play("/architect test fighters 2\n/architect attack dual_smash\ntick 100\n/architect grabstatus");
        assertEquals(2, all(TestFighterEntity.class).size(), out);
        String status = out.substring(out.lastIndexOf("Grab "));
        assertTrue(status.startsWith("Grab DUAL_SMASH"), status);
        assertEquals(2, status.split("held=true", -1).length - 1, status);
    }

    /** The hands rehearsal stands its four villagers in front of the Architect, none inside its body. */
    @Test
    void handsRehearsalStandsFourVillagers() {
        String out = play("/architect spawn\n/architect test hands");
        List<Villager> villagers = all(Villager.class);
        assertEquals(4, villagers.size(), out);
        for (Villager v : villagers)
            assertTrue(Math.hypot(v.getX() - boss().getX(), v.getZ() - boss().getZ()) >= 12, v.getCustomName().getString());
    }

    /** A hand crush seats the player on its grab anchor: sneaking doesn't leave it while held, the release does. */
    @Test
    void aGrabbedPlayerStaysSeatedWhileSneakingUntilReleased() {
        play("/architect spawn\n/architect phase construction\n/architect attack hand_crush\ntick 35\nsneak\ntick 5");
        assertTrue(game.player().getVehicle() instanceof com.dorrolia.scorchedarchitect.entity.GrabAnchorEntity, "not seated");
        play("tick 80");
        assertFalse(game.player().isPassenger(), "still seated after the release");
    }

    /** A lone challenger gets three allies; they and the boss's sentinels join the fight. */
    @Test
    void soloChallengerGetsAlliesThatWearTheArmsDown() {
        String out = play("/architect arena enter\ntick 5\n/architect arena spawn\n/architect phase construction\ntick 40");
        assertTrue(out.contains("Three oathbound allies answer your challenge."), out);
        assertEquals(3, all(TestFighterEntity.class).size());
        ScorchedArchitectEntity boss = boss();
        play("tick 100"); // sentinels come at 80; an idle challenger felled by a sword combo (from ~115) resets the arms
        double least = boss.encounter().rules().limbHealth();
        for (int i = 0; i < 4; i++) least = Math.min(least, boss.encounter().limbHealth(i));
        assertTrue(least < boss.encounter().rules().limbHealth(), "no ally hit landed");
        assertFalse(all(CinderSentinelEntity.class).isEmpty(), "no sentinels");
    }

    /** The eggs: a sparring construct, and an Architect that wakes where it is hatched. */
    @Test
    void spawnEggsHatchAConstructAndAnArchitect() {
        play("/give @s scorchedarchitect:sparring_construct_spawn_egg\nuse 0 63 1\n"
                + "/give @s scorchedarchitect:scorched_architect_spawn_egg\nuse 0 63 1\ntick 2");
        assertEquals(1, all(TestFighterEntity.class).size());
        assertEquals(com.dorrolia.scorchedarchitect.core.Phase.INTRO, boss().encounter().phase());
        assertTrue(game.player().getMainHandItem().isEmpty(), "eggs not used up");
    }

    /** Cinder Tithe grants flight for the trial; touching the five route points pays it and the fight moves on. */
    @Test
    void cinderTitheIsPaidAtItsFivePoints() {
        play("/architect arena enter\ntick 5\n/architect arena spawn\n/architect phase desperation\n/architect attack cinder_tithe\ntick 30");
        ScorchedArchitectEntity boss = boss();
        assertTrue(game.player().getAbilities().mayfly, "no trial flight");
        var points = boss.combat().tithe().snapshot().getCompoundOrEmpty(0).getListOrEmpty("Points");
        assertEquals(5, points.size());
        StringBuilder route = new StringBuilder();
        for (int i = 0; i < points.size(); i++) {
            Vec3 at = com.dorrolia.scorchedarchitect.combat.ParallelAssault.vector(points.getCompoundOrEmpty(i), "At");
            route.append("/tp @s ").append(at.x).append(' ').append(at.y - 0.9).append(' ').append(at.z).append("\ntick 1\n");
        }
        String out = play(route.toString());
        assertEquals(5, out.split("minecraft:entity.item.pickup", -1).length - 1, out);
        assertTrue(boss.combat().tithe().snapshot().isEmpty(), out);
    }

    /** Thermal inversion: standing on a safe mark passes the check; anywhere else earns an inversion mark. */
    @Test
    void inversionCheckMarksOnlyThoseOffTheSafeSpots() {
        play("/architect arena enter\ntick 5\n/architect arena spawn\n/architect phase inversion\n/architect attack inversion_protocol\ntick 2");
        Vec3 safe = boss().combat().marks().get(0);
        String out = play("/tp @s " + safe.x + " " + safe.y + " " + safe.z + "\ntick 140\n/architect inversionstatus");
        assertTrue(out.contains("Inversion marks: 0 / 3."), out);
        out = play("/architect attack inversion_protocol\ntick 2\n/tp @s " + safe.x + " " + safe.y + " " + (safe.z - 12) + "\ntick 140");
        assertTrue(out.contains("INVERSION MARK 1 / 3"), out);
    }

    /** Eclipse Lock marks one hand; an arrow from the Horizon Piercer into it shatters the seal. */
    @Test
    void eclipseLockSealIsShatteredByAnArrow() {
        play("/architect arena enter\ntick 5\n/architect arena spawn\n/architect phase inversion\n"
                + "/give @s scorchedarchitect:horizon_piercer\nselect 0\n/architect attack eclipse_lock\ntick 2");
        ScorchedArchitectEntity boss = boss();
        Vec3 mark = null;
        for (ScorchedArchitectPart part : boss.getParts()) if (part.part() == boss.combat().rangedPart()) mark = part.getBoundingBox().getCenter();
        assertNotNull(mark);
        Vec3 from = game.player().position();
        Vec3 to = mark.subtract(game.player().getEyePosition());
        double yaw = Math.toDegrees(Math.atan2(to.z, to.x)) - 90, pitch = -Math.toDegrees(Math.atan2(to.y, to.horizontalDistance()));
        String out = play("/tp @s " + from.x + " " + from.y + " " + from.z + " " + yaw + " " + pitch + "\nuse\ntick 42\nrelease\ntick 30");
        assertTrue(out.contains("SEAL SHATTERED — your arrow has answered."), out);
    }

    /** Hitting the open core wins: a remnant to loot, the ledger, the Hand reward, the 16th win's crown and the way home. */
    @Test
    void coreHitWinsTheFightAndRewardsIt() {
        play("/architect arena enter\ntick 5\n/architect test finalfight\n/architect arena spawn\n/architect test reset\n/architect test core\ntick 5");
        Vec3 core = null;
        for (ScorchedArchitectPart part : boss().getParts()) if (part.part() == Part.CORE) core = part.getBoundingBox().getCenter();
        assertNotNull(core);
        String out = play("/tp @s " + core.x + " " + (core.y - 2) + " " + (core.z - 4) + "\nattack\ntick 700\n/architect victorystatus");
        assertTrue(all(ScorchedArchitectEntity.class).isEmpty(), out);
        assertEquals(1, all(ArchitectRemnantEntity.class).size(), out);
        assertTrue(out.contains("Architect's Hand augment earned: Surveyor's Eye (1/16)"), out);
        assertTrue(out.contains("Summit victories: 16"), out);
        // The 16th win swaps the vinyl package for both final discs.
        var spoils = all(ArchitectRemnantEntity.class).get(0).inventory();
        String discs = "";
        for (int i = 0; i < spoils.getContainerSize(); i++) discs += spoils.getItem(i) + ";";
        assertTrue(discs.contains("music_disc_desperation_leave_it_here") && discs.contains("music_disc_desperation_then_i_havent_lost"), discs);
        Vec3 remnant = all(ArchitectRemnantEntity.class).get(0).position();
        out = play("/tp @s " + remnant.x + " " + remnant.y + " " + (remnant.z - 5) + " 0 20\nuse\nrelease");
        assertTrue(out.contains("[screen] Architect's Remnant"), out);
        // Taking the spoils (sneaking, a click on each moves it across) lets the remains wither away.
        out = play("sneak\nclick 355 155\nclick 373 155\nsneak\nclose");
        assertTrue(spoils.isEmpty(), out);
        out = play("tick 1200");
        assertTrue(out.contains("Sixteen flames become a crown."), out);
        assertTrue(all(ArchitectRemnantEntity.class).isEmpty(), out);
        assertEquals(1, all(RitualRewardEntity.class).size(), out);
        Vec3 rift = all(ReturnRiftEntity.class).get(0).position();
        play("/tp @s " + rift.x + " " + rift.y + " " + rift.z + "\ntick 200");
        assertEquals(net.minecraft.world.level.Level.OVERWORLD, game.player().level().dimension());
    }
}
