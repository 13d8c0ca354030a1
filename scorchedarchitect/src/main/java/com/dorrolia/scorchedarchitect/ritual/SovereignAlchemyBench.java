/*
 * Runs an alchemy ritual in a six-slot container tied to a ledger site. Slot 0 holds the item,
 * slots 1 and 2 hold the side books, slot 5 receives the output, and slots 3 and 4 are only
 * emptied back to players. preview computes the would-be output. action starts a ritual by
 * snapshotting every slot, and tick then advances age once per server tick, cancelling on any slot
 * change or broken structure until finish writes the output. Progress and status reach menus
 * through data(), and every change marks the owning ledger dirty so save and load can persist it.
 */
package com.dorrolia.scorchedarchitect.ritual;

import com.dorrolia.scorchedarchitect.core.AugmentCatalog;
import com.dorrolia.scorchedarchitect.core.SovereignRitualBlueprint;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;
import com.dorrolia.scorchedarchitect.item.HandAugments;
import com.dorrolia.scorchedarchitect.port.PortStacks;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public final class SovereignAlchemyBench extends SimpleContainer {
    /**
     * owner is the ledger holding this bench; setChanged marks it dirty, and both action and tick
     * refuse to run while owner.busy(site) is true.
     */
    final ServerLevel level; final SovereignPedestalLedger owner; public final SovereignPedestalLedger.Site site;
    /**
     * age is 0 when idle and counts from 1 during a ritual; reserved is the slot snapshot taken at
     * start and is null while idle; author is the starter's UUID.
     */
    private int age, message, mode; private boolean valid = true; private UUID author; private ItemStack[] reserved;
    public SovereignAlchemyBench(ServerLevel level, SovereignPedestalLedger owner, SovereignPedestalLedger.Site site) { super(6); this.level = level; this.owner = owner; this.site = site; }
    public BlockPos center() {
        return SovereignPedestalLedger.transform(site.origin(), site.turn(), 0, 5, 0);
    }
    public boolean busy() { return age > 0; }
    public int age() { return age; }
    public int mode() { return mode; }
    /**
     * Mode 2 takes 144 ticks and any other mode takes 96; since age starts at 1, a mode 1 ritual
     * finishes after 95 ticks.
     */
    public int duration() { return mode == 2 ? 144 : 96; }
    /**
     * Index 0 reads age, index 1 reads message and any other index reads mode; writes from the
     * menu side are ignored.
     */
    public ContainerData data() { return new ContainerData() { public int get(int i){return i==0?age:i==1?message:mode;} public void set(int i,int v){} public int getCount(){return 3;}}; }
    /**
     * Forwarding to the owner means every slot or state change is saved with the ledger.
     */
    @Override public void setChanged(){ super.setChanged(); if (owner     != null) owner.setDirty(); }
    @Override
    public boolean stillValid(Player player) {
        // The player must be in the same level and within 8 blocks of the center block's middle
        // (64 is the squared distance), and the lodestone must still stand.
        var at = center();
        return valid && player.isAlive() && !player.isSpectator() && player.level() == level
            && player.distanceToSqr(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5) < 64
            && level.getBlockState(at).is(Blocks.LODESTONE);
    }
    public boolean prepared() {
        return true;
    }
    private ItemStack result() {
        return preview(getItem(0), getItem(1), getItem(2), level);
    }
    /**
     * Used by the start check, finish and load, so a ritual only starts, completes or resumes when
     * this returns a non-empty stack.
     */
    public static ItemStack preview(ItemStack item, ItemStack left, ItemStack right, Level level) {
        if (item.is(ItemRegistry.ARCHITECTS_HAND.get())) return HandAugments.install(item, left, right);
        if (item.is(Items.ENCHANTED_BOOK)) {
            // An enchanted book in slot 0 absorbs each non-empty side book in turn, left then
            // right. A single failed fusion empties the whole result, and with no side books there
            // is nothing to produce.
            ItemStack merged = item.copy(); for (ItemStack book : new ItemStack[]{left, right}) if (!book.isEmpty()) {
                merged = AugmentEnchantments.fusion(merged, book, level);
                if (merged.isEmpty()) {
                    return ItemStack.EMPTY;
                }
            }
            return left.isEmpty() && right.isEmpty() ? ItemStack.EMPTY : merged;
        }
        if (left.isEmpty() || right.isEmpty()) {
            // Reached with at most one side book. With no item, or with an item but no books, the
            // only recipe left is fusing the item's own runes.
            if (item.isEmpty() || (left.isEmpty() && right.isEmpty())) {
                if (item.isEmpty()) {
                    return ItemStack.EMPTY;
                }
                var runes = AugmentEnchantments.runes(item);
                // The item needs exactly two runes, AugmentCatalog.fuse must know the pair, and
                // the fused rune's family must equal the item's.
                if (runes.size() != 2) {
                    return ItemStack.EMPTY;
                }
                var fused = AugmentCatalog.fuse(runes.get(0), runes.get(1));
                if (fused == null || AugmentEnchantments.family(item) != fused.family()) {
                    return ItemStack.EMPTY;
                }
                ItemStack copy = item.copy();
                var data = AugmentEnchantments.levels(copy);
                // Both source runes leave the copy's levels map and the fused rune enters at level
                // 1, so two runes always become one.
                for (var original : runes) data.remove("scorchedarchitect:" + original.id());
                data.put("scorchedarchitect:" + fused.id(), 1);
                AugmentEnchantments.replace(copy, data, level);
                return copy;
            }
            // An item with exactly one side book has that book applied directly.
            return AugmentEnchantments.applyBook(item, left.isEmpty() ? right : left, level);
        }
        ItemStack fusion = AugmentEnchantments.fusion(left, right, level);
        // The two books are fused first. An empty slot 0 yields the fused book itself; otherwise a
        // failed fusion gives empty and a successful one is applied to the item.
        return item.isEmpty() ? fusion : fusion.isEmpty() ? ItemStack.EMPTY : AugmentEnchantments.applyBook(item, fusion, level);
    }
    /**
     * Returns slots 3 and 4 to the player, dropping what does not fit; skipped while busy so the
     * snapshot still matches.
     */
    public void refundLegacyMaterials(ServerPlayer player) {
        if (busy()) return;
        for (int slot = 3; slot <= 4; slot++) {
            ItemStack material = removeItemNoUpdate(slot); if (!material.isEmpty()) if (!player.getInventory().add(material)) player.drop(material, false, Prediction.SERVER_ONLY);
        }
        setChanged();
    }
    public boolean action(ServerPlayer player, int button) {
        if (!stillValid(player) || busy()) return false;
        // Button 3 cycles the output if slot 5 holds one, else the slot 0 item, and works even
        // with slot 5 occupied.
        if (button == 3) {
            ItemStack target = getItem(5).isEmpty() ? getItem(0) : getItem(5);
            boolean changed = AugmentEnchantments.cycle(target);
            if (changed) { message = 9; setChanged(); }
            return changed;
        }
        // The other buttons need slot 5 empty: 2 extracts, and 1 starts unless the ledger reports
        // the site busy.
        if (!getItem(5).isEmpty()) return false; if (button == 2) return extract(player); if (button != 1 || owner.busy(site)) return false;
        if (result().isEmpty()) { message = 3; return false; }
        // Mode 1 is a non-book item with exactly one side book, e.g. a sword plus one book runs 96
        // ticks; rune fusion and two-book recipes are mode 2.
        mode = !getItem(0).is(Items.ENCHANTED_BOOK) && (getItem(1).isEmpty() || getItem(2).isEmpty())
            && (!getItem(1).isEmpty() || !getItem(2).isEmpty()) ? 1 : 2;
        reserved = new ItemStack[6]; for (int slot = 0; slot < 6; slot++) reserved[slot]    = getItem(slot).copy();
        // Menus of all viewers of this bench are closed so slots cannot be edited mid-ritual.
        age = 1; message = 0; author = player.getUUID(); setChanged(); for (var viewer : level.players()) if (viewer.containerMenu instanceof SovereignAlchemyMenu menu && menu.bench() == this) viewer.closeContainer(); owner.sync(); return true;
    }
    /**
     * Needs both side slots empty and one empty main-inventory slot (0 to 35) per returned book,
     * all counted before anything changes.
     */
    private boolean extract(ServerPlayer player) {
        if (getItem(0).isEmpty() || !getItem(1).isEmpty() || !getItem(2).isEmpty()) return false;
        var books = new ArrayList<>(AugmentEnchantments.extractBooks(getItem(0), level)); books.addAll(HandAugments.split(getItem(0)));
        if (books.isEmpty()) { message = 4; return false; } int free = 0;
        for (int slot = 0; slot < 36; slot++) if (player.getInventory().getItem(slot).isEmpty()) free++;
        if (free < books.size()) { message = 5; return false; }
        // An enchanted book is consumed entirely; any other item moves to slot 5 with its augment
        // enchantments cleared and hand level set to 0.
        ItemStack stripped = getItem(0).is(Items.ENCHANTED_BOOK) ? ItemStack.EMPTY : getItem(0).copy();
        if (!stripped.isEmpty()) { AugmentEnchantments.replace(stripped, Map.of(), level); HandAugments.set(stripped, 0); }
        setItem(0, ItemStack.EMPTY); setItem(5, stripped);
        for (var book : books) if (!player.getInventory().add(book)) player.drop(book, false, Prediction.SERVER_ONLY);
        message = 6; setChanged(); owner.sync(); return true;
    }
    /**
     * Ends the ritual but leaves every input in place.
     */
    private void cancel() { age = 0; reserved = null; message = 7; setChanged(); }
    public void tick() {
        // An unloaded center chunk pauses everything; a missing lodestone removes the bench and
        // drops its items.
        if (!valid || !level.hasChunkAt(center())) return; if (!level.getBlockState(center()).is(Blocks.LODESTONE)) { remove(); return; } if (!busy()) return;
        if (owner.busy(site)) { cancel(); return; }
        int minimum = SovereignRitualBlueprint.minimum(0) - 1; int maximum = SovereignRitualBlueprint.maximum(0) + 1;
        // The blueprint extent plus one block of margin is shifted into chunk coordinates (+ binds
        // tighter than >>, e.g. (33 - 2) >> 4 = 1). Any unloaded chunk returns before age
        // advances, so the ritual waits rather than cancels.
        for (int x = site.origin().getX() + minimum >> 4; x <= site.origin().getX() + maximum >> 4; x++) for (int z = site.origin().getZ() + minimum >> 4; z <= site.origin().getZ() + maximum >> 4; z++) if (!level.hasChunkAt(new BlockPos(x * 16, site.origin().getY(), z * 16))) return;
        for (int slot = 0; slot < 6; slot++) if (!ItemStack.matches(getItem(slot), reserved[slot])) { cancel(); return; }
        // The structure is rechecked every 20 ticks, not every tick.
        if (age % 20 == 0 && !SovereignPedestalLedger.matches(level, site)) { cancel(); return; }
        if (age == 20 || (mode == 2 && age == 75)) sound("block.respawn_anchor.charge", 0.45F, mode == 2 ? 0.65F : 1F);
        // Climax sound at 78% of the duration: ceil(96 × 0.78) = 75 in mode 1, ceil(144 × 0.78) =
        // 113 in mode 2.
        if (age == (int) Math.ceil(duration() * 0.78)) sound(mode == 2 ? "entity.generic.explode" : "entity.blaze.shoot", mode == 2 ? 0.55F : 0.45F, mode == 2 ? 1.2F : 1.4F);
        // age is compared after the increment, so finish runs on the tick age reaches the
        // duration.
        if (++age >= duration()) finish(); setChanged();
    }
    private void sound(String id, float loudness, float pitch) {
        var sound = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("minecraft:" + id));
        if (sound != null) level.playSound(null, center(), sound, SoundSource.BLOCKS, loudness, pitch);
    }
    private void finish() {
        // The output is recomputed from the current slots and the structure is checked once more;
        // a failure cancels and keeps the inputs.
        ItemStack output = result(); if (output.isEmpty() || !prepared() || !SovereignPedestalLedger.matches(level, site)) { cancel(); return; }
        setItem(5, output); setItem(0, ItemStack.EMPTY); setItem(1, ItemStack.EMPTY); setItem(2, ItemStack.EMPTY);
        age = 0; reserved = null; message = 8; setChanged();
        // Discovery runs only if the author is online when the ritual finishes.
        var player = author == null ? null : level.getServer().getPlayerList().getPlayer(author); if (player     != null) AugmentEnchantments.discover(player, output); owner.sync();
    }
    public void remove() {
        // The valid flag makes removal run once; contents drop at the center before the ledger
        // drops this bench.
        if (!valid) return; valid = false; age = 0; reserved = null; Containers.dropContents(level, center(), this); owner.removeAlchemy(this); owner.sync();
    }
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag(); tag.putLong("Origin", site.origin().asLong()); tag.putInt("Turn", site.turn()); tag.putInt("Age", age); tag.putInt("Mode", mode); tag.putInt("Message", message); if (author != null) tag.putString("Author", author.toString());
        // Only non-empty slots get an Item key; missing keys load back as empty stacks.
        for (int slot = 0; slot < 6; slot++) if (!getItem(slot).isEmpty()) tag.put("Item" + slot, PortStacks.save(getItem(slot), level.registryAccess())); return tag;
    }
    public void load(CompoundTag tag) {
        // Mode is read before the check below because duration() depends on it.
        for (int slot = 0; slot < 6; slot++) setItem(slot, PortStacks.parseOptional(level.registryAccess(), tag.getCompoundOrEmpty("Item" + slot))); age = tag.getIntOr("Age", 0); mode = tag.getIntOr("Mode", 0); message = tag.getIntOr("Message", 0); author = tag.getStringOr("Author", "").isEmpty() ? null : UUID.fromString(tag.getStringOr("Author", ""));
        // A saved ritual resumes only if it was mid-run, still yields a result and has an empty
        // output slot; the snapshot is retaken from the loaded slots, and anything else resets age
        // to 0.
        if (age > 0 && age < duration() && prepared() && !result().isEmpty() && getItem(5).isEmpty()) { reserved = new ItemStack[6]; for (int slot = 0; slot < 6; slot++) reserved[slot]    = getItem(slot).copy(); }
        else age = 0;
    }
}
