package com.dorrolia.scorchedarchitect.legacy;

import com.dorrolia.scorchedarchitect.client.mixin.LegacyHealthAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class LegacyExposure {
    private LegacyExposure() {}

    /**
     * Everything changed by the hit is saved first and put back in finally, even if m_6469_
     * throws. Only the damage itself and the result remain.
     */
    public static boolean damage(ServerPlayer player, float amount) {
        int invulnerableTime = player.f_19802_;
        int hurtTime = player.f_20916_;
        LegacyHealthAccess access = (LegacyHealthAccess) player;
        float lastHurt = access.architect$getLastHurt();
        Vec3 velocity = player.m_20184_();
        boolean hurtMarked = player.f_19864_;
        try {
            // Cleared so the current invulnerableTime cannot stop this hit.
            player.f_19802_ = 0;
            return player.m_6469_(new LegacyDamageSource("armor_exposure"), amount);
        } finally {
            player.f_19802_ = invulnerableTime;
            player.f_20916_ = hurtTime;
            access.architect$setLastHurt(lastHurt);
            player.m_20256_(velocity);
            player.f_19864_ = hurtMarked;
        }
    }
}
