// Stand-in for Minecraft's net.minecraft.world.food.FoodProperties, written for the host's food.
package net.minecraft.world.food;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

/** What eating an item gives: food points, saturation, and the effects it brings; eaten in 32 ticks. */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, List<MobEffectInstance> effects) {
    /** The game's form: saturation is nutrition times the modifier, twice. */
    public static FoodProperties of(int nutrition, float saturationModifier, boolean canAlwaysEat, MobEffectInstance... effects) {
        return new FoodProperties(nutrition, nutrition * saturationModifier * 2.0F, canAlwaysEat, List.of(effects));
    }

    public int eatDurationTicks() { return 32; }
}
