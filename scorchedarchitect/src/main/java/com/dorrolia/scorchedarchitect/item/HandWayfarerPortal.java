/*
 * Opens a short-lived rift in front of a server player that sends players and mobs walking through
 * its plane to a destination read from a tag. open finds clear ground ahead, spawns a
 * HorizonArrowEntity as the visible rift and records a Rift under the owner's UUID, replacing any
 * earlier one. It also holds a chunk ticket at the rift's center. tickServer runs every server
 * tick; it closes rifts after 400 ticks or when their visual dies, and after a 12-tick warm-up it
 * tests nearby entities for a crossing. The static maps are shared by all rifts, so a traveller's
 * cooldown applies at every rift.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.combat.AugmentCombat;
import com.dorrolia.scorchedarchitect.entity.HorizonArrowEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.port.PortTickets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class HandWayfarerPortal {
    /**
     * One rift per owner; putting a new rift under the same UUID replaces the old entry.
     */
    private static final Map<UUID, Rift> RIFTS=new LinkedHashMap<>();
    /**
     * Game time before which an entity may not travel through any rift; expired entries are pruned
     * at the end of each rift's pass in tickServer.
     */
    private static final Map<UUID,Long> COOLDOWNS=new HashMap<>();
    /**
     * previous keeps each entity's last bounding-box center for the crossing test, and retry keeps
     * the game time before which a failed travel is not attempted again; the destination tag is
     * copied when the rift is built.
     */
    private static final class Rift{final UUID owner;final ServerLevel level;final HorizonArrowEntity visual;final Vec3 center,normal;final CompoundTag target;final long start;final Map<UUID,Vec3> previous=new HashMap<>();final Map<UUID,Long> retry=new HashMap<>();
        Rift(ServerPlayer p,HorizonArrowEntity v,Vec3 c,Vec3 n,CompoundTag t){owner=p.getUUID();level=p.level();visual=v;center=c;normal=n;target=t.copy();start=level.getGameTime();}}

    public static boolean open(ServerPlayer p,CompoundTag destination){
        if(!ArchitectHandService.available(p,5)||!HandWorkshop.hasHand(p)||!ArchitectHandService.capable(p))return false;
        // Horizontal look direction; looking nearly straight up or down leaves a flattened vector
        // shorter than about 0.32, so it falls back to +Z.
        Vec3 forward=p.getLookAngle().multiply(1,0,1);if(forward.lengthSqr()<.1)forward=new Vec3(0,0,1);forward=forward.normalize();Vec3 foot=null;
        // Distances are tried in this order; the first spot whose player box, widened by 0.5 on x
        // and z, is loaded, inside the world border and free of collisions wins.
        for(double distance:new double[]{2.7,2.2,3.2,1.8}){Vec3 pos=p.position().add(forward.scale(distance));AABB box=p.getBoundingBox().move(pos.subtract(p.position())).inflate(.5,0,.5);if(p.level().hasChunkAt(BlockPos.containing(pos))&&p.level().getWorldBorder().isWithinBounds(box)&&p.level().noCollision(p,box)){foot=pos;break;}}
        if(foot==null){p.sendOverlayMessage(Component.literal("Make room in front of you for the Wayfarer rift."));return false;}
        // The player's previous rift is closed first so its chunk ticket is released before the
        // new one is held.
        forget(p);Vec3 center=foot.add(0,1.2,0);HorizonArrowEntity fx=new HorizonArrowEntity(EntityRegistry.HORIZON_ARROW.get(),p.level());fx.setOwner(p);fx.setPos(center);fx.setYRot(p.getYRot());fx.visual(0x72,0,400,1.25F);p.level().addFreshEntity(fx);
        // The ticket is taken at once; tickServer renews it every 20 ticks.
        RIFTS.put(p.getUUID(),new Rift(p,fx,center,forward,destination));hold(RIFTS.get(p.getUUID()));p.closeContainer();AugmentCombat.sound(p,"block.respawn_anchor.charge",.6F,.75F);return true;
    }

    @SubscribeEvent public static void serverTick(ServerTickEvent.Post event){tickServer();}
    /**
     * On an entity's first tick in range, before is null, so both ends equal now2 and only the
     * within-0.45-of-plane test can pass. A failed travel blocks retries for 20 ticks, and a
     * success sets a 40-tick global cooldown. Entities that leave the 4-block box are dropped from
     * previous and retry, so returning starts fresh.
     */
    public static void tickServer(){var it=RIFTS.values().iterator();while(it.hasNext()){Rift r=it.next();long now=r.level.getGameTime();if(now-r.start>=400||!r.visual.isAlive()){close(r);it.remove();continue;}if((now-r.start)%20==0)hold(r);if(now-r.start<12)continue;Set<UUID>seen=new HashSet<>();for(LivingEntity e:r.level.getEntitiesOfClass(LivingEntity.class,new AABB(r.center,r.center).inflate(4),HandWayfarerPortal::eligible)){UUID id=e.getUUID();seen.add(id);Vec3 now2=e.getBoundingBox().getCenter(),before=r.previous.put(id,now2);if(COOLDOWNS.getOrDefault(id,0L)>now||r.retry.getOrDefault(id,0L)>now||!crosses(r,before==null?now2:before,now2))continue;boolean travelled=e instanceof ServerPlayer player?HandWorkshop.travel(player,r.target):travelMob((Mob)e,r.target);if(travelled){COOLDOWNS.put(id,now+40);r.previous.remove(id);r.level.playSound(null,r.center.x,r.center.y,r.center.z,SoundEvents.ENDERMAN_TELEPORT,SoundSource.PLAYERS,.7F,.8F);}else r.retry.put(id,now+20);}r.previous.keySet().retainAll(seen);r.retry.keySet().retainAll(seen);COOLDOWNS.values().removeIf(cooldown->cooldown<=now);}}
    /**
     * Only players and Mob instances pass, which is what makes the (Mob) cast in tickServer hold
     * for non-players.
     */
    private static boolean eligible(LivingEntity e){return e.isAlive()&&!e.isSpectator()&&!e.isPassenger()&&(e instanceof ServerPlayer||e instanceof Mob)&&!(e instanceof ScorchedArchitectEntity);}
    /**
     * a and b are signed distances from the plane. When they differ in sign, the crossing point is
     * interpolated: a=0.3, b=-0.1 gives a fraction of 0.75. The crossing point must lie within 1.3
     * vertically and about 1.02 horizontally of the center.
     */
    private static boolean crosses(Rift r,Vec3 before,Vec3 now){double a=before.subtract(r.center).dot(r.normal),b=now.subtract(r.center).dot(r.normal);Vec3 crossing=now;if(a*b<=0&&Math.abs(a-b)>1e-4)crossing=before.lerp(now,a/(a-b));Vec3 lateral=crossing.subtract(r.center);double depth=lateral.dot(r.normal);Vec3 flat=lateral.subtract(r.normal.scale(depth));return(Math.abs(b)<.45||a*b<=0)&&Math.abs(flat.y)<1.3&&flat.multiply(1,0,1).lengthSqr()<1.05;}
    /**
     * Travel is refused, with false returned, for an unknown dimension, non-finite coordinates, a
     * spot outside build height or border, or a blocked target box. getChunkAt loads the chunk
     * before the collision test. Velocity and fall distance are cleared after the move.
     */
    private static boolean travelMob(Mob mob,CompoundTag tag){ResourceKey<Level> dimension=ResourceKey.create(Registries.DIMENSION,Identifier.parse(tag.getStringOr("Dimension","")));ServerLevel world=mob.level().getServer().getLevel(dimension);if(world==null)return false;double x=tag.getDoubleOr("X",0),y=tag.getDoubleOr("Y",0),z=tag.getDoubleOr("Z",0);Vec3 at=new Vec3(x,y,z);BlockPos pos=BlockPos.containing(at);if(!Double.isFinite(x)||!Double.isFinite(y)||!Double.isFinite(z)||world.isOutsideBuildHeight(pos)||!world.getWorldBorder().isWithinBounds(pos))return false;world.getChunkAt(pos);if(!world.noCollision(mob,mob.getBoundingBox().move(at.subtract(mob.position()))))return false;float yaw=tag.getFloatOr("Yaw",0),pitch=tag.getFloatOr("Pitch",0);Entity moved=mob.teleport(new TeleportTransition(world,at,Vec3.ZERO,yaw,pitch,TeleportTransition.PLACE_PORTAL_TICKET));if(moved==null)return false;moved.setDeltaMovement(Vec3.ZERO);moved.fallDistance=0;return true;}
    /**
     * Ticket keyed by the center's chunk and owner UUID string; release uses the same key so it
     * undoes this hold.
     */
    private static void hold(Rift r){PortTickets.hold(r.level,ChunkPos.containing(BlockPos.containing(r.center)),r.owner.toString());}
    private static void release(Rift r){PortTickets.release(r.level,ChunkPos.containing(BlockPos.containing(r.center)),r.owner.toString());}
    /**
     * Releases the ticket and removes the visual; callers remove the rift from RIFTS themselves.
     */
    private static void close(Rift r){release(r);if(r.visual.isAlive())r.visual.discard();}
    public static void forget(ServerPlayer p){Rift old=RIFTS.remove(p.getUUID());if(old!=null)close(old);}
    /**
     * Closes every rift and drops all cooldowns.
     */
    public static void clear(){for(Rift r:RIFTS.values())close(r);RIFTS.clear();COOLDOWNS.clear();}
    private HandWayfarerPortal(){}
}
