/*
 * Connects a player to an alchemy bench. On the server, the menu's first four slots view bench
 * slots 0, 1, 2 and 5, and its data slots mirror the bench's age, message and mode. The client
 * constructor uses a blank six-slot container and plain data instead. The four bench slots hold
 * one item each and lock while age is above zero, and button presses are forwarded to the bench,
 * which closes every viewer's menu when a ritual starts. open finds the structure around a clicked
 * lodestone and opens the menu for the first matching site.
 */
package com.dorrolia.scorchedarchitect.ritual;

import com.dorrolia.scorchedarchitect.init.SovereignMenuRegistry;
import com.dorrolia.scorchedarchitect.item.HandAugments;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class SovereignAlchemyMenu extends AbstractContainerMenu {
    /**
     * Screen positions of the item, left book, right book and output slots, in menu slot order.
     */
    public static final int[][] POS = {{112,48},{64,48},{160,48},{112,100}};
    private final SimpleContainer items; private final ContainerData state; private final Inventory inventory;
    private final ServerLevel world; private final BlockPos center; private final SovereignPedestalLedger.Site site;
    private boolean closed; private final SovereignAlchemyBench bench;
    /**
     * Client-side form: no world or site, so bench stays null and state comes only from synced
     * data.
     */
    public SovereignAlchemyMenu(int id, Inventory inv) { this(id,inv,null,null); }
    public SovereignAlchemyMenu(int id, Inventory inv, ServerLevel world, SovereignPedestalLedger.Site site) {
        super(SovereignMenuRegistry.ALCHEMY.get(), id); this.inventory = inv; this.world = world; this.site = site;
        this.center = site == null ? BlockPos.ZERO : SovereignPedestalLedger.transform(site.origin(), site.turn(), 0, 5, 0);
        this.bench = world == null ? null : SovereignPedestalLedger.get(world).alchemy(site);
        this.items = bench == null ? new SimpleContainer(6) : bench; this.state = bench == null ? new SimpleContainerData(3) : bench.data(); addDataSlots(state);
        // Menu slot 3 maps to bench slot 5, and accepts rejects index 3, so the output can only be
        // taken out.
        for (int i=0;i<4;i++) { final int slot=i; addSlot(new Slot(items,i==3?5:i,POS[i][0],POS[i][1]){public boolean mayPlace(ItemStack stack){return !busy()&&accepts(slot,stack);} public boolean mayPickup(Player p){return !busy();} public int getMaxStackSize(){return 1;} public int getMaxStackSize(ItemStack stack){return getMaxStackSize();}}); }
        // Player slots follow as menu indices 4 to 39: main rows first, hotbar last.
        for (int row=0; row<3; row++) for (int col=0; col<9; col++) addSlot(new Slot(inv,9+row*9+col,40+col*18,154+row*18));
        for (int col=0; col<9; col++) addSlot(new Slot(inv,col,40+col*18,212));
    }
    /**
     * Compares origins only, not turn, and only while a ritual is running.
     */
    public boolean reactingAt(SovereignPedestalLedger.Site other) { return busy() && site != null && site.origin().equals(other.origin()); }
    public boolean busy() { return state.get(0) > 0; } public int progress() { return state.get(0); } public int message() { return state.get(1); }
    /**
     * Slot 0 takes any item; slots 1 and 2 take only enchanted books or stacks HandAugments.book
     * accepts.
     */
    public static boolean accepts(int slot, ItemStack stack) { return slot==0||((slot==1||slot==2)&&(stack.is(Items.ENCHANTED_BOOK)||HandAugments.book(stack))); } public SovereignAlchemyBench bench() { return bench; }
    public int mode(){return state.get(2);} public int duration(){return mode()==2?144:96;}
    /**
     * Only the server copy with a real bench acts; the client gets false and waits for synced
     * state.
     */
    @Override public boolean clickMenuButton(Player player,int id){return player instanceof ServerPlayer s&&bench!=null&&stillValid(player)&&bench.action(s,id);}
    /**
     * Once closed the menu stays invalid; without a world, as on the client, only that flag
     * counts.
     */
    @Override public boolean stillValid(Player player) { return !closed && (world == null || player.isAlive() && !player.isSpectator() && player.level() == world && player.distanceToSqr(center.getX()+1,center.getY()+.5,center.getZ()+1) < 64 && world.getBlockState(center).is(Blocks.LODESTONE)); }
    @Override public void removed(Player player){ if(closed)return; closed=true; super.removed(player); }
    /**
     * Refused while busy. Bench slots move into the player inventory from the hotbar end; books go
     * to side slot 1 or 2 and anything else only to slot 0, e.g. a sword with slot 0 filled stays
     * put.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { if(busy()||!stillValid(player)||index<0||index>=slots.size())return ItemStack.EMPTY; Slot slot=slots.get(index); if(!slot.hasItem()) return ItemStack.EMPTY; ItemStack stack=slot.getItem(), copy=stack.copy(); if(index<4){ if(!moveItemStackTo(stack,4,slots.size(),true))return ItemStack.EMPTY;} else { int first=(stack.is(Items.ENCHANTED_BOOK)||HandAugments.book(stack))?1:0; int end=first==1?3:first+1; if(!moveItemStackTo(stack,first,end,false))return ItemStack.EMPTY;} if(stack.isEmpty())slot.set(ItemStack.EMPTY); else slot.setChanged(); slot.onTake(player, stack); return copy; }
    public static boolean open(ServerPlayer player, BlockPos clicked) {
        ServerLevel level = player.level(); if (player.isSpectator() || !level.getBlockState(clicked).is(Blocks.LODESTONE)) return false;
        for (int t=0;t<4;t++) for (int x=0;x<2;x++) for (int z=0;z<2;z++) {
            // The clicked lodestone may sit at any of four offsets (x and z 0 or 1, height 5) in
            // any of four turns, so each transformed offset is subtracted to get a candidate
            // origin.
            var center = SovereignPedestalLedger.transform(BlockPos.ZERO,t,x,5,z); var site = new SovereignPedestalLedger.Site(clicked.subtract(center),t,0);
            // The first matching site wins; a busy site consumes the click without opening,
            // otherwise legacy slots are refunded first.
            if (!SovereignPedestalLedger.matches(level,site)) continue; if (SovereignPedestalLedger.get(level).busy(site)) return true; SovereignPedestalLedger.get(level).alchemy(site).refundLegacyMaterials(player);
            player.openMenu(new SimpleMenuProvider((id,inv,p)->new SovereignAlchemyMenu(id,inv,level,site), Component.literal("Sanctum Alchemy"))); return true;
        }
        // No matching structure leaves the click unhandled.
        return false;
    }
}
