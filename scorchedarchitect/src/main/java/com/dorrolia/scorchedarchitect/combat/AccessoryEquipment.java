/*
 * Takes items from two mod namespaces out of a player's Curios slots while a
 * ScorchedArchitectEntity fight is on, keeps them as NBT in the player's persistent data, and puts
 * them back later. Curios is reached only through reflection in slots(), and Slot reads and writes
 * each stack the same way. seal() records stacks in the ledger and empties their slots. restore()
 * returns stacks and keeps a ReturnPending ledger for anything it could not place. settle()
 * decides when restore must run, and clone() carries the ledger over to the new player object.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.mojang.logging.LogUtils;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.port.PortStacks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Escrows restricted items from Curios main and cosmetic accessory slots while the boss fight is active. */
public final class AccessoryEquipment {
    /**
     * The single persistent-data key that holds the whole ledger, read by every method here and
     * copied by clone().
     */
    private static final String KEY = "ArchitectAccessoryEscrow";
    /**
     * Static, so the failure warning is logged at most once for the life of the class.
     */
    private static boolean warned;

    /**
     * A slot is named by its group key plus the stack-list method, with an index into that list.
     * Reflection failures here become unchecked IllegalStateExceptions, which the catch in slots()
     * does not cover.
     */
    public record Slot(String name, int index, Object handler) {
        public ItemStack get() {
            try {
                return (ItemStack) handler.getClass().getMethod("getStackInSlot", int.class)
                        .invoke(handler, index);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Curios slot read failed", ex);
            }
        }
        public void set(ItemStack stack) {
            try {
                handler.getClass().getMethod("setStackInSlot", int.class, ItemStack.class)
                        .invoke(handler, index, stack);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Curios slot write failed", ex);
            }
        }
    }

    /** Enumerates main and cosmetic slots, empty or filled, through Curios' public API via reflection. */
    public static List<Slot> slots(ServerPlayer p) {
        // Without Curios this is empty, so seal() takes nothing and restore() sends every entry to
        // the main inventory.
        if (!ModList.get().isLoaded("curios")) return List.of();
        try {
            Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Optional<?> optional = (Optional<?>) api.getMethod("getCuriosInventory", LivingEntity.class)
                    .invoke(null, p);
            Object inventory = optional.orElse(null);
            if (inventory == null) return List.of();
            Class<?> inventoryApi = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            Class<?> stackApi = Class.forName("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");
            Map<?, ?> groups = (Map<?, ?>) inventoryApi.getMethod("getCurios").invoke(inventory);
            ArrayList<Slot> result = new ArrayList<>();
            for (Map.Entry<?, ?> e : groups.entrySet())
                for (String method : List.of("getStacks", "getCosmeticStacks")) {
                    Object handler = stackApi.getMethod(method).invoke(e.getValue());
                    // These lookups are only checks: a handler missing either method throws here,
                    // inside the catch, rather than later in Slot.get or Slot.set.
                    handler.getClass().getMethod("getStackInSlot", int.class);
                    handler.getClass().getMethod("setStackInSlot", int.class, ItemStack.class);
                    // For a group whose key prints as ring, with two main and two cosmetic slots,
                    // this yields ring/getStacks 0 and 1, then ring/getCosmeticStacks 0 and 1.
                    for (int i = 0; i < ((Number) handler.getClass().getMethod("getSlots").invoke(handler))
                            .intValue(); i++) result.add(new Slot(e.getKey() + "/" + method, i, handler));
                }
            return result;
        } catch (ReflectiveOperationException | LinkageError | ClassCastException failure) {
            if (!warned) {
                warned = true;
                LogUtils.getLogger().warn(
                        "Cannot access Curios equipment through its public equipment API", failure);
            }
            return List.of();
        }
    }

    /** Moves Mekanism and Draconic Evolution accessories into the ledger and clears their live slots. */
    public static void seal(ServerPlayer p, ScorchedArchitectEntity boss) {
        CompoundTag ledger = p.getPersistentData().getCompoundOrEmpty(KEY);
        // While an earlier return is still pending, nothing new is taken; the pending return is
        // retried instead.
        if (ledger.getBooleanOr("ReturnPending", false)) { restore(p); return; }
        // Entries are appended to the existing list, so calling seal again keeps what earlier
        // calls escrowed.
        ListTag entries = ledger.getListOrEmpty("Items");
        for (Slot slot : slots(p)) {
            ItemStack stack = slot.get();
            if (stack.isEmpty()) continue;
            Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // Because && binds tighter than ||, a stack is skipped when its id is null or matches
            // neither namespace; any namespace starting with mekanism passes.
            if (id == null || !id.getNamespace().startsWith("mekanism")
                    && !id.getNamespace().equals("draconicevolution")) continue;
            CompoundTag entry = new CompoundTag();
            entry.putString("Slot", slot.name());
            entry.putInt("Index", slot.index());
            entry.put("Item", PortStacks.save(stack, p.registryAccess()));
            entries.add(entry);
            ledger.put("Items", entries);
            ledger.store("Owner", UUIDUtil.CODEC, boss.getUUID());
            ledger.putString("Dimension", p.level().dimension().identifier().toString());
            // The ledger is stored before the slot is cleared, so the stack is recorded before it
            // leaves the slot.
            p.getPersistentData().put(KEY, ledger);
            slot.set(ItemStack.EMPTY);
        }
    }

    /** Restores recorded stacks, falling back to inventory and retaining anything that cannot be returned. */
    public static void restore(ServerPlayer p) {
        CompoundTag ledger = p.getPersistentData().getCompoundOrEmpty(KEY);
        if (ledger.isEmpty()) return;
        List<Slot> available = slots(p);
        ListTag remaining = new ListTag();
        for (Tag tag : ledger.getListOrEmpty("Items")) {
            CompoundTag entry = (CompoundTag) tag;
            ItemStack stack = PortStacks.parseOptional(p.registryAccess(),
                    entry.getCompoundOrEmpty("Item"));
            // A stack that parses as empty is not carried into remaining, so it leaves the ledger.
            if (stack.isEmpty()) continue;
            // Only the same slot name and index, and only if that slot is empty now, gets the
            // stack back; otherwise it falls to the main inventory.
            Optional<Slot> slot = available.stream()
                    .filter(s -> s.name().equals(entry.getStringOr("Slot", ""))
                            && s.index() == entry.getIntOr("Index", 0) && s.get().isEmpty()).findFirst();
            if (slot.isPresent()) slot.get().set(stack);
            else {
                // add() shrinks the stack by what fit, so a three-item stack with room for two
                // leaves one, which is saved back into a copy of its entry.
                p.getInventory().add(stack);
                if (!stack.isEmpty()) {
                    CompoundTag rest = entry.copy();
                    rest.put("Item", PortStacks.save(stack, p.registryAccess()));
                    remaining.add(rest);
                }
            }
        }
        // If anything is left, ReturnPending makes both settle() and seal() retry restore later.
        if (remaining.isEmpty()) p.getPersistentData().remove(KEY);
        else {
            ledger.put("Items", remaining);
            ledger.putBoolean("ReturnPending", true);
        }
        p.containerMenu.broadcastChanges();
    }

    public static void settle(ServerPlayer p) {
        CompoundTag ledger = p.getPersistentData().getCompoundOrEmpty(KEY);
        if (ledger.isEmpty()) return;
        // The owner is looked up only in the player's current level.
        Entity entity = ledger.read("Owner", UUIDUtil.CODEC).isPresent()
                ? p.level().getEntity(ledger.read("Owner", UUIDUtil.CODEC).orElseThrow()) : null;
        // Escrow is kept only while the owning architect is found here and EquipmentLaw.active
        // still holds; every other case returns the items.
        if (!(entity instanceof ScorchedArchitectEntity b) || !EquipmentLaw.active(b, p)
                || ledger.getBooleanOr("ReturnPending", false)) restore(p);
    }

    public static void clone(PlayerEvent.Clone e) {
        CompoundTag old = e.getOriginal().getPersistentData();
        // The copy goes across only if the new entity has no ledger yet, so a newer ledger is
        // never overwritten.
        if (old.contains(KEY) && !e.getEntity().getPersistentData().contains(KEY))
            e.getEntity().getPersistentData().put(KEY, old.getCompoundOrEmpty(KEY).copy());
    }
}
