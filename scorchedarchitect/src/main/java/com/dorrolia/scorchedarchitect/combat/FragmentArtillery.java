/*
 * Fires soul-fire artillery from the boss's broken body fragments during stage-4 fragment attacks.
 * There are 48 fragment slots: n&3 picks the fragment and part, and n/4 picks the index. Each
 * tick, tick locks an aim point for slots due to fire one 24-tick volley ahead. On volley ticks it
 * launches bolts at those locked points within a hostile-bolt budget. The locked map is shared
 * between tick, which fills and drains it, and snapshot, which reports pending shots.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.core.EncounterPatterns;
import com.dorrolia.scorchedarchitect.core.FragmentBarrage;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.entity.ArchitectBoltEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Artillery fired from broken body fragments on the FragmentBarrage schedule. */
public final class FragmentArtillery {
	private final ScorchedArchitectEntity boss;
	/**
	 * Maps each slot to its locked aim point. An entry is added when a slot is marked and removed
	 * when that slot fires.
	 */
	private final Map<Integer, Vec3> locked=new HashMap<>();
	public FragmentArtillery(ScorchedArchitectEntity boss) {this.boss=boss;}
	public void reset() {locked.clear();}
	/**
	 * Includes only slots whose part is broken. For example, n=13 checks Part.values()[2] with
	 * fragment index 3.
	 */
	public ListTag snapshot() { ListTag out=new ListTag(); locked.forEach((n,to)-> { if (!boss.isPartBroken(Part.values()[(n&3)+1])) return; CompoundTag e=new CompoundTag(); Vec3 p=boss.fragmentPosition(n&3,n/4,0); ParallelAssault.vector(e,"From",new Vec3(p.x,p.y,p.z)); ParallelAssault.vector(e,"To",to); out.add(e);}); return out; }
	public void tick() {
		// Outside a valid fragment attack, pending locks are discarded so they cannot fire later.
		if (boss.encounter().phase().stage()!=4||boss.retaliating()||!EncounterPatterns.fragments(boss.attack())||boss.exposed()) { reset(); return; }
		// age is negative during windup and reaches 0 when the first volley is due.
		long age=(long)boss.attackAge(0)-boss.windup(); List<LivingEntity> targets=boss.combat().actors().stream().filter(p->EncounterDamage.valid(p)&&!CinematicService.isHeld(p)&&!CinematicService.tableauHeld(p)).toList(); if (targets.isEmpty()) { reset(); return; }
		// Looks ahead to age+24, so the first locks appear at age -24. Each lock aims one block
		// above the chosen target.
		for (int n=0;n<48;n++) { if (!boss.isPartBroken(Part.values()[(n&3)+1])) continue; long due=age+24; if (age>=-24&&FragmentBarrage.fires(n,due)) { LivingEntity t=targets.get(FragmentBarrage.target(n,due,targets.size())); Vec3 p=boss.fragmentPosition(n&3,n/4,0); locked.put(n,t.position().add(0,1,0)); ((ServerLevel)boss.level()).sendParticles(ParticleTypes.SOUL_FIRE_FLAME,p.x,p.y,p.z,4,.18,.18,.18,.01);} }
		// Volleys fire when age is a multiple of 24. Slots without a lock are skipped, and the
		// budget drops only on a successful launch. Each direction is rotated about Y by the
		// slot's spread.
		if (age>=0) { long b=Math.floorMod(age,24); if (b==0) { int slots=ArchitectBoltEntity.hostileBudget(boss,40); for (int n=0;n<48&&slots>0;n++) { if (!boss.isPartBroken(Part.values()[(n&3)+1])||!FragmentBarrage.fires(n,age)) continue; Vec3 to=locked.remove(n); if (to==null) continue; Vec3 p=boss.fragmentPosition(n&3,n/4,0); Vec3 from=new Vec3(p.x,p.y,p.z); Vec3 v=to.subtract(from).normalize().yRot((float)FragmentBarrage.spread(n,age)); if (ArchitectBoltEntity.launchArtillery(boss,from,v,.95)) slots--; ((ServerLevel)boss.level()).sendParticles(ParticleTypes.END_ROD,from.x,from.y,from.z,2,.12,.12,.12,.01);} } }
	}
}
