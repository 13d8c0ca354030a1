/*
 * Deals armor_exposure damage to a server player while leaving its hit-state fields as they were.
 * It saves invulnerableTime, hurtTime, the mixin's last-hurt value, the velocity value and
 * hurtMarked, then zeroes invulnerableTime and applies the hit through m_6469_. All saved values
 * are restored in finally, even when that call throws.
 */
package com.dorrolia.scorchedarchitect.legacy;

import com.dorrolia.scorchedarchitect.client.mixin.LegacyHealthAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class LegacyExposure {
    private LegacyExposure() {}

    public static boolean damage(ServerPlayer player, float amount) {
        int invulnerableTime = player.invulnerableTime;
        int hurtTime = player.hurtTime;
        LegacyHealthAccess access = player instanceof LegacyHealthAccess a ? a : null; // null without a mixin runtime
        float lastHurt = access == null ? 0.0F : access.architect$getLastHurt();
        Vec3 velocity = player.m_20184_();
        boolean hurtMarked = player.hurtMarked;
        try {
            player.invulnerableTime = 0;
            // The result is m_6469_'s own boolean.
            return player.m_6469_(new LegacyDamageSource("armor_exposure"), amount);
        } finally {
            player.invulnerableTime = invulnerableTime;
            player.hurtTime = hurtTime;
            if (access != null) access.architect$setLastHurt(lastHurt);
            player.m_20256_(velocity);
            player.hurtMarked = hurtMarked;
        }
    }
}
