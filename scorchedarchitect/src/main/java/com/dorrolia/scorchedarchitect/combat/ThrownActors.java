/*
 * Lets a server-side launch carry a mob through the air as a plain falling body. launch saves the
 * mob's NoAI and NoGravity flags once under a persistent tag, then turns AI and gravity on. The
 * post-tick handler counts ticks under that tag and keeps AI and gravity on while the mob is
 * airborne. When the throw ends, it restores the saved flags and removes the tag.
 */
package com.dorrolia.scorchedarchitect.combat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Gives a launched mob ordinary projectile motion until it lands. */
@EventBusSubscriber(modid = "scorchedarchitect")
public final class ThrownActors {
    private static final String KEY = "ArchitectLaunchPhysics";

    private ThrownActors() {
    }

    public static void launch(LivingEntity actor, Vec3 velocity) {
        if (actor.level().isClientSide() || !actor.isAlive()) return;
        if (actor instanceof Mob mob) {
            CompoundTag data = actor.getPersistentData();
            // Flags are saved only on the first launch, so a relaunch in mid-flight does not
            // record the temporary launch settings as the originals.
            if (!data.contains(KEY)) {
                CompoundTag saved = new CompoundTag();
                saved.putBoolean("NoAI", mob.isNoAi());
                saved.putBoolean("NoGravity", actor.isNoGravity());
                saved.putInt("Age", 0);
                data.put(KEY, saved);
            } else {
                // A repeat launch restarts the age of the existing throw and
                // keeps the originally saved flags.
                data.getCompoundOrEmpty(KEY).putInt("Age", 0);
            }
            mob.setNoAi(false);
            mob.getNavigation().stop();
            actor.setNoGravity(false);
        }
        actor.setDeltaMovement(velocity);
        actor.syncVelocity = true;
        // Resetting fall distance means landing damage counts only the fall after launch.
        actor.fallDistance = 0.0;
        // Players steer their own motion on the client, so the new velocity is also sent to them
        // directly.
        if (actor instanceof ServerPlayer p)
            p.connection.send(new ClientboundSetEntityMotionPacket(actor));
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity actor)) return;
        if (actor.level().isClientSide()
                || !(actor instanceof Mob mob)
                || !actor.getPersistentData().contains(KEY)) return;
        CompoundTag data = actor.getPersistentData()
                .getCompoundOrEmpty(KEY);
        int age = data.getIntOr("Age", 0) + 1;
        data.putInt("Age", age);
        // The throw ends when the mob dies, is removed or mounts. It also ends once the mob
        // touches ground or water after the first 6 ticks, a grace period that keeps a launch from
        // the ground from ending at once, and in any case at 240 ticks.
        if (!actor.isAlive() || actor.isRemoved() || actor.isPassenger()
                || (age > 6 && (actor.onGround() || actor.isInWater()))
                || age > 240) {
            mob.setNoAi(data.getBooleanOr("NoAI", false));
            actor.setNoGravity(data.getBooleanOr("NoGravity", false));
            actor.getPersistentData().remove(KEY);
        } else {
            mob.setNoAi(false);
            // Ordinary gravity while airborne; the saved flag returns on landing.
            actor.setNoGravity(false);
            // Navigation is held off only for the first 31 ticks of the throw.
            if (age < 32) mob.getNavigation().stop();
        }
    }
}
