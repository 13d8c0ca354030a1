// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.Villager, written from the mod's callers.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Villager extends PathfinderMob {
    private final net.minecraft.world.item.trading.MerchantOffers offers = new net.minecraft.world.item.trading.MerchantOffers();

    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    public net.minecraft.world.item.trading.MerchantOffers getOffers() { return offers; }
    protected void updateTrades(net.minecraft.server.level.ServerLevel level) {}
}
