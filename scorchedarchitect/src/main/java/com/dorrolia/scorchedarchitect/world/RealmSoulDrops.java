/*
 * Moves a player's items out into the world when they die during a live boss fight in the arena
 * dimension, then squares their inventory on respawn. prepare snapshots every held, carried,
 * accessory and escrowed stack into a static map keyed by player UUID; commit or cancel must
 * follow, and commit takes that snapshot, spawns each stack as an invulnerable drop and writes
 * "Dropped" and "Owed" lists to the player's persistent data. The clone handler carries that
 * record to the new player, respawn deletes dropped copies and returns owed stacks, and login and
 * a 40-tick timer retry any owed stacks still left.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.combat.AccessoryEquipment;
import com.dorrolia.scorchedarchitect.combat.ArmorEscrowService;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.item.FracturedArmorItem;
import com.dorrolia.scorchedarchitect.item.PortItemData;
import com.dorrolia.scorchedarchitect.port.PortStacks;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class RealmSoulDrops {
    /**
     * Persistent-data key holding the "Dropped" and "Owed" lists between death and respawn.
     */
    private static final String KEY = "ArchitectRealmSoulDrops";
    /**
     * Snapshots taken by prepare and waiting for commit or cancel; held in memory only, so nothing
     * here survives a server restart.
     */
    private static final Map<UUID, List<ItemStack>> PENDING = new HashMap<>();
    private RealmSoulDrops() {}
    /**
     * True only in the arena dimension when some boss is not removed, alive, not dormant and not
     * in its finale phase, and the player is within its arena radius plus 20 blocks on the
     * horizontal plane.
     */
    public static boolean activeArena(ServerPlayer player) {
        if (!player.level().dimension().equals(WorldContent.ARENA)) return false;
        for (final Entity e : player.level().getAllEntities()) {
            if (e instanceof ScorchedArchitectEntity boss && !boss.isRemoved() && boss.isAlive()
                    && !boss.dormant() && !boss.encounter().phase().finale()) {
                // Height is ignored; with radius 30 the limit is 50, so a player 40 blocks off in
                // x and 30 in z gives 1600 + 900 = 2500, exactly on the edge, and counts.
                final Vec3 d = player.position().subtract(boss.arenaAnchor()); final double limit = boss.arenaRadius() + 20.0; if (d.x * d.x + d.z * d.z <= limit * limit) return true;
            }
        }
        return false;
    }
    public static void prepare(ServerPlayer player) {
        // Does nothing unless the config switch is on, the player is in survival or adventure mode
        // and activeArena holds, so pending later reports false for this player.
        if (!ArchitectConfig.SOULBOUND_DROPS.get() || player.isCreative() || player.isSpectator() || !activeArena(player)) return;
        final List<ItemStack> items = new ArrayList<>();
        // Fractured armor is left out of inventory slots, but accessory slots and escrow entries
        // are copied whatever their item.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) { final ItemStack s = player.getInventory().getItem(i); if (original(s)) items.add(s.copy()); }
        if (original(player.containerMenu.getCarried())) items.add(player.containerMenu.getCarried().copy());
        for (AccessoryEquipment.Slot slot : AccessoryEquipment.slots(player)) if (!slot.get().isEmpty()) items.add(slot.get().copy());
        // Escrow entries are parsed from their saved "Item" tag, so they count as owned items even
        // though they sit in no slot.
        for (String slotKey : List.of("ArchitectArmorEscrow", "ArchitectAccessoryEscrow")) for (Tag entry : player.getPersistentData().getCompoundOrEmpty(slotKey).getListOrEmpty("Items")) { final ItemStack stack = PortStacks.parseOptional(player.registryAccess(), ((CompoundTag) entry).getCompoundOrEmpty("Item")); if (!stack.isEmpty()) items.add(stack); }
        PENDING.put(player.getUUID(), items);
    }
    public static void cancel(ServerPlayer player) { PENDING.remove(player.getUUID()); }
    public static boolean pending(ServerPlayer player) { return PENDING.containsKey(player.getUUID()); }
    private static boolean original(ItemStack stack) { return !stack.isEmpty() && !(stack.getItem() instanceof FracturedArmorItem); }
    /**
     * Two stacks match when they have the same item and identical saved data once "count" is
     * removed, so 3 and 5 of one enchanted sword match but differently named ones do not.
     */
    private static boolean same(ServerPlayer player, ItemStack left, ItemStack right) { if (left.isEmpty() || right.isEmpty() || left.getItem() != right.getItem()) return false; final var a = PortStacks.save(left, player.registryAccess()); final var b = PortStacks.save(right, player.registryAccess()); a.remove("count"); b.remove("count"); return a.equals(b); }
    public static void commit(ServerPlayer player) {
        // Removing the entry first makes a second commit, or a commit after cancel, a no-op.
        final List<ItemStack> items = PENDING.remove(player.getUUID()); if (items == null) return;
        ArmorEscrowService.restore(player); AccessoryEquipment.restore(player);
        final ListTag moved = new ListTag(); final ListTag owed = new ListTag(); int index = 0;
        for (final ItemStack stack : items) {
            // A stack counts as bearer-selected when the text of its port item data contains
            // "soulbound" in any letter case.
            final boolean bearerSelection = PortItemData.has(stack) && PortItemData.read(stack).toString().toLowerCase(Locale.ROOT).contains("soulbound");
            // Stacks whose enchantments prevent equipment drops are simply taken from the player
            // with no drop spawned, unless marked soulbound.
            if (EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP) && !bearerSelection) { remove(player, stack); continue; }
            // spread the drops around the player in a spiral
            final double angle = index++ * 2.3999632297;
            final ItemEntity drop = new ItemEntity(player.level(), player.getX(), player.getY() + 0.35, player.getZ(), stack.copy());
            // Index 0 gets angle 0 and flies out at (0.16, 0.22, 0); index 1 gets about 2.40
            // radians, roughly (-0.12, 0.22, 0.11), so successive drops fan out around the player.
            drop.setDeltaMovement(Math.cos(angle) * 0.16, 0.22, Math.sin(angle) * 0.16);
            drop.setDefaultPickUpDelay(); drop.setExtendedLifetime(); drop.setPermanentlyInvulnerable(true);
            // Only a stack that actually spawned is taken from the player and logged as dropped;
            // if spawning fails and the player no longer holds the full count, the stack is logged
            // as owed so respawn can hand it back.
            if (deliver(player, drop)) { remove(player, stack); moved.add(PortStacks.save(stack, player.registryAccess())); } else if (!contains(player,stack)) owed.add(PortStacks.save(stack, player.registryAccess()));
        }
        // Replaces any earlier record under the key, even when both lists are empty.
        final CompoundTag data = new CompoundTag(); data.put("Dropped", moved); data.put("Owed", owed); player.getPersistentData().put(KEY, data);
        player.sendSystemMessage(Component.literal("Your soul resides in the Architect’s realm.").withStyle(ChatFormatting.DARK_RED));
        player.containerMenu.broadcastChanges();
    }
    /**
     * When the item supplies its own entity, that entity replaces the plain drop, copying its
     * motion, invulnerability and, for item entities, the pickup delay and long lifetime; the
     * result is whatever addFreshEntity returns.
     */
    private static boolean deliver(ServerPlayer player, ItemEntity drop) { final ServerLevel level = player.level(); final ItemStack stack = drop.getItem(); Entity entity = drop; if (stack.getItem().hasCustomEntity(stack)) { final Entity customEntity = stack.getItem().createEntity(level, drop, stack); if (customEntity != null && customEntity != drop) { entity = customEntity; drop.discard(); entity.setDeltaMovement(drop.getDeltaMovement()); entity.setPermanentlyInvulnerable(true); if (entity instanceof ItemEntity item) { item.setDefaultPickUpDelay(); item.setExtendedLifetime(); } } } return level.addFreshEntity(entity); }
    /**
     * Adds up matching counts across inventory, carried stack, accessory slots and both escrow
     * lists, then tests the total against the target's count.
     */
    private static boolean contains(ServerPlayer player, ItemStack target) { int count = 0; for (int i = 0; i < player.getInventory().getContainerSize(); i++) { final ItemStack stack = player.getInventory().getItem(i); if (same(player,stack,target)) count += stack.getCount(); } final ItemStack carried=player.containerMenu.getCarried(); if(same(player,carried,target)) count+=carried.getCount(); for(AccessoryEquipment.Slot slot:AccessoryEquipment.slots(player)) if(same(player,slot.get(),target)) count+=slot.get().getCount(); for(String key:List.of("ArchitectArmorEscrow","ArchitectAccessoryEscrow")) for(Tag entry:player.getPersistentData().getCompoundOrEmpty(key).getListOrEmpty("Items")){ final ItemStack stack=PortStacks.parseOptional(player.registryAccess(),((CompoundTag)entry).getCompoundOrEmpty("Item")); if(same(player,stack,target)) count+=stack.getCount(); } return count >= target.getCount(); }
    /**
     * Takes up to the target's count in order: inventory, carried stack, accessory slots, then
     * escrow entries. Accessory stacks are shrunk on a copy and written back through set. Each
     * escrow list is rebuilt from its non-empty entries and the key is deleted once the list is
     * empty.
     */
    private static void remove(ServerPlayer player, ItemStack target) { int remaining = target.getCount(); for (int i = 0; i < player.getInventory().getContainerSize() && remaining > 0; i++) { final ItemStack stack = player.getInventory().getItem(i); if (same(player,stack,target)) { final int removed = Math.min(remaining, stack.getCount()); stack.shrink(removed); remaining -= removed; } } final ItemStack carried=player.containerMenu.getCarried(); if(remaining>0&&same(player,carried,target)){ final int removed=Math.min(remaining,carried.getCount()); carried.shrink(removed); remaining-=removed; } for(AccessoryEquipment.Slot slot:AccessoryEquipment.slots(player)) if(remaining>0&&same(player,slot.get(),target)){ final ItemStack stack=slot.get().copy(); final int removed=Math.min(remaining,stack.getCount()); stack.shrink(removed); remaining-=removed; slot.set(stack); } for(String key:List.of("ArchitectArmorEscrow","ArchitectAccessoryEscrow")){ final CompoundTag data=player.getPersistentData().getCompoundOrEmpty(key); if(data.isEmpty()) continue; final ListTag kept=new ListTag(); for(Tag element:data.getListOrEmpty("Items")){ final CompoundTag entry=(CompoundTag)element; final ItemStack stack=PortStacks.parseOptional(player.registryAccess(),entry.getCompoundOrEmpty("Item")); if(remaining>0&&same(player,stack,target)){ final int removed=Math.min(remaining,stack.getCount()); stack.shrink(removed); remaining-=removed; } if(!stack.isEmpty()){ final CompoundTag copy=entry.copy(); copy.put("Item",PortStacks.save(stack,player.registryAccess())); kept.add(copy); } } if(kept.isEmpty())player.getPersistentData().remove(key); else data.put("Items",kept); } }
    /**
     * Only deaths copy the record; a return from the End keeps the same persistent data.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void clone(PlayerEvent.Clone event) { if (event.isWasDeath() && event.getEntity() instanceof ServerPlayer player) { final CompoundTag old = event.getOriginal().getPersistentData(); if (old.contains(KEY)) player.getPersistentData().put(KEY, old.getCompoundOrEmpty(KEY).copy()); } }
    /**
     * Deletes from the respawned player any stack already dropped, so it is not held twice, then
     * inserts owed stacks. Inventory.add shrinks each stack by what fit, so only leftovers are
     * kept. If some remain, "Dropped" is cleared so retryOwed may continue.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void respawn(PlayerEvent.PlayerRespawnEvent event) { if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer player)) return; final CompoundTag data = player.getPersistentData().getCompoundOrEmpty(KEY); if (data.isEmpty()) return; for (Tag entry : data.getListOrEmpty("Dropped")) remove(player, PortStacks.parseOptional(player.registryAccess(), (CompoundTag) entry)); final ListTag owed = data.getListOrEmpty("Owed"); final ListTag remaining = new ListTag(); for (Tag entry : owed) { final ItemStack stack = PortStacks.parseOptional(player.registryAccess(), (CompoundTag) entry); player.getInventory().add(stack); if (!stack.isEmpty()) remaining.add(PortStacks.save(stack, player.registryAccess())); } if (remaining.isEmpty()) player.getPersistentData().remove(KEY); else { data.put("Owed", remaining); data.put("Dropped", new ListTag()); } player.containerMenu.broadcastChanges(); }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) retryOwed(player); }
    @SubscribeEvent public static void tickPre(PlayerTickEvent.Pre event) { tick(event); }
    @SubscribeEvent public static void tickPost(PlayerTickEvent.Post event) { tick(event); }
    /**
     * Only the Post event maps to END, so the retry runs once every 40 ticks and never from the
     * Pre handler.
     */
    public static void tick(PlayerTickEvent event) { final Player tickPlayer = event instanceof PlayerTickEvent.Pre pre ? pre.getEntity() : ((PlayerTickEvent.Post) event).getEntity(); if ((event instanceof PlayerTickEvent.Pre ? TickPhase.START : TickPhase.END) == TickPhase.END && tickPlayer instanceof ServerPlayer player && player.tickCount % 40 == 0) retryOwed(player); }
    /**
     * Waits while "Dropped" is non-empty, so nothing is returned before respawn has removed the
     * dropped copies, and skips dead players. Leftovers are saved back and the key is cleared once
     * all fit.
     */
    private static void retryOwed(ServerPlayer player) { final CompoundTag data = player.getPersistentData().getCompoundOrEmpty(KEY); if (data.isEmpty() || !data.getListOrEmpty("Dropped").isEmpty() || !player.isAlive()) return; final ListTag remaining = new ListTag(); for (Tag entry : data.getListOrEmpty("Owed")) { final ItemStack stack = PortStacks.parseOptional(player.registryAccess(), (CompoundTag) entry); player.getInventory().add(stack); if (!stack.isEmpty()) remaining.add(PortStacks.save(stack, player.registryAccess())); } if (remaining.isEmpty()) player.getPersistentData().remove(KEY); else data.put("Owed", remaining); }
}
