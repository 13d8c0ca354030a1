/*
 * Manages the wall entities of the boss's Dyson wall phase and pushes back and damages actors near
 * the walls or the boss core. begin spawns and tracks the walls, tick runs over the given actors
 * each game tick, and clear discards everything; begin calls clear first, so walls never double
 * up.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.core.DysonWallMath;
import com.dorrolia.scorchedarchitect.core.HazardMath;
import com.dorrolia.scorchedarchitect.entity.DysonWallEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

public final class DysonWalls {
	private final ScorchedArchitectEntity boss;
	private final List<DysonWallEntity>pieces=new ArrayList<>();
	private final Map<UUID,Long>contact=new HashMap<>();

	public DysonWalls(ScorchedArchitectEntity entity){
		boss=entity;
	}

	public void begin(){
		clear();
		if(!(boss.level() instanceof ServerLevel level))return;
		// 3 waves of 72 segments; only cells that exist in the current layout get a wall.
		for(int w=0;w<3;w++)for(int s=0;
					s<72;s++){
			// DysonWallMath.cell returns null for slots absent from this layout, which depends on
			// the pattern seed and the boss's current angle.
			if(DysonWallMath.cell(boss.arenaRadius(),
						HazardMath.waveStart(boss.combat().patternSeed(),w),w,s,
						boss.combat().angle(),boss.combat().patternSeed())==null)continue;
			DysonWallEntity e=EntityRegistry.DYSON_WALL.get().create(level,EntitySpawnReason.TRIGGERED);
			if(e!=null){
				e.bind(boss,w,s);
				// Only walls the level accepted are tracked, so clear discards exactly what was
				// spawned.
				if(level.addFreshEntity(e))pieces.add(e);
			}
		}
	}

	public void clear(){
		for(DysonWallEntity e:pieces)e.discard();
		pieces.clear();
		contact.clear();
	}

	public void tick(List<LivingEntity> actors){
		long now=boss.level().getGameTime();
		for(var a:actors){
			// Skips invalid actors, actors held by a cinematic, and those in another level.
			if(!EncounterDamage.valid(a)||CinematicService.isHeld(a)||
						CinematicService.tableauHeld(a)||a.level()!=boss.level())continue;
			boolean touched=false;
			for(var wall:pieces){
				if(wall.isRemoved()||!wall.colliding())continue;
				// Walls count only while colliding; the hitbox is widened 0.75 horizontally, not
				// vertically.
				if(wall.getBoundingBox().inflate(0.75,0,0.75).intersects(
						a.getBoundingBox())){
					touched=true;
					break;
				}
			}
			if(touched){
				Vec3 inward=boss.position().subtract(a.position()).multiply(1,0,1).
						normalize();
				// normalize yields a zero vector when the actor stands on the boss's vertical
				// axis, so no push is applied then.
				if(inward.lengthSqr()>.5){
					a.move(MoverType.SELF,inward.scale(.7));
					// Inward velocity is 0.8 while downward speed is capped at 0.12; players also
					// get an explicit motion packet every fourth tick.
					a.setDeltaMovement(inward.scale(.8).add(0,Math.max(-.12,a.getDeltaMovement().y),0));
					a.syncVelocity=true;
					if(a instanceof ServerPlayer p&&now%4==0)
						p.connection.send(new ClientboundSetEntityMotionPacket(a));
				}
			}
			// Core contact damage, at most once every 20 ticks per actor.
			if(boss.corePart.getBoundingBox().inflate(.45).intersects(a.getBoundingBox())&&
						now-contact.getOrDefault(a.getUUID(),now-21)>=20){
				contact.put(a.getUUID(),now);
				EncounterDamage.hit(boss,a,.38,9f,false);
			}
		}
	}
}
