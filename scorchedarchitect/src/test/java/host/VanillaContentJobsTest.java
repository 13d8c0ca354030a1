package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectPart;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Jobs that rest on the game's own blocks, items and behaviour, driven through the launcher. */
class VanillaContentJobsTest extends OneGameEach {
    /** Three touching blocks placed from hotbar slot 1 in front of the player, who stands at 0 64 0. */
    private static final String THREE = "select 1\nuse 0 63 2\nuse 0 64 2\nuse 0 64 1\n";
    /** The Hand's wheel, opened with sneak + use on hotbar slot 0. */
    private static final String WHEEL = "select 0\nsneak\nuse\nsneak\n";

    private BlockState at(int x, int y, int z) {
        return game.player().level().getBlockState(new BlockPos(x, y, z));
    }

    private int dropped(Item item) {
        int count = 0;
        for (ItemEntity drop : game.player().level().getEntitiesOfClass(ItemEntity.class, new AABB(-8, 60, -8, 8, 70, 8)))
            if (drop.getItem().is(item)) count += drop.getItem().getCount();
        return count;
    }

    /** Seamfinder (wheel sector 13) mines a seam of touching ores at once; iron ore drops raw iron. */
    @Test
    void seamfinderMinesTheSeam() {
        String out = play("/architect test hand 16\n/give @s minecraft:iron_ore 3\n" + THREE + WHEEL + "click 346 203\ntick 30\nuse 0 65 1\n");
        assertTrue(out.contains("[action bar] Seamfinder: 3 blocks."), out);
        assertEquals(3, dropped(Items.RAW_IRON), out);
    }

    /** Timberwright (wheel sector 10) fells every touching log of the trunk. */
    @Test
    void timberwrightFellsTheTrunk() {
        String out = play("/architect test hand 16\n/give @s minecraft:oak_log 3\n" + THREE + WHEEL + "click 365 299\ntick 30\nuse 0 65 1\n");
        assertTrue(out.contains("[action bar] Timberwright: 3 blocks."), out);
        assertTrue(at(0, 64, 2).isAir() && at(0, 65, 1).isAir(), out);
    }

    /** Seeds planted and grown with bone meal: Seedkeeper (wheel sector 11) harvests the wheat and replants a seed. */
    @Test
    void seedkeeperHarvestsGrownWheatAndReplants() {
        String out = play("/architect test hand 16\n/give @s minecraft:wheat_seeds 2\n/give @s minecraft:bone_meal 4\n"
                + "select 1\nuse 0 63 2\nselect 2\n" + "use 0 64 2\n".repeat(4) + WHEEL + "click 346 271\ntick 30\nuse 0 64 2\n");
        assertTrue(out.contains("[action bar] Harvested 1 mature crops."), out);
        assertEquals(1, dropped(Items.WHEAT), out);
        assertTrue(at(0, 64, 2).is(Blocks.WHEAT) && !((CropBlock) Blocks.WHEAT).isMaxAge(at(0, 64, 2)), out);
    }

    /** A disc put in a jukebox plays its song: the song data the mod ships names the disc's sound. */
    @Test
    void jukeboxPlaysTheDisc() {
        String out = play("/give @s minecraft:jukebox\n/give @s scorchedarchitect:music_disc_aftermath\nselect 0\nuse 0 63 2\nselect 1\nuse 0 64 2\n");
        assertTrue(out.substring(out.lastIndexOf("> use")).contains("[sound] scorchedarchitect:record.aftermath"), out);
    }

    /** Eclipse Lock's seal takes a vanilla arrow: a drawn bow shoots one from the inventory into the marked hand. */
    @Test
    void eclipseLockSealTakesAVanillaArrow() {
        // Unarmoured, as the seal is the point here.
        play("/architect config set armor.requireSovereignAttunement false\n/architect arena enter\ntick 5\n/architect arena spawn\n/architect phase inversion\n"
                + "/give @s minecraft:bow\n/give @s minecraft:arrow 2\nselect 0\n/architect attack eclipse_lock\ntick 2");
        ScorchedArchitectEntity boss = game.player().level().getEntitiesOfClass(ScorchedArchitectEntity.class, new AABB(-300, 0, -300, 300, 400, 300)).getFirst();
        Vec3 mark = null;
        for (ScorchedArchitectPart part : boss.getParts()) if (part.part() == boss.combat().rangedPart()) mark = part.getBoundingBox().getCenter();
        Vec3 from = game.player().position();
        Vec3 to = mark.subtract(game.player().getEyePosition());
        double flight = to.length() / 3.0; // ticks at full draw; aim above the mark by the arrow's drop
        to = to.add(0, 0.025 * flight * flight, 0);
        double yaw = Math.toDegrees(Math.atan2(to.z, to.x)) - 90, pitch = -Math.toDegrees(Math.atan2(to.y, to.horizontalDistance()));
        String out = play("/tp @s " + from.x + " " + from.y + " " + from.z + " " + yaw + " " + pitch + "\nuse\ntick 25\nrelease\ntick 30");
        assertTrue(out.contains("[sound] minecraft:entity.arrow.shoot") && out.contains("SEAL SHATTERED — your arrow has answered."), out);
        int arrows = 0;
        for (int slot = 0; slot < 36; slot++) if (game.player().getInventory().getItem(slot).is(Items.ARROW)) arrows += game.player().getInventory().getItem(slot).getCount();
        assertEquals(1, arrows, out);
    }

    /** Cinderwake keeps the 2048 uses the mod gives it, not the netherite tier's 2031. */
    @Test
    void cinderwakeKeepsItsDurability() {
        play("/give @s scorchedarchitect:cinderwake\n");
        assertEquals(2048, game.player().getInventory().getItem(0).getMaxDamage());
    }

    /** Black sand placed with nothing under it falls to the ground as sand does. */
    @Test
    void blackSandFalls() {
        // Logs at 0 64 2, 0 64 1 and 0 65 1; from 2 64 1 the sand goes on the east side of the upper log, over air.
        String out = play("/give @s minecraft:oak_log 3\n" + THREE.replace("select 1", "select 0")
                + "/tp @s 2.5 64 1.5\n/give @s scorchedarchitect:black_sand\nuse 0 65 1\ntick 1\n");
        assertTrue(at(1, 65, 1).is(WorldContent.BLACK_SAND.get()), out);
        play("tick 20\n");
        assertTrue(at(1, 65, 1).isAir() && at(1, 64, 1).is(WorldContent.BLACK_SAND.get()), out);
    }

    /** Contained lava, as a boss scar leaves it under a player (EncounterScenery), sets them alight and burns them. */
    @Test
    void containedLavaBurnsWhoStandsInIt() {
        game.player().level().setBlock(game.player().blockPosition(), WorldContent.CONTAINED_LAVA.get().defaultBlockState(), 3);
        float health = game.player().getHealth();
        play("tick 20\n");
        assertTrue(game.player().isOnFire() && game.player().getHealth() < health, "health " + game.player().getHealth());
    }

    /** The Field Guide's Construction > Materials page lists the Sanctum's blocks, cut copper among them. */
    @Test
    void fieldGuideListsTheSanctumMaterials() {
        String out = play("/give @s scorchedarchitect:sovereign_field_guide\nuse\nclick 2\nclick 18\n");
        assertTrue(out.contains("174 x block.minecraft.cut_copper") && !out.contains("[error]"), out);
    }

    /** The shipped custom-ruin example is built whole, and once enabled its biomes and reward all exist. */
    @Test
    void customRuinExampleKeepsItsBlocksBiomesAndReward() throws Exception {
        String out = play("/architect ruins place example_old_watchtower\n") + until("example_old_watchtower at ", "tick 20\n/architect ruins list\n");
        assertTrue(out.contains("example_old_watchtower at ") && !out.contains("left out"), out);
        String dir = out.substring(out.indexOf("Custom ruins in ") + 16, out.indexOf(":\n", out.indexOf("Custom ruins in ")));
        Path toml = Path.of(dir, "example_old_watchtower", "ruin.toml");
        String off = Files.readString(toml);
        try {
            Files.writeString(toml, off.replace("enabled = false", "enabled = true"));
            out = play("/architect ruins reload\n");
            assertTrue(out.contains("- example_old_watchtower: minecraft:plains") && !out.contains("Problem"), out);
        } finally {
            // The config folder is shared by every game of this JVM: the example goes back to off.
            Files.writeString(toml, off);
        }
    }

    /** Auto-build takes the Sanctum's blocks from the inventory: blueprint materials are block items. */
    @Test
    void autoBuildPlacesInventoryBlocks() {
        // Looking down at the ground: Construction (button 2), Place guide (9); again, Auto-build (16).
        String out = play("/tp @s 0.5 64 0.5 0 90\n/give @s scorchedarchitect:sovereign_field_guide\n/give @s minecraft:deepslate_tiles 64\n"
                + "/give @s minecraft:cut_copper 64\nuse\nclick 2\nclick 9\ntick 2\nuse\nclick 2\nclick 16\ntick 60\n");
        assertTrue(java.util.regex.Pattern.compile("Building Sanctum: [1-9]\\d* placed").matcher(out).find(), out);
    }

    /**
     * A starwire panel used on a bottom slab's top goes into the slab's open upper half (StarwireMount.space, with
     * StarwireMountPlacementMixin), where the wrench then finds its end. Own JVM: the mixins apply through the launcher's main.
     */
    @Test
    void starwirePanelFindsRoomInASlab() throws Exception {
        String out = Session.launch(Files.createTempDirectory("slab"), Launcher.class, "/give @s minecraft:stone_brick_slab\nuse 0 63 2\n"
                + "/give @s scorchedarchitect:starwire_ember_panel\nuse 0 64 2\ntick 2\n/give @s scorchedarchitect:starwire_wrench\nuse 0 64 2\nquit\n");
        assertTrue(out.substring(out.lastIndexOf("> use 0 64 2")).contains("[chat] Closed the ember starwire end facing up."), out);
    }
}
