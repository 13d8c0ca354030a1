// Stand-in for Forge's net.minecraftforge.event.entity.player.AttackEntityEvent, written from the mod's callers.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Forge's name for NeoForge's AttackEntityEvent. */
public class AttackEntityEvent extends net.neoforged.neoforge.event.entity.player.AttackEntityEvent {
    public AttackEntityEvent(Player player, Entity target) {
        super(player, target);
    }
}
