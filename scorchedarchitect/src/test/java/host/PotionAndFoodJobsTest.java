package host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Potions and food as the game has them, and the arena's rules on them: potion suppression and the healing limit. */
class PotionAndFoodJobsTest extends OneGameEach {
    private static final String REGENERATION = "/give @s minecraft:potion[potion_contents={potion:\"minecraft:regeneration\"}]";
    /** A fight under way: the Architect woken, its cinematic left, its first phase begun. */
    private static final String FIGHT = "/architect arena enter\ntick 5\n/architect arena spawn\ntick 5\nkey skip_cinematic\ntick 2\n/architect phase construction\ntick 1";

    /** A regeneration potion is drunk in 32 ticks and leaves the bottle; a fight takes the effect away and refuses a new one. */
    @Test
    void regenerationPotionIsDrunkOutsideAndRefusedInAFight() {
        String out = play(REGENERATION + "\nuse\ntick 32");
        assertTrue(out.contains("[hud] effects: effect.minecraft.regeneration 0:44"), out);
        assertTrue(game.player().getMainHandItem().is(Items.GLASS_BOTTLE), out);
        out = play(FIGHT + "\n" + REGENERATION + "\nselect 1\nuse\ntick 32");
        assertTrue(out.contains("[hud] effects: none"), out);
        assertFalse(out.substring(out.indexOf("[hud] effects: none")).contains("effect.minecraft.regeneration"), out);
        assertTrue(game.player().getMainHandItem().is(Items.GLASS_BOTTLE), out);
    }

    /**
     * Health gained over 80 ticks (each tick's rise added up) after losing 9 health and eating a golden apple (not a
     * fall: a random attack of the fight may catch the player in the air).
     */
    private float healedAfterHurtAndGoldenApple() {
        game.player().setHealth(11);
        play("/give @s minecraft:golden_apple\nuse");
        float healed = 0;
        for (int i = 0; i < 80; i++) {
            float before = game.player().getHealth();
            play("tick 1");
            healed += Math.max(0, game.player().getHealth() - before);
        }
        return healed;
    }

    /** Eating heals (the apple's regeneration, then a full food bar's); in a fight healing stays within 1.5% of max health a second. */
    @Test
    void eatingHealsOutsideAndTheFightLimitsIt() {
        float outside = healedAfterHurtAndGoldenApple();
        assertTrue(outside >= 8, "healed " + outside);
        play(FIGHT);
        float inFight = healedAfterHurtAndGoldenApple();
        assertTrue(inFight > 0 && inFight <= 0.3F * (80 / 20 + 1) + 0.01F, "healed " + inFight);
    }

    /** The client holds the player's effects as the server sends them: the armor fracture's HUD warning draws. */
    @Test
    void armorFractureWarningDrawsOnTheHud() {
        play("/architect test attunement kit\nselect 0\nuse\nrelease\nselect 1\nuse\nrelease\nselect 2\nuse\nrelease\nselect 3\nuse\nrelease\nselect 0");
        String out = play("/architect spawn\n/architect phase construction\n/architect test fighters 2\n/architect attack dual_smash\ntick 100\nkey skip_cinematic\ntick 2");
        assertTrue(out.contains("ARMOR FRACTURED — stand in a turquoise circle to restore it"), out);
    }
}
