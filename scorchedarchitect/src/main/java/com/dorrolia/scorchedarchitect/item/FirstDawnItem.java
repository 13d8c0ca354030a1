/*
 * Defines a glinting, single-stack epic item whose server-side use sends the player home through
 * ArenaTravel.leave, or shows a message when that is refused.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.port.PortItems;
import com.dorrolia.scorchedarchitect.port.PortUse;
import com.dorrolia.scorchedarchitect.world.ArenaTravel;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Leaves the arena when no active boss fight remains; server-side, with a cooldown. */
public final class FirstDawnItem extends Item {
    public FirstDawnItem() {
        super(PortItems.properties("first_dawn").stacksTo(1).fireResistant().rarity(Rarity.EPIC));
    }

    @Override public boolean isFoil(ItemStack stack) { return true; }

    /**
     * The client does nothing and just reports success. On the server, the player must be in the
     * arena dimension with no architect inside the box spanning x and z −100 to 100 over the full
     * height that is present, not dormant and not in a finale phase; finale-phase bosses do not
     * block leaving. The 80-tick cooldown is applied only when the player actually leaves, and the
     * message also appears outside the arena.
     */
    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide() || !(player instanceof ServerPlayer p))
            return PortUse.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
        if (level.dimension().equals(WorldContent.ARENA) && p.level().getEntitiesOfClass(ScorchedArchitectEntity.class,
            new AABB(-100, level.getMinY(), -100, 100, level.getMaxY() + 1, 100),
            b -> !b.isRemoved() && !b.dormant() && !b.encounter().phase().finale()).isEmpty()) {
            ArenaTravel.leave(p);
            player.getCooldowns().addCooldown(BuiltInRegistries.ITEM.getKey(this), 80);
        } else {
            p.sendOverlayMessage(Component.literal("The First Dawn opens a way home only when the summit is at peace."));
        }
        return PortUse.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }
}
