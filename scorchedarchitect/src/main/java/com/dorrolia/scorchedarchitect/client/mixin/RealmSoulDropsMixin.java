/*
 * Hooks ServerPlayer.die at three points: prepare at the start, commit plus the encounter kill
 * report just before dropAllDeathLoot, and cancel on return. A death that returns before reaching
 * the loot drop skips commit, and cancel still clears what prepare recorded.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.EncounterRecovery;
import com.dorrolia.scorchedarchitect.world.RealmSoulDrops;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class RealmSoulDropsMixin {

    @Inject(method = "die", at = @At("HEAD"))
    private void architect$remember(DamageSource cause, CallbackInfo callback) {
        RealmSoulDrops.prepare((ServerPlayer) (Object) this);
    }

    @Inject(method = "die", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;dropAllDeathLoot(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;)V"))
    private void architect$claim(DamageSource cause, CallbackInfo callback) {
        // Commit comes before EncounterRecovery.killed, and both run before any death loot is
        // dropped.
        RealmSoulDrops.commit((ServerPlayer) (Object) this);
        EncounterRecovery.killed((ServerPlayer) (Object) this, cause);
    }

    @Inject(method = "die", at = @At("RETURN"))
    private void architect$clear(DamageSource cause, CallbackInfo callback) {
        // Fires on every return from die, including after a commit, so no prepared state outlives
        // the call.
        RealmSoulDrops.cancel((ServerPlayer) (Object) this);
    }
}
