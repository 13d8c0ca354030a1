/*
 * Defines a harmful effect that adds two MULTIPLY_TOTAL modifiers of -1.0, plus a player tick
 * handler that, in the vanilla-friendly edition, returns any armor still held in an escrow ledger.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.core.ReleaseEdition;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ArmorFractureEffect extends MobEffect {
    /**
     * MULTIPLY_TOTAL scales the total by 1 plus the amount, so -1.0 brings each attribute to zero
     * while the effect lasts; for example, 20 becomes 0.
     */
    public ArmorFractureEffect() { super(MobEffectCategory.HARMFUL, 0xE57038); m_19472_(Attributes.f_22284_, "c90df3b2-78d6-46f5-aecd-442092aa10c4", -1.0, AttributeModifier.Operation.MULTIPLY_TOTAL); m_19472_(Attributes.f_22285_, "45a5d482-e7d5-4318-9678-b651184401d5", -1.0, AttributeModifier.Operation.MULTIPLY_TOTAL); }
    // The vanilla-friendly edition never escrows armor, so return anything left over
    @SubscribeEvent public static void cleanup(TickEvent.PlayerTickEvent event){if(ReleaseEdition.VANILLA_FRIENDLY&&event.phase==TickEvent.Phase.END&&event.player instanceof ServerPlayer p){if(p.getPersistentData().m_128441_("ArchitectArmorEscrow"))ArmorEscrowService.restore(p);}}
}
