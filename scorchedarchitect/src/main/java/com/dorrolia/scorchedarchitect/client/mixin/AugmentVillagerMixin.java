/*
 * Records how many offers a villager has before updateTrades runs. Afterwards, the result stack of
 * each offer added since then is passed to AugmentDiscovery.trade.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.loot.AugmentDiscovery;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.trading.MerchantOffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Each offer added by a trade update is passed on to augment discovery. */
@Mixin(Villager.class)
public abstract class AugmentVillagerMixin {
    /**
     * Only meaningful between the HEAD and TAIL hooks of one updateTrades call.
     */
    @Unique private int architect$priorOffers;

    @Inject(method = "updateTrades", at = @At("HEAD"))
    private void architect$begin(ServerLevel level, CallbackInfo ci) {
        architect$priorOffers = ((Villager) (Object) this).getOffers().size();
    }

    @Inject(method = "updateTrades", at = @At("TAIL"))
    private void architect$books(ServerLevel level, CallbackInfo ci) {
        Villager self = (Villager) (Object) this;
        MerchantOffers offers = self.getOffers();
        // New offers are taken to be appended at the end. With 2 offers before and 4 after,
        // indices 2 and 3 are passed. If the list did not grow, the loop does nothing.
        for (int i = architect$priorOffers; i < offers.size(); i++)
            AugmentDiscovery.trade(level, offers.get(i).getResult());
    }
}
