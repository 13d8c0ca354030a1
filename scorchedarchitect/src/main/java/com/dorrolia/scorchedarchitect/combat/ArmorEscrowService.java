/*
 * Moves a player's worn armor into a ledger stored under KEY in the player's persistent data, and
 * swaps each piece for a FracturedArmorItem shell that carries a random token. Later it gives the
 * stored stacks back. strip and suppressModules write the ledger and record the boss in OWNERS.
 * Each server tick then either swaps newly worn armor for shells, or calls restore once the owner
 * is gone, the Until deadline passes or a return is pending. Death, login, logout, respawn,
 * dimension change, boss release and server stop also call restore, and clone carries the ledger
 * over to the new player object.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.ReleaseEdition;
import com.dorrolia.scorchedarchitect.core.SunderingRules;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.item.FracturedArmorItem;
import com.dorrolia.scorchedarchitect.world.RealmSoulDrops;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ArmorEscrowService {
    /**
     * ArmorFractureEffect repeats this literal, so both must change together.
     */
    private static final String KEY="ArchitectArmorEscrow";
    /**
     * Kept only in memory, so after a restart tick finds no owner for a player who still has a
     * ledger, and restores their armor.
     */
    private static final Map<UUID,ScorchedArchitectEntity> OWNERS=new HashMap<>();

    private ArmorEscrowService(){}

    /**
     * Timed strip: the escrow ends when Until passes or another tick condition fires.
     */
    public static void strip(ScorchedArchitectEntity boss,ServerPlayer player,int ticks){strip(boss,player,ticks,false);}
    /**
     * Module mode passes 0 ticks, but the ledger's Until is Long.MAX_VALUE, so only the other exit
     * conditions in tick end it.
     */
    public static void suppressModules(ScorchedArchitectEntity boss,ServerPlayer player){strip(boss,player,0,true);}
    private static void strip(ScorchedArchitectEntity boss,ServerPlayer player,int ticks,boolean modules){
        if(ReleaseEdition.VANILLA_FRIENDLY)return;
        // The PHYSICAL_ARMOR_STRIP switch gates only the timed strip; module suppression ignores
        // it.
        if((!modules&&!ArchitectConfig.PHYSICAL_ARMOR_STRIP.get())||player.m_5833_()||!player.m_6084_())return;
        // Already escrowed: only extend the deadline for the same boss
        if(player.getPersistentData().m_128441_(KEY)){
            CompoundTag existing=player.getPersistentData().m_128469_(KEY);
            // Until only grows because of Math.max: with Until 1200, now 1000 and fractureTicks
            // giving 100, it stays 1200. A ledger from another boss, or one already marked
            // ReturnPending, is left unchanged.
            if(existing.m_128403_("Owner")&&existing.m_128342_("Owner").equals(boss.m_20148_())&&!existing.m_128471_("ReturnPending"))existing.m_128356_("Until",FractureCleansing.bound(player)?Long.MAX_VALUE:Math.max(existing.m_128454_("Until"),player.m_20194_().m_129783_().m_46467_()+SunderingRules.fractureTicks(ticks)));
            return;
        }
        // MayFly saves the flight permission at strip time so that restore can put it back for
        // module escrows.
        CompoundTag ledger=new CompoundTag();ListTag items=new ListTag();ledger.m_128379_("ModuleSuppression",modules);ledger.m_128379_("MayFly",player.m_150110_().mayfly);
        // Each non-empty armor slot is recorded with its slot name and the full saved stack tag.
        for(EquipmentSlot slot:EquipmentSlot.values()) if(slot.m_20743_()==EquipmentSlot.Type.ARMOR){ItemStack stack=player.m_6844_(slot);if(stack.m_41619_())continue;CompoundTag entry=new CompoundTag();entry.m_128359_("Slot",slot.m_20751_());entry.m_128365_("Item",stack.m_41739_(new CompoundTag()));items.add(entry);}
        // With no armor worn nothing is written, so tick ignores the player. Until is
        // Long.MAX_VALUE for modules or when FractureCleansing.bound holds; otherwise it is now
        // plus fractureTicks.
        if(items.isEmpty())return;ledger.m_128365_("Items",items);ledger.m_128362_("Owner",boss.m_20148_());UUID token=UUID.randomUUID();ledger.m_128362_("Token",token);ledger.m_128356_("Until",(modules||FractureCleansing.bound(player)?Long.MAX_VALUE:player.m_20194_().m_129783_().m_46467_()+SunderingRules.fractureTicks(ticks)));player.getPersistentData().m_128365_(KEY,ledger);
        // Replace each stored piece with a shell tied to this escrow's token
        for(int index=0;index<items.size();index++){CompoundTag entry=items.m_128728_(index);EquipmentSlot slot=EquipmentSlot.m_20747_(entry.m_128461_("Slot"));ItemStack shell=FracturedArmorItem.shell(ItemStack.m_41712_(entry.m_128469_("Item")),slot,token,player.registryAccess());if(modules){shell.m_41784_().m_128379_("ModulesSealed",true);shell.m_41714_(Component.m_237113_("Sealed: ").m_7220_(ItemStack.m_41712_(entry.m_128469_("Item")).m_41786_()));}player.m_8061_(slot,shell);}
        // The OWNERS entry is what tick compares against; without it the next tick restores at
        // once.
        OWNERS.put(player.m_20148_(),boss);player.containerMenu.m_38946_();
        if(modules)player.m_5661_(Component.m_237113_("The Architect seals your equipment. A complete Infinity armor set is required to harm him. Leave the encounter to restore your gear."),false);
    }

    /**
     * Returns true when no ledger remains, either because none existed or because every stored
     * stack found a place.
     */
    public static boolean restore(ServerPlayer player){
        if(!player.getPersistentData().m_128441_(KEY))return true;CompoundTag ledger=player.getPersistentData().m_128469_(KEY);ListTag items=ledger.m_128437_("Items",10);ListTag remaining=new ListTag();
        // Shells are cleared first so that their slots are empty for the originals.
        if(ledger.m_128403_("Token"))removeShells(player,ledger.m_128342_("Token"));
        for(int index=0;index<items.size();index++){
            // A slot name that fails to parse, or one that is not an armor slot, falls back to
            // CHEST; empty stored stacks are skipped.
            CompoundTag entry=items.m_128728_(index);ItemStack stack=ItemStack.m_41712_(entry.m_128469_("Item"));if(stack.m_41619_())continue;EquipmentSlot slot;try{slot=EquipmentSlot.m_20747_(entry.m_128461_("Slot"));}catch(IllegalArgumentException ignored){slot=EquipmentSlot.CHEST;}if(slot.m_20743_()!=EquipmentSlot.Type.ARMOR)slot=EquipmentSlot.CHEST;
            // Items that fit nowhere stay in the ledger for a later attempt
            if(player.m_6844_(slot).m_41619_())player.m_8061_(slot,stack);else{player.m_150109_().m_36054_(stack);if(!stack.m_41619_()){CompoundTag rest=entry.m_6426_();rest.m_128365_("Item",stack.m_41739_(new CompoundTag()));remaining.add(rest);}}
        }
        // Leftovers replace Items and set ReturnPending. tick then calls restore again every tick,
        // and strip can neither extend this ledger nor start a new one.
        if(remaining.isEmpty())player.getPersistentData().m_128473_(KEY);else{ledger.m_128365_("Items",remaining);ledger.m_128379_("ReturnPending",true);}
        // The owner is dropped even when items remain, which is another reason tick keeps calling
        // restore.
        OWNERS.remove(player.m_20148_());player.containerMenu.m_38946_();
        // Flight is reset only for module escrows that pass both player checks: mayfly returns to
        // its saved value and flying is switched off.
        if(ledger.m_128471_("ModuleSuppression")&&!player.m_7500_()&&!player.m_5833_()){player.m_150110_().mayfly=ledger.m_128471_("MayFly");player.m_150110_().flying=false;player.m_6885_();}
        return remaining.isEmpty();
    }
    /**
     * Clears stacks owned by this token from every inventory slot and every equipment slot, from
     * the carried stack of containerMenu, and from the carried stack of f_36095_ when that is a
     * different menu.
     */
    private static void removeShells(ServerPlayer p,UUID token){for(int i=0;i<p.m_150109_().m_6643_();i++)if(FracturedArmorItem.owned(p.m_150109_().m_8020_(i),token))p.m_150109_().m_6836_(i,ItemStack.f_41583_);for(EquipmentSlot slot:EquipmentSlot.values())if(FracturedArmorItem.owned(p.m_6844_(slot),token))p.m_8061_(slot,ItemStack.f_41583_);if(FracturedArmorItem.owned(p.containerMenu.m_142621_(),token))p.containerMenu.m_142503_(ItemStack.f_41583_);if(p.f_36095_!=p.containerMenu&&FracturedArmorItem.owned(p.f_36095_.m_142621_(),token))p.f_36095_.m_142503_(ItemStack.f_41583_);}
    // Armor put on during the escrow is stored as well and swapped for a shell
    private static void enforceShells(ServerPlayer p,CompoundTag ledger){if(!ledger.m_128403_("Token"))return;UUID token=ledger.m_128342_("Token");ListTag items=ledger.m_128437_("Items",10);boolean changed=false;for(EquipmentSlot slot:EquipmentSlot.values())if(slot.m_20743_()==EquipmentSlot.Type.ARMOR){ItemStack worn=p.m_6844_(slot);if(!worn.m_41619_()&&!(worn.m_41720_() instanceof FracturedArmorItem)){if(items.size()>=32){ledger.m_128379_("ReturnPending",true);return;}CompoundTag e=new CompoundTag();e.m_128359_("Slot",slot.m_20751_());e.m_128365_("Item",worn.m_41739_(new CompoundTag()));items.add(e);ItemStack shell=FracturedArmorItem.shell(worn,slot,token,p.registryAccess());shell.m_41784_().m_128379_("ModulesSealed",ledger.m_128471_("ModuleSuppression"));p.m_8061_(slot,shell);changed=true;}}if(changed){ledger.m_128365_("Items",items);p.containerMenu.m_38946_();}}
    /**
     * Restores every online player whose ledger names this boss. With no server, only
     * FractureCleansing is cleared.
     */
    public static void releaseOwner(ScorchedArchitectEntity boss){FractureCleansing.clearOwner(boss);MinecraftServer server=boss.m_20194_();if(server==null)return;for(ServerPlayer p:server.m_6846_().m_11314_()){CompoundTag ledger=p.getPersistentData().m_128469_(KEY);if(ledger.m_128403_("Owner")&&ledger.m_128342_("Owner").equals(boss.m_20148_()))restore(p);}}

    /**
     * Restores when the owner is missing or removed, the player is not alive, the player is in
     * another level than the owner, module law no longer applies, now has reached Until, or
     * ReturnPending is set. Otherwise enforceShells stores any newly worn non-shell armor under
     * the same token. The ledger is capped at 32 entries, and reaching the cap sets ReturnPending
     * so the next tick restores.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event){if(event.phase!=TickEvent.Phase.END)return;MinecraftServer server=ServerLifecycleHooks.getCurrentServer();if(server==null)return;long now=server.m_129783_().m_46467_();for(ServerPlayer p:server.m_6846_().m_11314_()){if(!p.getPersistentData().m_128441_(KEY))continue;CompoundTag tag=p.getPersistentData().m_128469_(KEY);ScorchedArchitectEntity owner=OWNERS.get(p.m_20148_());if(owner==null||owner.m_213877_()||!p.m_6084_()||p.m_9236_()!=owner.m_9236_()||((tag.m_128471_("ModuleSuppression")&&!EquipmentLaw.active(owner,p)))||now>=tag.m_128454_("Until")||tag.m_128471_("ReturnPending"))restore(p);else enforceShells(p,tag);}}
    /**
     * HIGH priority with receiveCanceled runs this ahead of normal-priority handlers, even when
     * the death event is cancelled. It is skipped while RealmSoulDrops.pending holds.
     */
    @SubscribeEvent(priority=EventPriority.HIGH,receiveCanceled=true)public static void dying(LivingDeathEvent e){if(e.getEntity() instanceof ServerPlayer p&&!RealmSoulDrops.pending(p))restore(p);}
    /**
     * Each of these events returns the armor at once; login also picks up ledgers left from an
     * earlier session.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){if(e.getEntity() instanceof ServerPlayer p)restore(p);}@SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e){if(e.getEntity() instanceof ServerPlayer p)restore(p);}@SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e){if(e.getEntity() instanceof ServerPlayer p)restore(p);}@SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){if(e.getEntity() instanceof ServerPlayer p)restore(p);}
    /**
     * Copies the ledger only when the new player object has none, so a pending escrow is not lost
     * when the player is cloned, and respawn then restores it.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e){if(e.getOriginal().getPersistentData().m_128441_(KEY)&&!e.getEntity().getPersistentData().m_128441_(KEY))e.getEntity().getPersistentData().m_128365_(KEY,e.getOriginal().getPersistentData().m_128469_(KEY).m_6426_());}
    /**
     * Returns armor to everyone online before OWNERS is emptied.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent e){for(ServerPlayer p:e.getServer().m_6846_().m_11314_())restore(p);OWNERS.clear();}
}
