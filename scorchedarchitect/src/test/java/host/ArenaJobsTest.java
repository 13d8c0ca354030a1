package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.entity.ReturnRiftEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Played through the launcher: the way in, the summons, the arena's law and the way home. */
class ArenaJobsTest extends OneGameEach {
    /** Puts on the four attuned pieces the Architect's law asks for (the kit fills hotbar slots 0 to 3). */
    private void attuned() {
        play("/architect test attunement kit\nselect 0\nuse\nrelease\nselect 1\nuse\nrelease\nselect 2\nuse\nrelease\nselect 3\nuse\nrelease\nselect 0");
    }

    private <T extends Entity> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (ServerLevel level : game.server().getAllLevels())
            for (Entity e : level.getAllEntities()) if (type.isInstance(e)) found.add(type.cast(e));
        return found;
    }

    private boolean carries(String id) {
        var inventory = game.player().getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++)
            if (BuiltInRegistries.ITEM.getKey(inventory.getItem(i).getItem()).equals(Identifier.parse(id))) return true;
        return false;
    }

    private String worn(EquipmentSlot slot) {
        return BuiltInRegistries.ITEM.getKey(game.player().getItemBySlot(slot).getItem()).toString();
    }

    /** The Journal's way in and out: enter saves the return point, leave brings the player back to it. */
    @Test
    void arenaEnterAndLeaveUseTheSavedReturnPoint() {
        String out = play("/architect arena enter\ntick 5");
        assertTrue(out.contains("Sovereign Summit — your return point has been saved."), out);
        assertEquals(WorldContent.ARENA, game.player().level().dimension());
        play("/architect arena leave\ntick 5");
        assertEquals(Level.OVERWORLD, game.player().level().dimension());
        assertEquals(new BlockPos(0, 64, 0), game.player().blockPosition());
    }

    /** Holding the Sovereign Seal in the arena wakes the dormant Architect on its throne. */
    @Test
    void sovereignSealAwakensTheArchitect() {
        attuned();
        play("/architect arena enter\ntick 5\n/give @s scorchedarchitect:sovereign_seal");
        ScorchedArchitectEntity boss = all(ScorchedArchitectEntity.class).get(0);
        assertEquals(Phase.DORMANT, boss.encounter().phase());
        String out = play("use\ntick 130");
        assertEquals(Phase.INTRO, boss.encounter().phase(), out);
    }

    /** Flint and steel in the off hand ignites the handheld system; the scorched one carries the party in. */
    @Test
    void solarSystemRitualsLeadIntoTheArena() {
        attuned();
        play("/give @s scorchedarchitect:handheld_solar_system");
        game.player().setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.FLINT_AND_STEEL));
        play("use\ntick 125");
        assertTrue(carries("scorchedarchitect:scorched_solar_system"));
        String out = play("use\ntick 145");
        assertEquals(WorldContent.ARENA, game.player().level().dimension(), out);
        assertEquals(1, all(ReturnRiftEntity.class).size(), "no departure rift at home");
        out = play("tick 400");
        for (String kit : new String[]{"cinderwake", "horizon_piercer", "sovereign_seal"})
            assertTrue(carries("scorchedarchitect:" + kit), kit + " missing: " + out);
        // The departure rift left at home walks the player back in.
        play("release\n/architect arena leave\ntick 5\n/tp @s 3 64 3\ntick 5\n/tp @s 0.5 64 0.5\ntick 100");
        assertEquals(WorldContent.ARENA, game.player().level().dimension());
    }

    /** A bound fighter who slips out is pulled back by the recall portal; abandoning stops it until a rejoin. */
    @Test
    void boundFighterIsRecalledUnlessTheyAbandon() {
        attuned();
        play("/architect arena enter\ntick 5\n/architect arena spawn\ntick 5\n/architect arena leave");
        assertEquals(Level.OVERWORLD, game.player().level().dimension());
        String out = play("tick 200");
        assertTrue(out.contains("THE HORIZON CLOSES."), out);
        assertEquals(WorldContent.ARENA, game.player().level().dimension(), out);
        out = play("/architect abandon\ntick 200");
        assertTrue(out.contains("Encounter abandoned."), out);
        assertEquals(Level.OVERWORLD, game.player().level().dimension(), out);
        out = play("/architect arena enter\ntick 5\n/architect rejoin");
        assertTrue(out.contains("Encounter eligibility restored."), out);
    }

    /** Without Sovereign Attunement the scorched system burns its holder and takes nobody anywhere. */
    @Test
    void unattunedHolderBurnsAndStaysHome() {
        String out = play("/give @s scorchedarchitect:scorched_solar_system\nuse\ntick 145");
        assertTrue(out.contains("It singes your skin"), out);
        assertTrue(game.player().getHealth() < game.player().getMaxHealth(), out);
        assertEquals(Level.OVERWORLD, game.player().level().dimension());
    }

    /** Placements are journaled while the Architect sleeps and refused once it fights. */
    @Test
    void arenaPlacementsAreJournaledThenRefusedDuringTheFight() {
        attuned();
        play("/architect arena enter\ntick 5\n/give @s scorchedarchitect:cinder_bricks 2\nselect 0");
        BlockPos floor = game.player().blockPosition().below().north(-2);
        String out = play("use " + floor.getX() + " " + floor.getY() + " " + floor.getZ() + "\n/architect buildstatus");
        assertTrue(out.contains("Recorded arena placements: 1"), out);
        play("/architect arena spawn\n/architect phase construction");
        BlockPos next = floor.east();
        play("use " + next.getX() + " " + next.getY() + " " + next.getZ());
        assertTrue(game.player().level().getBlockState(next.above()).isAir());
    }

    /** The Architect's law: fractured armor waits in escrow until its circle is held; /kill is refused; a wipe resets. */
    @Test
    void armorFractureIsCleansedInItsCircleAndKillIsRefused() {
        attuned();
        String out = play("/architect spawn\n/architect phase construction\n/architect test fighters 2\n/architect attack dual_smash\ntick 100");
        assertTrue(game.player().hasEffect(ModContent.ARMOR_FRACTURE), out);
        assertEquals("scorchedarchitect:fractured_chestplate", worn(EquipmentSlot.CHEST));
        // The smash holds its victim, then throws them; the circle counts a free player who has landed.
        for (int i = 0; i < 40 && com.dorrolia.scorchedarchitect.combat.CinematicService.isHeld(game.player()); i++) play("tick 5");
        play("tick 40");
        var circle = com.dorrolia.scorchedarchitect.combat.ParallelAssault.vector(
                game.player().getPersistentData().getCompoundOrEmpty("ArchitectCleansing"), "At");
        out = play("/tp @s " + circle.x + " " + circle.y + " " + circle.z + "\ntick 26");
        assertTrue(out.contains("ARMOR RESTORED"), out);
        assertFalse(game.player().hasEffect(ModContent.ARMOR_FRACTURE));
        assertEquals("minecraft:diamond_chestplate", worn(EquipmentSlot.CHEST));
        out = play("/kill @e[type=scorchedarchitect:scorched_architect]\ntick 2");
        assertTrue(out.contains("deletion rejected"), out);
        ScorchedArchitectEntity boss = all(ScorchedArchitectEntity.class).get(0);
        assertFalse(boss.isRemoved());
        // With its only challenger dead, the fight is wiped and the Architect sleeps again.
        out = play("/kill @s\ntick 100");
        assertEquals(Phase.DORMANT, boss.encounter().phase(), out);
    }
}
