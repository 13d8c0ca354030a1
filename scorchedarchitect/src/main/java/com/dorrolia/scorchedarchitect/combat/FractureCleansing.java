/*
 * Runs the armor-fracture cleansing circle. A boss marks a player, which stores a record under one
 * persistent-data key: owner UUID, encounter epoch, start time, circle centre and channel count.
 * The per-tick handler re-applies the fracture effect and counts consecutive ticks spent inside
 * the circle. Once it reaches CHANNEL, or the boss, epoch or player stops qualifying, clear
 * removes the record and effect and restores escrowed armor. Other code reads the records through
 * snapshot, blocksBody and startedAt.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.FireStorm;
import com.dorrolia.scorchedarchitect.core.ObjectivePlacement;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Cleansing circle a player channels in to restore armor after a fracture. */
public final class FractureCleansing {
	/**
	 * Consecutive player ticks needed inside the circle, counted once per tick because only the
	 * END phase proceeds.
	 */
	public static final int CHANNEL = 24;
	public static final double RADIUS = 2.5;
	private static final String KEY = "ArchitectCleansing";
	private FractureCleansing() {}
	public static boolean bound(ServerPlayer p) {return p.getPersistentData().getCompoundOrEmpty(KEY).read("Owner", UUIDUtil.CODEC).isPresent();}
	/**
	 * Returns the earlier of fallback and the stored start, e.g. fallback 500 with Started 420
	 * gives 420; with no record it returns fallback.
	 */
	public static long startedAt(ServerPlayer p, long fallback) {
		var n = p.getPersistentData().getCompoundOrEmpty(KEY);
		return n.contains("Started") ? Math.min(fallback, n.getLongOr("Started", 0L)) : fallback;
	}
	public static void mark(ScorchedArchitectEntity boss, ServerPlayer p) {
		if (!boss.encounter().phase().combat() || boss.retaliating()) return;
		CompoundTag n = p.getPersistentData().getCompoundOrEmpty(KEY);
		// A repeat mark from the same boss in the same epoch keeps the existing circle and channel
		// progress.
		if (n.read("Owner", UUIDUtil.CODEC).isPresent() && n.read("Owner", UUIDUtil.CODEC).orElseThrow().equals(boss.getUUID()) && n.getLongOr("Epoch", 0L) == boss.encounterEpoch()) return;
		// A fresh tag replaces any record left by another boss or an earlier epoch.
		n=new CompoundTag(); n.store("Owner", UUIDUtil.CODEC, boss.getUUID()); n.putLong("Epoch", boss.encounterEpoch()); n.putLong("Started", p.level().getGameTime());
		Vec3 c=boss.arenaAnchor(); Vec3 best=null; double score=Double.MAX_VALUE;
		// Tries 32 angles π/16 apart around the arena anchor, with the radius cycling 12, 22, 32
		// and capped at arenaRadius-7. For example, i=5 gives angle 5π/16 and radius min(R-7, 32).
		for (int i=0;i<32;i++) { double a=i*Math.PI/16, r=Math.min(boss.arenaRadius()-7,12+i%3*10); Vec3 v=c.add(Math.cos(a)*r,0,Math.sin(a)*r);
			// A candidate must be at least 3.5 clear of the boss and, while the core is open,
			// outside the fire storm 30 ticks ahead. Among standable spots at least 5 blocks from
			// the player, the nearest wins; on a tie the later candidate wins.
			if (ObjectivePlacement.clear(v.x,v.z,boss.getX(),boss.getZ(),3.5) && (!boss.coreIsOpen()||!FireStorm.hit(v.x-c.x,0,v.z-c.z,Math.max(0,boss.encounter().phaseTicks()-240)+30,boss.arenaRadius()))) { double d=v.subtract(p.position()).horizontalDistance(); if (d<5||d>score||!SafePositions.canStand(p,v)) continue; best=v; score=d; }}
		// If no candidate qualifies, the centre comes from ObjectivePlacement.safe, and its local
		// offset is converted back to world space via the anchor.
		if (best==null) { var local=ObjectivePlacement.safe(new CinematicMath.Point(0,0,20),boss.arenaRadius(),boss.getX()-c.x,boss.getZ()-c.z,3.5); best=c.add(local.x(),0,local.z()); }
		// Channel starts at 0, and the tag must be put back because n is a new tag, not the stored
		// one.
		ParallelAssault.vector(n,"At",best); n.putInt("Channel",0); p.getPersistentData().put(KEY,n);
		p.sendOverlayMessage(Component.literal("ARMOR FRACTURED — stand in your cyan cleansing circle to restore it."));
	}
	public static ListTag snapshot(ScorchedArchitectEntity boss) {
		// Covers only players in the boss's level, and each copy is tagged with its player's UUID.
		ListTag out=new ListTag(); for (ServerPlayer p:((ServerLevel)boss.level()).players()) { CompoundTag n=p.getPersistentData().getCompoundOrEmpty(KEY); if (n.read("Owner", UUIDUtil.CODEC).isPresent() && n.read("Owner", UUIDUtil.CODEC).orElseThrow().equals(boss.getUUID())) { CompoundTag q=n.copy(); q.store("Player", UUIDUtil.CODEC, p.getUUID()); out.add(q); }} return out;
	}
	public static boolean blocksBody(ScorchedArchitectEntity boss, AABB b) {
		// Reports whether any of this boss's circle centres lies within RADIUS+1 of the box on X
		// and Z; Y is ignored.
		for (ServerPlayer p:((ServerLevel)boss.level()).players()) { CompoundTag n=p.getPersistentData().getCompoundOrEmpty(KEY); if (n.read("Owner", UUIDUtil.CODEC).isPresent() && n.read("Owner", UUIDUtil.CODEC).orElseThrow().equals(boss.getUUID())) { Vec3 v=ParallelAssault.vector(n,"At"); if (v.x>=b.minX-RADIUS-1&&v.x<=b.maxX+RADIUS+1&&v.z>=b.minZ-RADIUS-1&&v.z<=b.maxZ+RADIUS+1) return true; }} return false;
	}
	/**
	 * Every exit path uses this: it drops the record and effect, then restores armor and releases
	 * the soul fracture.
	 */
	public static void clear(ServerPlayer p) {p.getPersistentData().remove(KEY);p.removeEffect(ModContent.ARMOR_FRACTURE);ArmorEscrowService.restore(p);SoulFractureService.release(p);} 
	public static void clearOwner(ScorchedArchitectEntity boss) {
		if (boss.level().getServer()==null) return;
		// Scans players in every dimension, unlike snapshot and blocksBody.
		for (ServerPlayer p:boss.level().getServer().getPlayerList().getPlayers()) { CompoundTag n=p.getPersistentData().getCompoundOrEmpty(KEY); if (n.read("Owner", UUIDUtil.CODEC).isPresent() && n.read("Owner", UUIDUtil.CODEC).orElseThrow().equals(boss.getUUID())) clear(p); }
	}
	@SubscribeEvent public static void tickPre(PlayerTickEvent.Pre e) {tick(e);} @SubscribeEvent public static void tickPost(PlayerTickEvent.Post e) {tick(e);}
	/**
	 * Both Pre and Post are routed here, but only Post continues, for bound server players.
	 */
	public static void tick(PlayerTickEvent e) { Player player=e instanceof PlayerTickEvent.Pre pre?pre.getEntity():((PlayerTickEvent.Post)e).getEntity(); if ((e instanceof PlayerTickEvent.Pre? TickPhase.START:TickPhase.END)!=TickPhase.END||!(player instanceof ServerPlayer p)||!bound(p)) return;
		// The orElseThrow cannot fail here because bound was checked above. The boss is looked up
		// in the player's own level.
		var n=p.getPersistentData().getCompoundOrEmpty(KEY); Entity entity=p.level().getEntity(n.read("Owner", UUIDUtil.CODEC).orElseThrow());
		// The record is dropped if the boss is gone, removed, dormant, in its finale or in a new
		// epoch, or if the player is dead.
		if (!(entity instanceof ScorchedArchitectEntity boss)||boss.isRemoved()||!p.isAlive()||boss.dormant()||boss.encounter().phase().finale()||boss.encounterEpoch()!=n.getLongOr("Epoch",0L)) { clear(p); return; }
		// The fracture effect, with infinite (-1) duration, is restored if missing while the
		// record remains.
		if (!p.hasEffect(ModContent.ARMOR_FRACTURE)) p.addEffect(new MobEffectInstance(ModContent.ARMOR_FRACTURE,-1,0,false,true,true));
		// Inside means within 2.5 horizontally and from 0.5 below to 2.5 above the centre, while
		// not held by a cinematic. Any tick outside resets the count to 0.
		Vec3 at=ParallelAssault.vector(n,"At"); Vec3 d=p.position().subtract(at); boolean in=d.horizontalDistanceSqr()<=RADIUS*RADIUS&&d.y>=-.5&&d.y<=2.5&&!CinematicService.isHeld(p)&&!CinematicService.tableauHeld(p); int c=in?n.getIntOr("Channel",0)+1:0; n.putInt("Channel",c);
		// The grace key is written after clear because it lives outside the cleared record.
		// Progress shows every 4 ticks, e.g. c=12 gives 12*100/24 = 50%.
		if (c>=CHANNEL) { clear(p); p.getPersistentData().putLong("ArchitectCleansedGrace",p.level().getGameTime()+30); p.level().sendParticles(ParticleTypes.END_ROD,p.getX(),p.getY()+1,p.getZ(),28,.8,1,.8,.035); p.sendOverlayMessage(Component.literal("ARMOR RESTORED")); } else if (in&&c%4==0) p.sendOverlayMessage(Component.literal("CLEANSING  "+(c*100/CHANNEL)+"%"));
	}
	/**
	 * Changing dimension or logging out ends the cleansing and restores armor.
	 */
	@SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {if (e.getEntity() instanceof ServerPlayer p) clear(p);} @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {if (e.getEntity() instanceof ServerPlayer p) clear(p);}
}
