/*
 * Keeps per-player portable utilities in the compound returned by VoyageJournal.memory: a vault of
 * item types with unbounded BigInteger counts, sixteen saved waypoints, and a furnace that smelts
 * without fuel. Vault operations reload the entry list from that tag, change it, and write the
 * whole list back through saveEntries, so no vault state is cached between calls. MaterialSupply
 * feeds building code from the main inventory first, then from HandLinkedStorage, keeping one
 * withdrawn stack that finish must return. Portable furnaces are cached per player UUID in a
 * static map; tick advances them, and forget or clear saves and drops them.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.port.PortPlayers;
import com.dorrolia.scorchedarchitect.port.PortStacks;
import com.dorrolia.scorchedarchitect.world.VoyageJournal;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.phys.AABB;

public final class HandWorkshop {
    /**
     * Cached furnaces keyed by player UUID; oven replaces an entry whose owner is a different
     * ServerPlayer object than the caller.
     */
    private static final Map<UUID,PortableFurnace> FURNACES=new HashMap<>();
    /**
     * Creates an empty child under key when it is missing. The waypoint code writes into the
     * returned tag without putting it back, so it relies on getting the stored child rather than a
     * fresh one.
     */
    public static CompoundTag data(ServerPlayer p,String key){CompoundTag m=VoyageJournal.memory(p);if(!m.contains(key))m.put(key,new CompoundTag());return m.getCompoundOrEmpty(key);}
    /**
     * Scans indices 0 to 40, the 41 slots of a player inventory (main, hotbar, armor and offhand).
     * Dead or spectating players never count as holding the hand.
     */
    public static boolean hasHand(Player p){if(!p.isAlive()||p.isSpectator())return false;for(int i=0;i<=40;i++)if(p.getInventory().getItem(i).getItem() instanceof ArchitectHandItem)return true;return false;}
    private static void tell(ServerPlayer p,String message){p.sendOverlayMessage(Component.literal(message));}
    public static CompoundTag saveStack(ServerPlayer p,ItemStack item){return PortStacks.save(item,p.level().registryAccess());}
    public static ItemStack loadStack(ServerPlayer p,CompoundTag tag){return PortStacks.parseOptional(p.level().registryAccess(),tag);}
    public static boolean same(ItemStack a,ItemStack b){return ItemStack.isSameItemSameComponents(a,b);}
    public static ItemStack named(Item item,String label){ItemStack s=new ItemStack(item);s.set(DataComponents.CUSTOM_NAME,Component.literal(label));return s;}

    /**
     * Mode 3 opens the vault menu and mode 4 the ender menu; every other value falls through to
     * the wayfarer menu. Nothing opens unless ArchitectHandService.capable passes.
     */
    public static void open(ServerPlayer p,int mode){
        if(!ArchitectHandService.capable(p))return;
        if(mode==3)p.openMenu(new SimpleMenuProvider((id,inv,actor)->new HandVaultMenu(id,inv,p),Component.literal("Architect's Vault")));
        else if(mode==4)p.openMenu(new SimpleMenuProvider((id,inv,actor)->new HandEnderMenu(id,inv,p),Component.literal("Ender Reach")));
        else p.openMenu(new SimpleMenuProvider((id,inv,actor)->new HandWayfarerMenu(id,inv,p),Component.literal(mode==3?"Architect's Vault":"Wayfarer - 16 destinations")));
    }

    /**
     * Mutable row of the vault: item is a one-count prototype and count is the real amount, which
     * may exceed any int.
     */
    public static final class Entry{public ItemStack item;public BigInteger count;Entry(ItemStack item,BigInteger count){this.item=item;this.count=count;}}
    /**
     * Reads at most 8192 records. A record is skipped when its item loads empty or its Count
     * string is non-positive or fails to parse (caught as NumberFormatException). Example: Types 3
     * with Entry1 holding "abc" yields two entries, and the next save renumbers them 0 and 1.
     */
    public static List<Entry> entries(ServerPlayer p){
        CompoundTag tag=data(p,"HandVault");
        List<Entry> list=new ArrayList<>();
        int n=Math.min(8192,tag.getIntOr("Types",0));
        for(int i=0;i<n;i++){
            CompoundTag rec=tag.getCompoundOrEmpty("Entry"+i);
            ItemStack item=loadStack(p,rec.getCompoundOrEmpty("Item"));
            try{
                BigInteger count=new BigInteger(rec.getStringOr("Count",""));
                if(!item.isEmpty()&&count.signum()>0)list.add(new Entry(item,count));
            }catch(NumberFormatException ignored){}
        }
        return list;
    }
    /**
     * Rewrites the whole HandVault tag, dropping rows whose count is zero and renumbering from 0.
     * Example: counts [5, 0, 7] become Entry0 = 5, Entry1 = 7, Types = 2.
     */
    public static void saveEntries(ServerPlayer p,List<Entry> entries){
        CompoundTag tag=new CompoundTag();int i=0;
        for(Entry e:entries)if(e.count.signum()>0){
            CompoundTag rec=new CompoundTag();
            ItemStack copy=e.item.copy();
            // The stored item is forced to count 1 because the amount lives in the Count string.
            copy.setCount(1);
            rec.put("Item",saveStack(p,copy));
            rec.putString("Count",e.count.toString());
            tag.put("Entry"+i++,rec);
        }
        tag.putInt("Types",i);
        VoyageJournal.memory(p).put("HandVault",tag);
    }
    /**
     * Merges into the first entry with the same item and components. Otherwise it appends a new
     * type, unless 8192 types already exist. On success the caller's stack is set to count 0; on
     * refusal it is left untouched. Example: 64 cobblestone onto 100 stored gives 164.
     */
    public static boolean deposit(ServerPlayer p,ItemStack stack){
        if(stack.isEmpty())return false;
        List<Entry> entries=entries(p);
        for(Entry e:entries)if(same(e.item,stack)){e.count=e.count.add(BigInteger.valueOf(stack.getCount()));saveEntries(p,entries);stack.setCount(0);return true;}
        if(entries.size()>=8192){tell(p,"The Vault holds 8,192 distinct item types. Existing types can still be added without a stack limit.");return false;}
        ItemStack copy=stack.copy();copy.setCount(1);entries.add(new Entry(copy,BigInteger.valueOf(stack.getCount())));saveEntries(p,entries);stack.setCount(0);return true;
    }
    /**
     * Hands out min(stored, requested, max stack size) of the first matching entry. Example: 5
     * stored, 64 requested, stack size 64 gives 5. The emptied entry then disappears on the save.
     */
    public static ItemStack withdraw(ServerPlayer p,ItemStack prototype,int requested){
        if(prototype.isEmpty()||requested<=0)return ItemStack.EMPTY;
        List<Entry> entries=entries(p);
        for(Entry e:entries)if(same(e.item,prototype)){
            int amount=e.count.min(BigInteger.valueOf(Math.min(requested,prototype.getMaxStackSize()))).intValue();
            if(amount<=0)return ItemStack.EMPTY;
            ItemStack out=e.item.copy();out.setCount(amount);e.count=e.count.subtract(BigInteger.valueOf(amount));saveEntries(p,entries);return out;}
        return ItemStack.EMPTY;
    }

    /**
     * The tag is copied, edited, and set back as a new CustomData, so the previous component
     * object is not edited in place.
     */
    public static void markCount(ItemStack item,String count){CompoundTag tag=item.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag();tag.putString("HandStoredCount",count);item.set(DataComponents.CUSTOM_DATA,CustomData.of(tag));}
    /**
     * Returns an empty string for an empty stack or for a stack never marked by markCount.
     */
    public static String storedCount(ItemStack item){if(item.isEmpty())return"";return item.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag().getStringOr("HandStoredCount","");}
    public static ItemStack stationIcon(HandLinkedStorage.Station node){return named(node.icon().getItem(),node.name()+" | "+node.at().getX()+", "+node.at().getY()+", "+node.at().getZ());}

    /**
     * Block source for building. Callers check available, call take once per block placed, then
     * call finish so any leftover withdrawn stack goes back.
     */
    public static final class MaterialSupply{
        private final ServerPlayer owner;
        private final Block block;
        private ItemStack reserved=ItemStack.EMPTY;
        MaterialSupply(ServerPlayer owner,Block block){this.owner=owner;this.block=block;}
        private boolean matches(ItemStack item){return !item.isEmpty()&&item.getItem() instanceof BlockItem b&&b.getBlock()==block;}
        public boolean available(){
            // Creative players never run out. A non-empty reserved stack also counts, because take
            // spends it before touching storage again.
            if(owner.isCreative()||!reserved.isEmpty())return true;
            // Only slots 0 to 35 (main inventory and hotbar) are searched; armor and offhand are
            // ignored.
            for(int i=0;i<36;i++)if(matches(owner.getInventory().getItem(i)))return true;
            // Linked storage is consulted only when ArchitectHandService.available(owner,3)
            // passes, and only rows with a positive count qualify.
            if(ArchitectHandService.available(owner,3))for(Entry row:HandLinkedStorage.combined(owner))if(matches(row.item)&&row.count.signum()>0)return true;
            return false;}
        public boolean take(){
            if(owner.isCreative())return true;
            for(int i=0;i<36;i++){ItemStack item=owner.getInventory().getItem(i);if(matches(item)){item.shrink(1);return true;}}
            // Withdraws up to one full stack from the first matching row that actually yields
            // items into reserved. Later calls spend it one at a time. Example: 10 stored
            // sandstone become a reserved stack of 10, and reserved shrinks by one per take.
            if(reserved.isEmpty()&&ArchitectHandService.available(owner,3))for(Entry row:HandLinkedStorage.combined(owner))if(matches(row.item)){reserved=HandLinkedStorage.withdraw(owner,row.item,row.item.getMaxStackSize());if(!reserved.isEmpty())break;}
            if(reserved.isEmpty())return false;reserved.shrink(1);return true;}
        /**
         * The remainder goes back to the vault. If deposit refuses (all 8192 types taken), a copy
         * is given to the player, so the items are not lost.
         */
        public void finish(){if(!reserved.isEmpty()){if(!HandWorkshop.deposit(owner,reserved))VoyageJournal.give(owner,reserved.copy());reserved=ItemStack.EMPTY;}}
    }
    public static MaterialSupply materials(ServerPlayer p,Block block){return new MaterialSupply(p,block);}

    /**
     * Six-row chest menu over a 54-slot display container. Mode 3 shows vault pages of 45 items
     * with controls on the bottom row; any other mode shows 16 waypoint slots. confirm holds the
     * waypoint slot awaiting a second right-click, or -1.
     */
    private static final class UtilityMenu extends ChestMenu {
        final ServerPlayer owner;final SimpleContainer display;final int mode;int page;int confirm=-1;
        UtilityMenu(int id,Inventory inventory,ServerPlayer owner,int mode){this(id,inventory,owner,mode,new SimpleContainer(54));}
        UtilityMenu(int id,Inventory inventory,ServerPlayer owner,int mode,SimpleContainer display){super(MenuType.GENERIC_9x6,id,inventory,display,6);this.owner=owner;this.display=display;this.mode=mode;refresh();}
        public boolean stillValid(Player p){return p==owner&&HandWorkshop.hasHand(p);}
        void refresh(){
            display.clearContent();
            if(mode==3){
                // Clamps page to the last non-empty page. Example: 100 entries give a maximum page
                // of 99/45 = 2, and 0 entries give 0.
                List<Entry> entries=HandWorkshop.entries(owner);page=Math.min(page,Math.max(0,(entries.size()-1)/45));
                // Display slot i shows entry page*45+i as a one-count copy whose name carries the
                // stored total.
                for(int i=0;i<45&&page*45+i<entries.size();i++){Entry e=entries.get(page*45+i);ItemStack icon=e.item.copy();icon.setCount(1);icon.set(DataComponents.CUSTOM_NAME,Component.literal(e.item.getHoverName().getString()+" | "+e.count+" stored"));display.setItem(i,icon);}
                display.setItem(45,HandWorkshop.named(Items.ARROW,"Previous page"));display.setItem(46,HandWorkshop.named(Items.PAPER,"Page "+(page+1)+" | Click: stack; right-click: one"));display.setItem(48,HandWorkshop.named(Items.CRAFTING_TABLE,"Portable crafting"));display.setItem(50,HandWorkshop.named(Items.FURNACE,"Portable furnace"));display.setItem(52,HandWorkshop.named(Items.CHEST,"Shift-click inventory or click here with items to store"));display.setItem(53,HandWorkshop.named(Items.ARROW,"Next page"));
            }else{
                CompoundTag tag=HandWorkshop.data(owner,"HandWaypoints");
                // Coordinates are rounded only for the label; the saved doubles keep full
                // precision for travel.
                for(int i=0;i<16;i++){String key="Place"+i;if(!tag.contains(key))display.setItem(i,HandWorkshop.named(Items.GLASS_PANE,"Empty waypoint "+(i+1)+" | Click to save current location"));else{CompoundTag rec=tag.getCompoundOrEmpty(key);display.setItem(i,HandWorkshop.named(Items.ENDER_PEARL,"Waypoint "+(i+1)+" | "+rec.getStringOr("Dimension","")+" | "+Math.round(rec.getDoubleOr("X",0))+", "+Math.round(rec.getDoubleOr("Y",0))+", "+Math.round(rec.getDoubleOr("Z",0))));}}
                display.setItem(45,HandWorkshop.named(Items.COMPASS,"Click a saved waypoint to travel. Right-click twice to delete."));if(confirm>=0)display.setItem(46,HandWorkshop.named(Items.BARRIER,"Right-click waypoint "+(confirm+1)+" again to delete"));
            }
            // Pushes the rebuilt display to the client, since the display is rebuilt from scratch
            // on each refresh.
            broadcastFullState();
        }
        public void clicked(int slot,int button,ContainerInput action,Player player){
            // Only the owning player, still holding the hand, may interact.
            if(player!=owner||!stillValid(player))return;
            // Drag, swap, throw and other actions are refused and the client is resynced, so only
            // plain and shift clicks reach the logic below.
            if(action!=ContainerInput.PICKUP&&action!=ContainerInput.QUICK_MOVE){broadcastFullState();return;}
            // Slots from 54 upward are the player's own inventory, so ChestMenu handles them
            // normally.
            if(slot<0||slot>=54){super.clicked(slot,button,action,player);return;}
            if(action!=ContainerInput.PICKUP&&action!=ContainerInput.QUICK_MOVE){broadcastFullState();return;} if(mode==3){
                // While carrying something, a click on any display slot deposits the carried stack
                // instead of acting on the slot.
                if(!getCarried().isEmpty()){ItemStack carried=getCarried();if(HandWorkshop.deposit(owner,carried))setCarried(ItemStack.EMPTY);refresh();return;}
                // Button 1 (right-click) takes one item, other clicks a full stack, capped by the
                // stored amount. A shift-click subtracts only what the inventory accepted.
                // Example: 3 stored and room for 2 moves 2, leaves 1 in the vault, and discards
                // the unplaced copy.
                if(slot==45){page=Math.max(0,page-1);}else if(slot==53){page++;}else if(slot==48){HandWorkshop.craft(owner);return;}else if(slot==50){HandWorkshop.furnace(owner);return;}else if(slot<45){List<Entry> entries=HandWorkshop.entries(owner);int index=page*45+slot;if(index<entries.size()){Entry e=entries.get(index);int requested=button==1?1:e.item.getMaxStackSize();int amount=e.count.min(BigInteger.valueOf(requested)).intValue();ItemStack out=e.item.copy();out.setCount(amount);if(action==ContainerInput.QUICK_MOVE){int before=out.getCount();owner.getInventory().add(out);amount=before-out.getCount();}else setCarried(out);e.count=e.count.subtract(BigInteger.valueOf(amount));HandWorkshop.saveEntries(owner,entries);}}
            }else{if(slot<16){CompoundTag tag=HandWorkshop.data(owner,"HandWaypoints");String key="Place"+slot;if(!tag.contains(key)){CompoundTag rec=new CompoundTag();rec.putString("Dimension",HandBlueprints.dimension(owner.level()));rec.putDouble("X",owner.getX());rec.putDouble("Y",owner.getY());rec.putDouble("Z",owner.getZ());rec.putFloat("Yaw",owner.getYRot());rec.putFloat("Pitch",owner.getXRot());tag.put(key,rec);}else if(button==1){if(confirm==slot){tag.remove(key);confirm=-1;}else confirm=slot;}else{HandWorkshop.travel(owner,tag.getCompoundOrEmpty(key));return;}}}
            refresh();
        }
        /**
         * Shift-clicking a player inventory slot in vault mode deposits that whole stack and
         * clears the slot.
         */
        public ItemStack quickMoveStack(Player p,int slot){
            if(p!=owner||mode!=3||slot<54||slot>=slots.size())return ItemStack.EMPTY;
            ItemStack source=slots.get(slot).getItem();
            ItemStack copy=source.copy();
            if(HandWorkshop.deposit(owner,source)){slots.get(slot).set(ItemStack.EMPTY);refresh();return copy;}
            return ItemStack.EMPTY;
        }
    }
    /**
     * The crafting grid is bound to the player's current position, but its validity check follows
     * the hand rather than distance to a table.
     */
    private static void craft(ServerPlayer p){p.openMenu(new SimpleMenuProvider((id,inv,actor)->new CraftingMenu(id,inv,ContainerLevelAccess.create(p.level(),p.blockPosition())){public boolean stillValid(Player player){return player==p&&HandWorkshop.hasHand(p);}},Component.literal("Architect's Vault - Crafting")));}

    /**
     * Non-books give 0; a book's efficiency level is clamped to 0..5.
     */
    public static int furnaceEfficiency(ItemStack book){
        return book.is(Items.ENCHANTED_BOOK)?Math.max(0,Math.min(5,AugmentEnchantments.vanillaLevel(book,"efficiency"))):0;
    }
    /**
     * Divides cook time by 2, 4, 10 or 40 for levels 1 to 4, rounding up, and level 5 gives 1
     * tick. Example: 200 ticks become 100, 50, 20, 5 or 1. Non-positive input is treated as 1.
     */
    public static int smeltTicks(int nativeTicks,int efficiency){
        int original=Math.max(1,nativeTicks);
        return switch(Math.max(0,Math.min(5,efficiency))){
            case 1 -> Math.max(1,(int)Math.ceil(original/2.0));
            case 2 -> Math.max(1,(int)Math.ceil(original/4.0));
            case 3 -> Math.max(1,(int)Math.ceil(original/10.0));
            case 4 -> Math.max(1,(int)Math.ceil(original/40.0));
            case 5 -> 1;
            default -> original;
        };
    }
    /**
     * Returns the cached furnace, or builds one from saved HandFurnace data when none is cached or
     * the cached one belongs to another player object.
     */
    public static PortableFurnace oven(ServerPlayer p){PortableFurnace old=FURNACES.get(p.getUUID());if(old==null||old.owner!=p){old=new PortableFurnace(p);FURNACES.put(p.getUUID(),old);}return old;}
    /**
     * The menu shares the furnace's progress data, so values set in update drive the menu's
     * gauges.
     */
    private static void furnace(ServerPlayer p){PortableFurnace oven=oven(p);p.openMenu(new SimpleMenuProvider((id,inv,actor)->new FurnaceMenu(id,inv,oven,oven.progress){public boolean stillValid(Player player){return player==p&&HandWorkshop.hasHand(p);}},Component.literal("Architect's Vault - Furnace")));}

    /**
     * Furnace block entity at BlockPos.ZERO that is never placed in a world; it serves as a
     * three-slot container whose state lives in the player's HandFurnace tag.
     */
    public static final class PortableFurnace extends FurnaceBlockEntity {
        /**
         * progress uses the vanilla furnace data layout (lit time, lit duration, cook progress,
         * total cook). Update fills the first two with efficiency and 5, so the flame shows
         * efficiency out of five.
         */
        final ServerPlayer owner;public final SimpleContainerData progress=new SimpleContainerData(4);int fuel,totalFuel,cook,totalCook=200;String recipe="";float xp;
        /**
         * Restores counters and the three slots from HandFurnace; totalCook is kept at least 1.
         */
        PortableFurnace(ServerPlayer p){super(BlockPos.ZERO,Blocks.FURNACE.defaultBlockState());owner=p;setLevel(p.level());CompoundTag tag=data(p,"HandFurnace");fuel=tag.getIntOr("Fuel",0);totalFuel=tag.getIntOr("TotalFuel",0);cook=tag.getIntOr("Cook",0);totalCook=Math.max(1,tag.getIntOr("TotalCook",0));recipe=tag.getStringOr("Recipe","");xp=tag.getFloatOr("Experience",0);for(int i=0;i<3;i++)super.setItem(i,HandWorkshop.loadStack(p,tag.getCompoundOrEmpty("Slot"+i)));}
        /**
         * Slot 0 accepts anything and slot 1 only books with efficiency; the output slot 2 accepts
         * nothing.
         */
        public boolean canPlaceItem(int slot,ItemStack item){return slot==0||(slot==1&&HandWorkshop.furnaceEfficiency(item)>0);}
        public boolean stillValid(Player p){return owner==p&&HandWorkshop.hasHand(p);}
        /**
         * Every change is persisted at once. The null check covers any call made before owner is
         * assigned.
         */
        public void setChanged(){if(owner!=null)save();}
        /**
         * save writes the counters, recipe id, banked experience and all three slots back into the
         * player's memory under HandFurnace.
         */
        int burn(ItemStack fuel){return getBurnDuration(owner.level(),fuel);} void save(){CompoundTag tag=new CompoundTag();tag.putInt("Fuel",fuel);tag.putInt("TotalFuel",totalFuel);tag.putInt("Cook",cook);tag.putInt("TotalCook",totalCook);tag.putString("Recipe",recipe);tag.putFloat("Experience",xp);for(int i=0;i<3;i++)tag.put("Slot"+i,HandWorkshop.saveStack(owner,getItem(i)));VoyageJournal.memory(owner).put("HandFurnace",tag);}
        // Smelts without fuel; slot 1 only holds an efficiency book that shortens cooking, anything else there is handed back.
        void update(){setLevel(owner.level());if(!HandWorkshop.hasHand(owner)||!ArchitectHandService.available(owner,3))return;boolean dirty=false;totalFuel=0;fuel=0;if(!getItem(1).isEmpty()&&HandWorkshop.furnaceEfficiency(getItem(1))==0){ItemStack legacy=getItem(1).copy();super.setItem(1,ItemStack.EMPTY);VoyageJournal.give(owner,legacy);dirty=true;}SingleRecipeInput input=new SingleRecipeInput(getItem(0));Optional<RecipeHolder<SmeltingRecipe>> match=owner.level().recipeAccess().getRecipeFor(RecipeType.SMELTING,input,owner.level());boolean can=false;ItemStack result=ItemStack.EMPTY;float experience=0f;if(match.isPresent()){SmeltingRecipe found=match.get().value();String key=match.get().id().toString();if(!key.equals(recipe)){cook=0;recipe=key;}result=found.assemble(input);totalCook=found.cookingTime();experience=found.experience();ItemStack output=getItem(2);can=!result.isEmpty()&&(output.isEmpty()||(HandWorkshop.same(output,result)&&output.getCount()+result.getCount()<=output.getMaxStackSize()));}totalCook=HandWorkshop.smeltTicks(totalCook,HandWorkshop.furnaceEfficiency(getItem(1)));if(can){dirty=true;if(++cook>=Math.max(1,totalCook)){cook=0;getItem(0).shrink(1);if(getItem(2).isEmpty())super.setItem(2,result.copy());else getItem(2).grow(result.getCount());xp+=experience;if(xp>=1){int award=(int)xp;owner.giveExperiencePoints(award);xp-=award;}}}else if(cook>0){cook=0;dirty=true;}progress.set(0,HandWorkshop.furnaceEfficiency(getItem(1)));progress.set(1,5);progress.set(2,cook);progress.set(3,totalCook);if(dirty)save();}
    }

    /**
     * Refuses an unknown dimension, a position outside build height or the world border, or a spot
     * where the player's bounding box, moved there, would collide. The target chunk is loaded
     * before the collision test so it runs against real blocks. The menu is closed before the
     * teleport, and fall distance is reset afterwards.
     */
    public static boolean travel(ServerPlayer p,CompoundTag tag){if(!ArchitectHandService.capable(p))return false;ResourceKey<Level> key=ResourceKey.create(Registries.DIMENSION,Identifier.parse(tag.getStringOr("Dimension","")));ServerLevel world=p.level().getServer().getLevel(key);if(world==null){tell(p,"That dimension is unavailable.");return false;}double x=tag.getDoubleOr("X",0),y=tag.getDoubleOr("Y",0),z=tag.getDoubleOr("Z",0);BlockPos pos=BlockPos.containing(x,y,z);if(world.isOutsideBuildHeight(pos)||!world.getWorldBorder().isWithinBounds(pos)){tell(p,"That location is outside the world's bounds.");return false;}world.getChunkAt(pos);AABB box=p.getBoundingBox().move(x-p.getX(),y-p.getY(),z-p.getZ());if(!world.noCollision(p,box)){tell(p,"The saved location is obstructed. Clear it before returning.");return false;}p.closeContainer();PortPlayers.teleport(p,world,x,y,z,tag.getFloatOr("Yaw",0),tag.getFloatOr("Pitch",0));p.fallDistance=0;return true;}
    /**
     * A furnace is built only when one is cached or saved data exists (save always writes Slot0),
     * so players who never used one get none.
     */
    public static void tick(ServerPlayer p){if(FURNACES.containsKey(p.getUUID())||data(p,"HandFurnace").contains("Slot0"))oven(p).update();}
    /**
     * Saves before dropping so progress and slot contents survive.
     */
    public static void forget(ServerPlayer p){PortableFurnace furnace=FURNACES.remove(p.getUUID());if(furnace!=null)furnace.save();}
    /**
     * Saves every cached furnace, then empties the cache.
     */
    public static void clear(){for(PortableFurnace f:FURNACES.values())f.save();FURNACES.clear();}
    private HandWorkshop(){}
}
