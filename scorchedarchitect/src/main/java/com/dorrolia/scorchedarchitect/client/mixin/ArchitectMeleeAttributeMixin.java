/*
 * Replaces the first attribute-value read in Player.attack with a checked value. When
 * EndgameGear.avaritiaMelee accepts the main-hand item and the value is broken, a finite figure
 * chosen by the kind of target is used instead. All other cases keep the original value.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.EndgameGear;
import com.dorrolia.scorchedarchitect.entity.CinderSentinelEntity;
import com.dorrolia.scorchedarchitect.entity.GroundHandTargetEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectPart;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(Player.class)
public abstract class ArchitectMeleeAttributeMixin {
    @Redirect(method = "attack",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;getAttributeValue(Lnet/minecraft/core/Holder;)D",
                    ordinal = 0))
    private double architect$finiteInfinityHit(Player player, Holder<Attribute> attribute, Entity target) {
        double original = player.getAttributeValue(attribute);
        if (!EndgameGear.avaritiaMelee(player.getMainHandItem())) return original;
        AttributeInstance instance = player.getAttribute(attribute);
        // Invalid means NaN or infinite, or zero or less while the attribute instance has a
        // non-finite base value or any non-finite modifier amount. A null instance can only fail
        // the first test.
        boolean invalid = !Double.isFinite(original) || (original <= 0.0 && instance != null
                && (!Double.isFinite(instance.getBaseValue())
                || instance.getModifiers().stream().anyMatch(m -> !Double.isFinite(m.amount()))));
        if (!invalid) return original;
        // Fixed replacements are 1.0 against a GroundHandTargetEntity and 75,000 against a
        // CinderSentinelEntity. For the boss, or a part resolved to its parent, the encounter
        // rules' damage cap is used. Any other target keeps the invalid original.
        if (target instanceof GroundHandTargetEntity) return 1.0;
        if (target instanceof CinderSentinelEntity) return 75_000.0;
        ScorchedArchitectEntity boss = target instanceof ScorchedArchitectEntity b ? b
                : target instanceof ScorchedArchitectPart p ? p.getParent() : null;
        return boss == null ? original : boss.encounter().rules().damageCap();
    }
}
