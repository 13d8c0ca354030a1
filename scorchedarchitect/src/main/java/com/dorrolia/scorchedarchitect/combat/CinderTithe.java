/*
 * Runs the tithe trial of the boss fight: each active player gets a personal route of five world
 * points to touch, tracked as a bitmask, while the boss fires telegraphed bolt volleys at anyone
 * still collecting. begin or tick enrolls players; tick records pickups, schedules and fires shots
 * and lands a timed hit; complete reports when every active player has all five. Routes and
 * pending shots are keyed by player UUID and snapshot serializes both for clients, with a snapshot
 * broadcast after each change.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.NetheriteBalance;
import com.dorrolia.scorchedarchitect.core.ObjectivePlacement;
import com.dorrolia.scorchedarchitect.core.ReleaseEdition;
import com.dorrolia.scorchedarchitect.core.TithePath;
import com.dorrolia.scorchedarchitect.entity.ArchitectBoltEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.item.EncounterEquipment;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;
import com.dorrolia.scorchedarchitect.network.TrialProgressPacket;
import com.dorrolia.scorchedarchitect.port.PortPlayers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class CinderTithe {
	private final ScorchedArchitectEntity boss;

	/**
	 * Bit i of mask is set once point i has been touched, so 31 means all five are done.
	 */
	private record Route(List<Vec3> points,int mask){
	}
	private final Map<UUID,Route> routes=new LinkedHashMap<>();
	/**
	 * A bolt volley aimed along from to to, fired on game tick at.
	 */
	private record Shot(Vec3 from,Vec3 to,long at){
	}
	/**
	 * At most one pending shot per player; scheduling a new one replaces it.
	 */
	private final Map<UUID,Shot> shots=new HashMap<>();

	public CinderTithe(ScorchedArchitectEntity boss){
		this.boss=boss;
	}

	public void clear(){
		routes.clear();
		shots.clear();
	}

	private void enroll(ServerPlayer p){
		// XOR with the UUID's low bits gives each player a different route from the same encounter
		// seed.
		long seed=boss.combat().patternSeed()^p.getUUID().getLeastSignificantBits();
		Vec3 rel=p.position().subtract(boss.arenaAnchor());
		// Path points are relative to the arena anchor, produced by one of two generators chosen
		// by the release edition flag.
		List<CinematicMath.Point>path=ReleaseEdition.VANILLA_FRIENDLY
			?NetheriteBalance.tithe(rel.x,rel.z,boss.arenaRadius(),seed)
			:TithePath.points(boss.arenaRadius(),seed);
		Vec3 body=boss.position().subtract(boss.arenaAnchor());
		// Each point goes through ObjectivePlacement.safe with the boss's relative position, then
		// is shifted back to world space by the anchor.
		List<Vec3>points=path.stream()
			.map(v->ObjectivePlacement.safe(v,boss.arenaRadius(),body.x,body.z,3.0))
			.map(v->boss.arenaAnchor().add(v.x(),v.y(),v.z()))
			.toList();
		// Re-enrolling replaces the route and resets its progress to zero.
		routes.put(p.getUUID(),new Route(points,0));
		TrialProgressPacket.send(boss,p,0,5);
	}

	public void begin(){
		clear();
		for(ServerPlayer p:boss.combat().activePlayers())enroll(p);
	}

	public void tick(int elapsed){
		for(ServerPlayer p:boss.combat().activePlayers()){
			// Players who become active mid-trial are enrolled on their first tick here and
			// clients get a fresh snapshot.
			if(!routes.containsKey(p.getUUID())){
				enroll(p);
				ArchitectNetwork.tracking(boss,SnapshotPacket.of(boss));
			}
			Route route=routes.get(p.getUUID());
			int mask=route.mask();
			// Assumes each route holds at least five points; pickup uses the player box grown 0.9
			// horizontally and 0.75 vertically.
			for(int i=0;i<5;i++){
				if((mask&(1<<i))==0&&p.getBoundingBox().inflate(0.9,0.75,0.9).contains(route.points().get(i))){
					mask|=1<<i;
					Vec3 at=route.points().get(i);
					p.level().sendParticles(p,ParticleTypes.SOUL_FIRE_FLAME,true,false,at.x,at.y,at.z,12,0.2,0.25,0.2,0.02);
					// Pitch rises with progress: the first point gives 0.85+0.13=0.98, the fifth
					// 0.85+0.65=1.5.
					PortPlayers.sound(p,SoundEvents.ITEM_PICKUP,SoundSource.PLAYERS,0.7f,0.85f+Integer.bitCount(mask)*0.13f);
				}
			}
			if(mask!=route.mask()){
				// Route is a record, so progress is saved by replacing it; the reward fires only
				// on the tick the mask first reaches 31.
				routes.put(p.getUUID(),new Route(route.points(),mask));
				TrialProgressPacket.send(boss,p,Integer.bitCount(mask),5);
				ArchitectNetwork.tracking(boss,SnapshotPacket.of(boss));
				if(mask==31)EncounterEquipment.reward(p);
			}
			// Every 54 elapsed ticks, starting at 0, a shot is aimed one block above the player's
			// current position and scheduled 28 game ticks ahead.
			if(mask!=31&&elapsed>=0&&elapsed%54==0){
				shots.put(p.getUUID(),new Shot(boss.coreStrikePoint(),p.position().add(0,1,0),boss.level().getGameTime()+28L));
				ArchitectNetwork.tracking(boss,SnapshotPacket.of(boss));
			}
			Shot shot=shots.get(p.getUUID());
			// The shot fires only on its exact scheduled game tick and is then dropped; a player
			// who finished meanwhile is spared the volley.
			if(shot!=null&&shot.at==boss.level().getGameTime()){
				if(mask!=31){
					Vec3 direction=shot.to.subtract(shot.from).normalize();
					// Three bolts fan out by turning the aim -0.18, 0 and 0.18 radians about the
					// vertical axis.
					for(float angle:new float[]{-0.18f,0f,0.18f})
						ArchitectBoltEntity.launch(boss,shot.from,direction.yRot(angle),0.9);
				}
				shots.remove(p.getUUID());
			}
			// On the last tick of the active window, players who have not finished take a
			// fracturing hit.
			if(elapsed==boss.attackTiming().active()-1&&mask!=31)
				EncounterDamage.fracturingHit(boss,p,0.38,9f);
		}
	}

	public boolean complete(){
		List<ServerPlayer>players=boss.combat().activePlayers();
		// False with no active players; routes of players who are no longer active are ignored.
		return !players.isEmpty()&&players.stream().allMatch(p->routes.containsKey(p.getUUID())&&routes.get(p.getUUID()).mask()==31);
	}

	public ListTag snapshot(){
		ListTag out=new ListTag();
		// LinkedHashMap keeps players in enrollment order, and shot fields are written only while
		// a shot is pending.
		for(var entry:routes.entrySet()){
			CompoundTag n=new CompoundTag();
			n.store("Player",UUIDUtil.CODEC,entry.getKey());
			n.putInt("Mask",entry.getValue().mask());
			ListTag points=new ListTag();
			for(Vec3 at:entry.getValue().points()){
				CompoundTag p=new CompoundTag();
				ParallelAssault.vector(p,"At",at);
				points.add(p);
			}
			n.put("Points",points);
			Shot shot=shots.get(entry.getKey());
			if(shot!=null){
				ParallelAssault.vector(n,"BoltFrom",shot.from());
				ParallelAssault.vector(n,"BoltTo",shot.to());
				n.putLong("BoltAt",shot.at());
			}
			out.add(n);
		}
		return out;
	}
}
