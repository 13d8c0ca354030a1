/*
 * Runs the boss fight's ground-hand hazard on the server during the desperation and core-exposed
 * phases. tick spawns hands in waves around active players and the arena anchor, and it moves or
 * drops idle hands. Once a hand is armed, tick grabs the first eligible player whose box it
 * touches and locks that player through PlayerControlService. The grabbed player escapes by
 * sending key presses through input that must match a random sequence pushed to their client. A
 * hand with no victim can instead be dismissed by a player hit through strike. All these paths
 * share the hand list, per-player immunity and recent spawn spots, and snapshot writes the hand
 * list to NBT.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.GroundHandMath;
import com.dorrolia.scorchedarchitect.core.GroundHandShape;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.SkillCheckMath;
import com.dorrolia.scorchedarchitect.entity.GroundHandTargetEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.GroundEscapePacket;
import com.dorrolia.scorchedarchitect.network.GroundInputPacket;
import com.dorrolia.scorchedarchitect.port.PortPlayers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GroundHands {
    private final ScorchedArchitectEntity boss;
    /**
     * One hand on the ground. Its id ties packets and the bound target entity back to it, and -1
     * in dismissed or caught means the hand is still live or has no grip.
     */
    private static final class Hand {
        final UUID id=UUID.randomUUID();
        /**
         * start is the tick the hand's current life began and is reset on relocation, so each age
         * below is now minus start. victim and caught are set together when a player is grabbed.
         */
        Vec3 at; long start, dismissed=-1, caught=-1; UUID victim;
        GroundHandTargetEntity target;
        /**
         * heldAt is where the victim stood when grabbed. sequence holds escape keys 0 to 3,
         * progress counts matched keys, and revision changes with each new sequence so stale
         * client input can be told apart.
         */
        Vec3 heldAt; int[] sequence; int progress, revision; float yaw;
        Hand(Vec3 at,long start,float yaw){this.at=at;this.start=start;this.yaw=yaw;}
    }
    /**
     * spawn and tick cap hands at 12. immuneUntil maps a player UUID to the tick before which no
     * hand may grab that player. recentPositions keeps the last 24 spawn or relocation spots so
     * new hands avoid them. nextWave is the tick of the next spawn wave.
     */
    private final List<Hand> hands=new ArrayList<>(); private final Map<UUID,Long> immuneUntil=new HashMap<>(); private final Deque<Vec3> recentPositions=new ArrayDeque<>(); private long nextWave;
    public GroundHands(ScorchedArchitectEntity boss){this.boss=boss;}
    /**
     * Iterates a copy because a successful strike changes hand state. It stops at the first hand
     * that accepts the hit, so one call dismisses at most one hand.
     */
    public boolean strikeFrom(ServerPlayer player){for(Hand h:List.copyOf(hands))if(strike(h.id,player.damageSources().playerAttack(player)))return true;return false;}
    /**
     * True only if this boss's UUID is stored as the owner of the player's last strike and that
     * strike was at most 4 ticks ago. For example, a strike at tick 100 checked at 104 gives true,
     * and at 105 gives false.
     */
    public boolean recentStrike(ServerPlayer player){return player.getPersistentData().read("ArchitectHandStrikeOwner",UUIDUtil.CODEC).isPresent()&&player.getPersistentData().read("ArchitectHandStrikeOwner",UUIDUtil.CODEC).orElseThrow().equals(boss.getUUID())&&boss.level().getGameTime()-player.getPersistentData().getLongOr("ArchitectHandStrikeAt",0L)<=4;}
    /**
     * Targets are discarded before the list is cleared, because nothing refers to them afterwards.
     * Setting nextWave to 0 makes the next active tick start a wave at once.
     */
    public void reset(){for(Hand hand:hands)if(hand.target!=null)hand.target.discard();
        hands.clear();immuneUntil.clear();recentPositions.clear();nextWave=0;PlayerControlService.releaseGround(boss);}

    public boolean strike(UUID id, DamageSource source){return strike(id,source,false);}public boolean strikeEntity(UUID id, DamageSource source){return strike(id,source,true);}
    /**
     * entityHit marks a hit landed on the hand's target entity, as opposed to a hit tested by ray
     * against the hand shape.
     */
    private boolean strike(UUID id, DamageSource source, boolean entityHit){
        if(!(source.getEntity() instanceof ServerPlayer player)||player.level()!=boss.level())return false;
        for(Hand h:hands)if(h.id.equals(id)&&h.dismissed<0){
            // A hand accepts hits from age 30, and an uncaught hand stops at age 190. For example,
            // a hand started at tick 1000 can be struck from 1030 through 1189.
            long now=boss.level().getGameTime();if(now-h.start<30||(h.caught<0&&now-h.start>=190))return false;
            // A hand holding a victim never accepts a strike.
            if(h.victim!=null)return false;
            // Hits whose direct entity is not the player, such as projectiles, skip the reach test
            // below.
            if(!player.getUUID().equals(h.victim)&&source.getDirectEntity()==player){
                // Reach is the player's interaction range plus one, capped at 16 blocks; for
                // example, a range of 3 gives 4.
                double reach=Math.min(16,player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE)+1);
                if(!entityHit){
                    // march along the look ray in hand-local space and test it against the hand shape
                    Vec3 from=player.getEyePosition().subtract(h.caught>=0?h.heldAt:h.at),ray=player.getLookAngle();
                    // Steps 0.12 blocks along the look ray and tests a 0.16-block cube at each
                    // point against the hand shape at its current age. A reach of 4 gives 34
                    // samples.
                    boolean contact=false;for(double t=0;t<=reach;t+=.12){Vec3 q=from.add(ray.scale(t));
                        if(GroundHandShape.intersects(h.caught>=0?30:now-h.start,h.yaw,q.x-.08,q.y-.08,q.z-.08,q.x+.08,q.y+.08,q.z+.08)){contact=true;break;}}
                    if(!contact)return false;
                }else if(h.target==null||h.target.getBoundingBox().distanceToSqr(player.getEyePosition())>reach*reach)return false;
            }
            // The hand stays listed for 16 more ticks before tick removes it. The owner and tick
            // stored in persistent data are what recentStrike reads.
            h.dismissed=now;if(h.target!=null)h.target.discard();player.getPersistentData().store("ArchitectHandStrikeOwner",UUIDUtil.CODEC,boss.getUUID());player.getPersistentData().putLong("ArchitectHandStrikeAt",now);if(h.victim!=null)PlayerControlService.releaseGroundVictim(boss,h.victim);
            ServerLevel level=(ServerLevel)boss.level();level.sendParticles(ParticleTypes.SOUL,h.at.x,h.at.y+1,h.at.z,20,1.1,1.3,1.1,.04);level.playSound(null,h.at.x,h.at.y,h.at.z,SoundEvents.DEEPSLATE_BREAK,SoundSource.HOSTILE,.7f,.7f);return true;}
        return false;}

    // new escape sequence with no key repeated back to back, nor the old first key first again
    private void randomize(Hand hand,ServerPlayer p,boolean reset){int length=hand.sequence==null?ArchitectConfig.ESCAPE_LENGTH.get():hand.sequence.length,previous[]=hand.sequence;hand.sequence=new int[length];for(int i=0;i<length;i++){int key;do{key=boss.getRandom().nextInt(4);}while(i>0&&key==hand.sequence[i-1]||i==0&&previous!=null&&key==previous[0]);hand.sequence[i]=key;}hand.progress=0;hand.revision++;send(hand,p,reset);if(reset)PortPlayers.sound(p,SoundEvents.NOTE_BLOCK_BASS.value(),SoundSource.PLAYERS,.7f,.7f);}
    /**
     * The packet carries revision and progress so that input can match the client's reply against
     * the server's current state.
     */
    private void send(Hand h,ServerPlayer p,boolean reset){ArchitectNetwork.send(p,new GroundEscapePacket(boss.getUUID(),h.id,boss.level().dimension().identifier(),h.revision,h.progress,h.sequence,reset));}
    /**
     * Ignored unless the player is valid, in the boss's level and held to the ground, the phase is
     * a combat phase, and the key is 0 to 3.
     */
    public void input(ServerPlayer p,GroundInputPacket input){if(!EncounterDamage.valid(p)||p.level()!=boss.level()||!PlayerControlService.groundHeld(p)||!boss.encounter().phase().combat()||input.key()<0||input.key()>=4)return;
        // A packet whose revision or progress differs from the hand's is stale and is dropped. A
        // wrong key rerolls the sequence, so the victim restarts from zero under a new revision.
        for(Hand h:hands)if(h.id.equals(input.hand())&&p.getUUID().equals(h.victim)&&h.dismissed<0&&h.sequence!=null){if(input.revision()!=h.revision||input.progress()!=h.progress)return;if(input.key()!=h.sequence[h.progress]){randomize(h,p,true);return;}
            // On the last key the hand lets go and the player gets 120 ticks in which no hand can
            // grab them. Otherwise each correct key plays a note whose pitch rises 0.12 per step,
            // for example 1.46 after three keys.
            h.progress++;if(h.progress==h.sequence.length){send(h,p,false);h.dismissed=boss.level().getGameTime();if(h.target!=null)h.target.discard();PlayerControlService.releaseGroundForCapture(boss,p);immuneUntil.put(p.getUUID(),boss.level().getGameTime()+120);((ServerLevel)boss.level()).sendParticles(ParticleTypes.SOUL,p.getX(),p.getY()+1,p.getZ(),20,.8,1,.8,.04);PortPlayers.sound(p,SoundEvents.AMETHYST_BLOCK_BREAK,SoundSource.PLAYERS,.8f,1.3f);}
            else{send(h,p,false);PortPlayers.sound(p,SoundEvents.NOTE_BLOCK_HAT.value(),SoundSource.PLAYERS,.55f,1.1f+h.progress*.12f);}
            return;}}

    /**
     * Does nothing unless the player is held to the ground. Otherwise it dismisses every live hand
     * gripping them and then passes the release to PlayerControlService.
     */
    public void releaseForCapture(ServerPlayer player){
        if(!PlayerControlService.groundHeld(player))return;long now=boss.level().getGameTime();
        for(Hand hand:hands)if(player.getUUID().equals(hand.victim)&&hand.dismissed<0){hand.dismissed=now;if(hand.target!=null)hand.target.discard();}
        PlayerControlService.releaseGroundForCapture(boss,player);
    }

    /**
     * Server only. Each call prunes and updates hands first, then may start a wave, then moves
     * targets and checks for grabs.
     */
    public void tick(){if(!(boss.level() instanceof ServerLevel level))return;
        // Outside the two phases, reset runs only when a hand or a wave schedule is left, so later
        // ticks do nothing.
        if(boss.encounter().phase()!=Phase.DESPERATION&&boss.encounter().phase()!=Phase.CORE_EXPOSED){if(!hands.isEmpty()||nextWave!=0)reset();return;}
        long now=level.getGameTime();immuneUntil.values().removeIf(t->t<=now);Iterator<Hand> it=hands.iterator();
        // Dismissed hands linger for 16 ticks; for example, one dismissed at 500 leaves the list
        // at 516.
        while(it.hasNext()){Hand h=it.next();if(h.dismissed>=0){if(now-h.dismissed>=16)it.remove();continue;}
            // A holding hand lets go when its victim is gone, fails the validity check, changes
            // level or is no longer held to the ground. A holding hand never relocates.
            if(h.caught>=0){ServerPlayer victim=level.getServer().getPlayerList().getPlayer(h.victim);if(victim==null||!EncounterDamage.valid(victim)||victim.level()!=level||!PlayerControlService.groundHeld(victim)){h.dismissed=now;if(h.target!=null)h.target.discard();}continue;}
            // An uncaught hand that reaches age 230 moves elsewhere. If relocate finds no spot,
            // its target is discarded and the hand is dropped.
            if(now-h.start>=230&&!relocate(h,now)){if(h.target!=null)h.target.discard();it.remove();}}
        // A wave comes every 100 ticks while any player is active. Each player gets up to 5 tries
        // for a hand 4 to 9 blocks away in a random direction, stopping at the first success or at
        // the cap of 12.
        if(now>=nextWave&&!boss.combat().activePlayers().isEmpty()){nextWave=now+100;for(ServerPlayer player:boss.combat().activePlayers()){for(int attempt=0;attempt<5&&hands.size()<12;attempt++){double a=boss.getRandom().nextDouble()*Math.PI*2,r=4+boss.getRandom().nextDouble()*5;if(spawn(player.position().add(Math.cos(a)*r,0,Math.sin(a)*r)))break;}}
            // Each wave also tries one hand 8 to 34 blocks from the arena anchor, which findSpot
            // rejects when it lies beyond the arena radius minus 4.
            if(hands.size()<12){double a=boss.getRandom().nextDouble()*Math.PI*2,r=8+boss.getRandom().nextDouble()*26;spawn(boss.arenaAnchor().add(Math.cos(a)*r,0,Math.sin(a)*r));}}
        for(Hand h:hands){double age=now-h.start;if(h.dismissed>=0)continue;
            // The target follows the hand, or the held spot once a player is caught. It stays
            // invisible until the hand is armed, and a holding hand is always shown.
            if(h.target!=null){h.target.setPos(h.caught>=0?h.heldAt:h.at);h.target.pose(h.start,h.yaw,h.caught>=0);h.target.setInvisible(h.caught<0&&!GroundHandMath.armed(age));}
            // Only live, uncaught, armed hands grab. A player is skipped during retaliation, an
            // exclusive skill check, a cinematic hold or fire storm protection.
            if(h.caught<0&&GroundHandMath.armed(age))for(ServerPlayer player:boss.combat().activePlayers()){if(boss.retaliating()||SkillCheckMath.exclusive(boss.attack())||CinematicService.isHeld(player)||FireStormTrial.protectedCheck(boss,player))continue;
                // A grab needs contact, no immunity, an expired recall grace and a successful
                // 60-tick ground lock. Immunity is set 180 ticks ahead, which is the lock plus
                // 120. The loop then breaks, so one hand takes one player.
                if(touches(h,player,age)&&now>=immuneUntil.getOrDefault(player.getUUID(),0L)&&player.getPersistentData().getLongOr("ArchitectRecallGrace",0L)<=now&&PlayerControlService.lockGround(boss,player,60)){h.victim=player.getUUID();h.caught=now;h.heldAt=player.position();if(h.target!=null)h.target.setPos(h.heldAt);randomize(h,player,false);immuneUntil.put(player.getUUID(),now+60+120);level.playSound(null,h.at.x,h.at.y,h.at.z,SoundEvents.EVOKER_FANGS_ATTACK,SoundSource.HOSTILE,.8f,.65f);level.sendParticles(ParticleTypes.SOUL,h.at.x,h.at.y+.8,h.at.z,12,.6,.8,.6,.025);break;}}}}

    // sweeps the player's box from last tick's position to now, in hand-local space; long jumps (teleports) are not swept
    private static boolean touches(Hand h,ServerPlayer p,double age){
        // previous points from the current position back to last tick's, with one sample per 0.25
        // blocks. For example, a 1-block move gives 4 steps and 5 samples, while a move over 8
        // blocks is checked only at the current spot.
        AABB box=p.getBoundingBox().move(h.at.scale(-1));Vec3 previous=new Vec3(p.xo-p.getX(),p.yo-p.getY(),p.zo-p.getZ());int steps=previous.length()>8?1:Math.max(1,(int)Math.ceil(previous.length()/.25));
        for(int i=0;i<=steps;i++){AABB b=box.move(previous.scale(previous.length()>8?0:(double)i/steps));double nearX=Math.max(b.minX,Math.min(0,b.maxX)),nearZ=Math.max(b.minZ,Math.min(0,b.maxZ));
            // The palm test passes when the box's nearest point lies within 0.75 blocks
            // horizontally of the hand's centre (0.5625 is 0.75 squared) and the box overlaps
            // heights 0.35 to 1.8.
            boolean palm=nearX*nearX+nearZ*nearZ<=0.5625&&b.minY<=1.8&&b.maxY>=0.35;
            if(palm||GroundHandShape.intersects(age,h.yaw,b.minX,b.minY,b.minZ,b.maxX,b.maxY,b.maxZ))return true;}
        return false;}

    /**
     * Fails at the 12-hand cap or when findSpot finds no spot near desired.
     */
    public boolean spawn(Vec3 desired){if(!(boss.level() instanceof ServerLevel level)||hands.size()>=12)return false;Vec3 at=findSpot(desired,null);if(at==null)return false;
        // The target is bound to the boss and the hand id and starts invisible like any unarmed
        // hand. The hand is listed only after its entity is added to the level.
        Hand hand=new Hand(at,level.getGameTime(),boss.getRandom().nextFloat()*360);hand.target=EntityRegistry.GROUND_HAND_TARGET.get().create(level,EntitySpawnReason.TRIGGERED);if(hand.target==null)return false;hand.target.bind(boss,hand.id);hand.target.setPos(at);hand.target.pose(hand.start,hand.yaw,false);hand.target.setInvisible(true);
        if(!level.addFreshEntity(hand.target))return false;hands.add(hand);remember(at);level.playSound(null,at.x,at.y,at.z,SoundEvents.DEEPSLATE_BREAK,SoundSource.HOSTILE,1,.6f);return true;}
    /**
     * Once more than 24 spots are stored, the oldest are dropped first.
     */
    private void remember(Vec3 at){recentPositions.addLast(at);while(recentPositions.size()>24)recentPositions.removeFirst();}
    /**
     * Makes 16 tries, 4 to 13 blocks from a random active player or, with none, 4 to 34 blocks
     * from the anchor. Any spot within 6 blocks of the old one is rejected (36 is 6 squared).
     * Success restarts the hand's life and yaw at the new spot.
     */
    private boolean relocate(Hand hand,long now){List<ServerPlayer> players=boss.combat().activePlayers();for(int attempt=0;attempt<16;attempt++){Vec3 center=players.isEmpty()?boss.arenaAnchor():players.get(boss.getRandom().nextInt(players.size())).position();double angle=boss.getRandom().nextDouble()*Math.PI*2,r=4+boss.getRandom().nextDouble()*(players.isEmpty()?30:9);Vec3 at=findSpot(center.add(Math.cos(angle)*r,0,Math.sin(angle)*r),hand);if(at==null||at.distanceToSqr(hand.at)<36)continue;hand.at=at;hand.start=now;hand.yaw=boss.getRandom().nextFloat()*360;remember(at);((ServerLevel)boss.level()).playSound(null,at.x,at.y,at.z,SoundEvents.DEEPSLATE_BREAK,SoundSource.HOSTILE,.8f,.6f);return true;}return false;}
    private Vec3 findSpot(Vec3 desired,Hand moving){
        // Rejects non-finite points and any point more than arenaRadius minus 4 horizontally from
        // the anchor; for example, a radius of 30 allows 26. The search column starts at the
        // anchor's height, not the desired one.
        ServerLevel level=(ServerLevel)boss.level();Vec3 center=boss.arenaAnchor();if(!Double.isFinite(desired.x)||!Double.isFinite(desired.z)||desired.subtract(center).horizontalDistanceSqr()>Math.pow(boss.arenaRadius()-4,2))return null;BlockPos feet=BlockPos.containing(desired.x,center.y,desired.z);
        // Tries feet heights from 2 above to 2 below, highest first. Each needs a clear 2 by 3 by
        // 2 box around the block centre.
        for(int dy=2;dy>=-2;dy--){BlockPos p=feet.offset(0,dy,0),floor=p.below();Vec3 at=new Vec3(p.getX()+.5,p.getY(),p.getZ()+.5);AABB box=new AABB(at.add(-1,0,-1),at.add(1,3,1));
            // Each height also needs a sturdy floor top, no fluid at the feet, and at least 3
            // blocks (squared distance 9) from every other hand and from the recent spots. The
            // moving hand itself is left out of the hand check.
            if(SafePositions.loaded(level,box)&&level.getBlockState(floor).isFaceSturdy(level,floor,Direction.UP)&&level.getFluidState(p).isEmpty()&&level.noCollision(box)&&!hands.stream().anyMatch(h->h!=moving&&h.at.distanceToSqr(at)<9)&&!recentPositions.stream().anyMatch(old->old.distanceToSqr(at)<9))return at;}
        return null;
    }
    /**
     * Writes position, start and yaw for each hand, plus victim, dismissed, and caught with heldAt
     * when they are set. The target, sequence, progress and revision are not written.
     */
    public ListTag snapshot(){ListTag list=new ListTag();for(Hand h:hands){CompoundTag n=new CompoundTag();ParallelAssault.vector(n,"At",h.at);n.putLong("Start",h.start);n.putFloat("Yaw",h.yaw);if(h.victim!=null)n.store("Victim",UUIDUtil.CODEC,h.victim);if(h.dismissed>=0)n.putLong("Dismissed",h.dismissed);if(h.caught>=0){n.putLong("Caught",h.caught);ParallelAssault.vector(n,"HeldAt",h.heldAt);}list.add(n);}return list;}
}
