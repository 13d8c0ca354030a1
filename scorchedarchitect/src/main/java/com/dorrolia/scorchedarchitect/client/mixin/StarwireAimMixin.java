/*
 * Both client destroy-block hooks feed one throttled routine that asks StarwireMining for a packet
 * and forwards it through ArchitectNetwork. Two unique fields on the game mode instance remember
 * the last packet sent and the game time it went out. Every call compares the new packet against
 * them to decide whether to send again.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.StarwireAimPacket;
import com.dorrolia.scorchedarchitect.world.StarwireMining;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sends the starwire aim target to the server while the client mines a block. A packet goes out when mining starts,
 * when the aim changes, or every four game ticks.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class StarwireAimMixin {
    /**
     * Last packet sent; null means the next non-null packet is sent at once.
     */
    @Unique
    private StarwireAimPacket architect$last;

    /**
     * Game time of the last send, which starts at zero.
     */
    @Unique
    private long architect$sent;

    @Inject(method = "startDestroyBlock", at = @At("HEAD"))
    private void architect$start(BlockPos pos, Direction face, CallbackInfoReturnable<Boolean> ci) {
        // Passing true forces a send at the start of mining, whatever the throttle state.
        architect$aim(pos, true);
    }

    @Inject(method = "continueDestroyBlock", at = @At("HEAD"))
    private void architect$continue(BlockPos pos, Direction face, CallbackInfoReturnable<Boolean> ci) {
        architect$aim(pos, false);
    }

    @Unique
    private void architect$aim(BlockPos pos, boolean start) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Acts only when the crosshair's block hit is the block being mined, so calls for any
        // other position are ignored.
        if (!(mc.hitResult instanceof BlockHitResult hit) || !hit.getBlockPos().equals(pos)) return;
        StarwireAimPacket packet = StarwireMining.packet(mc.level, pos, mc.player, hit.getLocation());
        // Clearing the last packet here makes the next valid aim send immediately.
        if (packet == null) {
            architect$last = null;
            return;
        }

        long now = mc.level.getGameTime();
        // Example: a packet is sent at time 100, and later packets have the same pos, bits and
        // material. Calls at 101 to 103 are skipped, and the call at 104 sends because 104 - 100
        // >= 4.
        if (start || architect$last == null || !architect$last.pos().equals(pos)
                || architect$last.bits() != packet.bits() || architect$last.material() != packet.material()
                || now - architect$sent >= 4L) {
            ArchitectNetwork.sendToServer(packet);
            architect$last = packet;
            architect$sent = now;
        }
    }

}
