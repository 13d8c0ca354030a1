package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.world.StarwirePiece;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.block.piston.PistonBaseBlock;

import org.junit.jupiter.api.Test;

/** Played through the launcher: the arena's guard against buckets, TNT and pistons; crafting. */
class ArenaProtectionJobsTest extends OneGameEach {
    private String block(BlockPos pos) {
        return BuiltInRegistries.BLOCK.getKey(game.player().level().getBlockState(pos).getBlock()).toString();
    }

    private String held() {
        return BuiltInRegistries.ITEM.getKey(game.player().getItemInHand(InteractionHand.MAIN_HAND).getItem()).toString();
    }

    private static String use(BlockPos pos) {
        return "use " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + "\n";
    }

    /** In the summit with the Architect fighting. */
    private void fight() {
        play("/architect arena spawn\n/architect phase construction\ntick 2");
    }

    private void enterSummit() {
        play("/architect arena enter\ntick 5");
        assertEquals(WorldContent.ARENA, game.player().level().dimension());
    }

    /** A lava bucket poured on the summit floor during the fight is refused; at home it pours and scoops back. */
    @Test
    void lavaBucketIsRefusedInTheFightAndWorksAtHome() {
        enterSummit();
        fight();
        String out = play("/give @s lava_bucket\nselect 0\n/tp @s ~ ~ ~ 0 90\nuse");
        BlockPos feet = game.player().blockPosition();
        assertEquals("minecraft:air", block(feet), out);
        assertEquals("minecraft:lava_bucket", held());
        play("/architect arena leave\n/tp @s ~ ~ ~ 0 90\nuse");
        feet = game.player().blockPosition();
        assertEquals("minecraft:lava", block(feet));
        assertEquals("minecraft:bucket", held());
        out = play("use");
        assertEquals("minecraft:air", block(feet), out);
        assertEquals("minecraft:lava_bucket", held());
    }

    /** TNT summoned beside the throne during the fight leaves the summit standing; at home it blows a crater. */
    @Test
    void summonedTntSparesTheArenaAndBlastsAtHome() {
        enterSummit();
        fight();
        ScorchedArchitectEntity boss = game.player().level().getEntitiesOfClass(ScorchedArchitectEntity.class,
                game.player().getBoundingBox().inflate(128)).get(0);
        BlockPos beside = boss.blockPosition().east(2);
        String below = block(beside.below());
        String out = play("/tp @s " + beside.getX() + " " + beside.getY() + " " + (beside.getZ() + 6) + "\n/summon tnt "
                + beside.getX() + " " + beside.getY() + " " + beside.getZ() + "\ntick 81");
        assertTrue(out.contains("minecraft:entity.generic.explode"), out);
        assertEquals(below, block(beside.below()), out);
        play("/architect arena leave\n/summon tnt 5 64 5\ntick 81");
        assertEquals("minecraft:air", block(new BlockPos(5, 63, 5)));
    }

    /**
     * A piston and a lever east of it, each put in place by a player standing level with them, 2.5
     * blocks west of the piston: the piston faces them (west). The hand is left empty.
     */
    private static String rig(BlockPos piston) {
        return "/give @s piston\n/give @s lever\nselect 0\n" + use(piston) + "select 1\n" + use(piston.east()) + "select 5\n";
    }

    /** A lever flicked beside a piston: facing the guarded summit in the fight it stays in; at home it pushes. */
    @Test
    void pistonFacingTheArenaStaysStillAndPushesAtHome() {
        enterSummit();
        fight();
        // The summit's centre is (0, 177, 0); the guard reaches 46 + 18 blocks out, so x 65 is just outside it.
        BlockPos piston = new BlockPos(65, 177, 0);
        String out = play("/tp @s 62.5 177 0.5\n" + rig(piston));
        assertEquals(Direction.WEST, game.player().level().getBlockState(piston).getValue(PistonBaseBlock.FACING), out);
        out = play(use(piston.east()));
        assertTrue(out.contains("minecraft:block.lever.click"), out);
        assertFalse(game.player().level().getBlockState(piston).getValue(PistonBaseBlock.EXTENDED), out);
        play("/architect arena leave\n/give @s crafting_table\nselect 0\n" + use(new BlockPos(2, 64, 0)) + rig(new BlockPos(3, 64, 0)));
        out = play(use(new BlockPos(4, 64, 0)));
        assertEquals("minecraft:piston_head", block(new BlockPos(2, 64, 0)), out);
        assertEquals("minecraft:crafting_table", block(new BlockPos(1, 64, 0)), out);
    }

    /** A stone button beside a piston pushes it out for its 20 ticks, then lets it draw back. */
    @Test
    void buttonPowersAPistonForASecond() {
        String out = play(rig(new BlockPos(3, 64, 0)).replace("lever", "stone_button") + use(new BlockPos(4, 64, 0)));
        assertEquals("minecraft:piston_head", block(new BlockPos(2, 64, 0)), out);
        out = play("tick 20");
        assertTrue(out.contains("minecraft:block.piston.contract"), out);
        assertEquals("minecraft:air", block(new BlockPos(2, 64, 0)), out);
    }

    /** A redstone torch set beside a starwire cube powers its network (a plain piece is powered while it is not lit). */
    @Test
    void redstoneTorchPowersAStarwireCube() {
        BlockPos cube = new BlockPos(1, 64, 0);
        play("/give @s scorchedarchitect:starwire_ember\nselect 0\n" + use(cube.below()) + "tick 2");
        assertTrue(game.player().level().getBlockState(cube).getValue(StarwirePiece.LIT));
        String out = play("/give @s redstone_torch\n" + use(cube.east()) + "tick 3");
        assertFalse(game.player().level().getBlockState(cube).getValue(StarwirePiece.LIT), out);
    }

    /** Five Dimmed Stars in a crafting table's grid give the Forgotten Galaxy; taking it uses them up. */
    @Test
    void fiveDimmedStarsCraftTheForgottenGalaxy() {
        StringBuilder give = new StringBuilder("/give @s crafting_table\nselect 0\n" + use(new BlockPos(2, 63, 0)) + "select 8\n");
        for (int i = 1; i <= 5; i++) give.append("/give @s scorchedarchitect:dimmed_star_").append(i).append('\n');
        String out = play(give + use(new BlockPos(2, 64, 0)));
        assertTrue(out.contains("[screen] container.crafting"), out);
        var menu = game.player().containerMenu;
        // The stars sit in hotbar slots 0 to 4 (menu slots 37 to 41); each goes into a grid slot.
        for (int i = 0; i < 5; i++) {
            menu.clicked(37 + i, 0, ContainerInput.PICKUP, game.player());
            menu.clicked(1 + i, 0, ContainerInput.PICKUP, game.player());
        }
        assertEquals("scorchedarchitect:forgotten_galaxy", BuiltInRegistries.ITEM.getKey(menu.getSlot(0).getItem().getItem()).toString());
        menu.clicked(0, 0, ContainerInput.PICKUP, game.player());
        assertEquals("scorchedarchitect:forgotten_galaxy", BuiltInRegistries.ITEM.getKey(menu.getCarried().getItem()).toString());
        for (int i = 1; i <= 9; i++) assertTrue(menu.getSlot(i).getItem().isEmpty(), "grid slot " + i);
        assertTrue(menu.getSlot(0).getItem().isEmpty());
    }
}
