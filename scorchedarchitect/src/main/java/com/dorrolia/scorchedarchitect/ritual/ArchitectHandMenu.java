/*
 * A container menu with no item slots. Its five synced data slots describe the owner's hand. The
 * server copy, built with an owner, reads its values live from ArchitectHandService and
 * HandPassiveEffects. The client copy, built with a null owner, holds a SimpleContainerData that
 * the synced values fill. Button clicks take effect only on the server copy: ids 32 to 47 toggle
 * passive id-32, and every other id goes to ArchitectHandService.choose.
 */
package com.dorrolia.scorchedarchitect.ritual;

import com.dorrolia.scorchedarchitect.init.SovereignMenuRegistry;
import com.dorrolia.scorchedarchitect.item.ArchitectHandService;
import com.dorrolia.scorchedarchitect.item.HandPassiveEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/** Selector menu for the Architect's hand; its data slots mirror the owner's hand state. */
public final class ArchitectHandMenu extends AbstractContainerMenu {
    private final ServerPlayer owner;
    private final ContainerData data;

    public ArchitectHandMenu(int id, Inventory inventory) {
        this(id, inventory, null);
    }

    public ArchitectHandMenu(int id, Inventory inventory, ServerPlayer owner) {
        super(SovereignMenuRegistry.HAND.get(), id);
        this.owner = owner;
        // Index 0 is unlocked, 1 is selected, 3 is the pose mask and 4 is the disabled-passive
        // bits. Index 2 falls to the default and always reads 1 on the server.
        data = owner == null ? new SimpleContainerData(5) : new ContainerData() {
            @Override public int get(int index) {
                return switch (index) {
                    case 0 -> ArchitectHandService.unlocked(owner);
                    case 1 -> ArchitectHandService.selected(owner);
                    case 3 -> ArchitectHandService.mask(owner);
                    case 4 -> HandPassiveEffects.disabled(owner);
                    default -> 1;
                };
            }
            // Writes are ignored, so the server copy always reports the live values.
            @Override public void set(int index, int value) {}
            @Override public int getCount() { return 5; }
        };
        // Registering the slots lets broadcastChanges send changed values to the client copy.
        addDataSlots(data);
    }

    public boolean passiveEnabled(int pose) {
        // Example, pose 3: it needs bit 8 set in the mask, and it is enabled only while bit 8 is
        // clear in the disabled value. A disabled value of 8 turns it off.
        return available(pose) && (data.get(4) & 1 << pose) == 0;
    }

    public int unlocked() { return data.get(0); }
    public int selected() { return data.get(1); }
    public boolean available(int pose) {
        // Poses outside 0 to 15 are never available, and neither is any pose while index 2 reads
        // 0.
        return data.get(2) != 0 && pose >= 0 && pose < 16 && (data.get(3) & 1 << pose) != 0;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client copy checks only that the player is alive and not spectating. The server copy
        // also needs the same player and the hand still held.
        return player.isAlive() && !player.isSpectator()
                && (owner == null || player == owner && ArchitectHandService.holds(owner));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!(player instanceof ServerPlayer serverPlayer) || !stillValid(player)) return false;
        // Buttons 32 to 47 toggle passives; every other id chooses a hand option.
        if (id >= 32 && id < 48) {
            boolean enabled = HandPassiveEffects.toggle(serverPlayer, id - 32);
            // Pushes the new disabled bits straight away, so the client sees the toggle in the
            // same tick.
            broadcastChanges();
            return enabled;
        }
        return ArchitectHandService.choose(serverPlayer, id);
    }
}
