// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerInteractEvent, written from the mod's callers.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

/** Forge's names for NeoForge's interaction events. */
public final class PlayerInteractEvent {
    private PlayerInteractEvent() {
    }

    public static class RightClickBlock extends net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock {
        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
            super(player, hand, pos, hitVec);
        }
    }
}
