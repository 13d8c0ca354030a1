package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Settles only the stock flight speed the mod itself forces during an encounter. */
public final class EncounterFlightSpeed {
    /**
     * Holds the flying speed a player had before it was clamped, so it can be restored later.
     */
    private static final PlayerSideCache<Float> PREVIOUS = new PlayerSideCache<>();

    private EncounterFlightSpeed() {
    }

    private static boolean supportedArmor(Player player) {
        return EncounterGearRules.armor(player);
    }

    /** True for a player in supported armor who takes part in an encounter. */
    public static boolean limited(Player player) {
        return supportedArmor(player) && encounter(player);
    }

    public static boolean encounter(Player player) {
        // Players that are not fully initialised yet never count as present.
        if (player.getAbilities() == null) {
            return false;
        }
        // A server player without a game mode or connection is still joining.
        if (player instanceof ServerPlayer initializing
                && (initializing.gameMode == null || initializing.connection == null)) {
            return false;
        }
        // Client-side players are skipped on their first tick.
        if (!(player instanceof ServerPlayer) && player.tickCount == 0) {
            return false;
        }
        if (!player.isAlive() || player.isCreative() || player.isSpectator()) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // On the server, taking part means ArenaSurvival reports an owner.
            return ArenaSurvival.owner(serverPlayer) != null;
        }
        // On the client, a live, non-dormant boss counts when the player is within its arena
        // radius plus 20 horizontally and under 96 blocks vertically.
        return !player.level().getEntitiesOfClass(ScorchedArchitectEntity.class,
                player.getBoundingBox().inflate(180.0),
                boss -> !boss.isRemoved()
                        && !boss.dormant()
                        && boss.visualPhase().stage() >= 0
                        && player.position().subtract(boss.arenaAnchor()).horizontalDistanceSqr()
                                <= Math.pow(boss.arenaRadius() + 20.0, 2.0)
                        && Math.abs(player.getY() - boss.arenaAnchor().y) < 96.0).isEmpty();
    }

    /** Whether stock flight boosts are suppressed for the player. */
    public static boolean suppressBoost(Player player) {
        return limited(player);
    }

    public static void settle(Player player) {
        float speed = player.getAbilities().getFlyingSpeed();
        if (limited(player)) {
            // Only speeds above the 0.05 stock value are saved, so repeated settles keep the
            // original, not 0.05.
            if (speed > 0.05F) {
                PREVIOUS.put(player, speed);
                set(player, 0.05F);
            }
            return;
        }
        // The saved speed is dropped even when not restored.
        Float previous = PREVIOUS.remove(player);
        // Never undo an unrelated vanilla/admin speed change made during a match.
        if (previous != null && speed == 0.05F && supportedArmor(player)) {
            set(player, previous);
        }
    }

    private static void set(Player player, float speed) {
        player.getAbilities().setFlyingSpeed(speed);
        // The server must push ability changes to the client itself.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.onUpdateAbilities();
        }
    }
}
