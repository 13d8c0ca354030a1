/*
 * Runs in-game tests of the boss encounter's protections and mechanics: jukebox disc handling in
 * the arena, repair of a jukebox stuck with a record, armor fracture and its cleansing ward,
 * flight suppression during the jump trial, and owner-scoped maze wardens. Each test builds its
 * own boss, fake player or block, drives one mechanic through the combat and world helper classes,
 * and checks results with condition-plus-message assertions. Cleanup sits in finally blocks so a
 * failed assertion still removes spawned entities and restores blocks. The first test works in the
 * arena dimension, not the test structure, so it force-loads its chunk and waits for entities
 * there to load.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.combat.EncounterDamage;
import com.dorrolia.scorchedarchitect.combat.FractureCleansing;
import com.dorrolia.scorchedarchitect.combat.ParallelAssault;
import com.dorrolia.scorchedarchitect.combat.TrialFlight;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.entity.CinderSentinelEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.world.ArenaProtection;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("scorchedarchitect")
@PrefixGameTestTemplate(false)
public final class ReadabilityGameTests {
    /**
     * Each call makes a new fake player with a random UUID, so tests never share identity or
     * persistent data; it is set to survival, its inventory is cleared and its health is reset
     * before it is returned.
     */
    private static ServerPlayer player(ServerLevel level, String name){
        FakePlayer p=FakePlayerFactory.get(level,new GameProfile(UUID.randomUUID(),name));
        p.m_143403_(GameType.SURVIVAL);p.m_150109_().m_6211_();p.m_21153_(p.m_21233_());return p;
    }

    @GameTest(m_177046_="empty",m_177042_=200)
    public static void protected_jukebox_conserves_disc(GameTestHelper h){
        // The assertion stops the test early when the server has no arena dimension to look up.
        ServerLevel level=h.m_177100_().m_7654_().m_129880_(WorldContent.ARENA);h.m_246336_(level!=null,"Arena dimension available");
        // The arithmetic shift floors toward negative infinity, so x=9 gives chunk 0 and z=-9
        // gives chunk -1 rather than 0.
        BlockPos at=new BlockPos(9,177,-9);int chunkX=at.m_123341_()>>4,chunkZ=at.m_123343_()>>4;
        // The prior forced flag is kept so the finally block restores it instead of unforcing a
        // chunk that was already pinned.
        boolean forced=level.m_8902_().contains(ChunkPos.m_45589_(chunkX,chunkZ));level.m_8602_(chunkX,chunkZ,true);
        level.m_46865_(at);
        // The body is deferred until the entity check passes, because drop counting needs item
        // entities in that chunk to be tracked.
        h.m_177425_().m_177552_(()->h.m_246336_(level.m_143340_(at),"Arena entities loaded for drop assertions"))
        .m_177562_(()->{
        BlockState before=level.m_8055_(at);ScorchedArchitectEntity boss=EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(level);
        boss.m_7678_(0,177,0,0,0);boss.resetForEndgame();boss.adminPhase(Phase.CONSTRUCTION);level.m_7967_(boss);
        ServerPlayer p=player(level,"RecordLedger");p.m_7678_(9,177,-8,0,0);Item disc=ForgeRegistries.ITEMS.getValue(
            ResourceLocation.fromNamespaceAndPath("scorchedarchitect","music_disc_aftermath"));
        // The search box reaches 2 blocks past the jukebox on every side, and the hit targets the
        // block centre from the top face.
        AABB area=new AABB(at).m_82400_(2);BlockHitResult hit=new BlockHitResult(Vec3.m_82512_(at),Direction.UP,at,false);
        // Item entities already present are recorded by UUID so later counts and cleanup only see
        // drops this test created.
        Set<UUID> existing=level.m_45976_(ItemEntity.class,area).stream().map(Entity::m_20148_).collect(Collectors.toSet());
        try{
            level.m_7731_(at,Blocks.f_50131_.m_49966_(),3);p.m_21008_(InteractionHand.MAIN_HAND,new ItemStack(disc));
            InteractionResult result=p.m_21205_().m_41661_(new UseOnContext(p,InteractionHand.MAIN_HAND,hit));
            // Insertion must succeed and leave the hand empty: one disc goes in and none stays
            // with the player.
            h.m_246336_(result.m_19077_()&&p.m_21205_().m_41619_(),"Forge record insertion consumes exactly one item inside protected arena");
            h.m_246336_(level.m_8055_(at).m_61143_(JukeboxBlock.f_54254_),"Forge placement rollback did not clear HAS_RECORD");
            JukeboxBlockEntity box=(JukeboxBlockEntity)level.m_7702_(at);h.m_246336_(box.m_272036_().m_150930_(disc)&&box.m_272036_().m_41613_()==1,
                "Exactly one record is stored");level.m_8055_(at).m_60664_(level,p,InteractionHand.MAIN_HAND,hit);
            List<ItemEntity> drops=level.m_6443_(ItemEntity.class,area,e->e.m_32055_().m_150930_(disc)&&!existing.contains(e.m_20148_()));
            int count=drops.stream().mapToInt(e->e.m_32055_().m_41613_()).sum();
            // One disc in the world and an empty jukebox means the eject neither lost nor copied
            // the record; the message reports both values.
            h.m_246336_(count==1&&box.m_272036_().m_41619_(),"Ordinary use ejects one record; drops="+count+", stored="+box.m_272036_());
            // Ejected drops are removed so the break check below counts from zero after the disc
            // is inserted again.
            drops.forEach(Entity::m_146870_);p.m_21008_(InteractionHand.MAIN_HAND,new ItemStack(disc));
            p.m_21205_().m_41661_(new UseOnContext(p,InteractionHand.MAIN_HAND,hit));
            // Destroying the refilled jukebox with drops must leave an empty hand and one new disc
            // in total, so the disc exists once.
            level.m_46961_(at,true);h.m_246336_(p.m_21205_().m_41619_()&&level.m_6443_(ItemEntity.class,area,e->
                e.m_32055_().m_150930_(disc)&&!existing.contains(e.m_20148_())).stream().mapToInt(e->e.m_32055_().m_41613_()).sum()==1,
                "Breaking a filled jukebox cannot duplicate its consumed disc");
            h.m_177412_();
        }finally{
            // Only entities absent from the snapshot are discarded; then the block, inventory,
            // boss and chunk force state are put back.
            level.m_6443_(ItemEntity.class,area,e->!existing.contains(e.m_20148_())).forEach(Entity::m_146870_);
            level.m_7731_(at,before,3);p.m_150109_().m_6211_();boss.adminRemove();level.m_8602_(chunkX,chunkZ,forced);
        }});
    }

    @GameTest(m_177046_="empty",m_177042_=30)
    public static void legacy_jukebox_recovers_record(GameTestHelper h){
        ServerLevel level=h.m_177100_();BlockPos at=h.m_177449_(new BlockPos(2,2,2));
        ServerPlayer p=player(level,"RecordRepair");level.m_7731_(at,Blocks.f_50131_.m_49966_(),3);
        JukeboxBlockEntity box=(JukeboxBlockEntity)level.m_7702_(at);
        // The record is stored directly and the block is then reset to its default state, so the
        // stored item and the block property disagree, which is the stuck condition being
        // repaired.
        try{box.m_272139_(new ItemStack(Items.f_42752_));level.m_7731_(at,Blocks.f_50131_.m_49966_(),3);
            // The protection handler is called directly with a built right-click event instead of
            // through the event bus.
            ArenaProtection.use(new PlayerInteractEvent.RightClickBlock(p,InteractionHand.MAIN_HAND,at,new BlockHitResult(
                Vec3.m_82512_(at),Direction.UP,at,false)));
            h.m_246336_(level.m_8055_(at).m_61143_(JukeboxBlock.f_54254_),"Old stuck record becomes ejectable without adding another item");
            // The count check confirms the repair marks the record as present without inserting a
            // second copy.
            h.m_246336_(box.m_272036_().m_41613_()==1,"Repair retains exactly one stored record");h.m_177412_();
        }finally{box.m_6211_();level.m_7731_(at,Blocks.f_50016_.m_49966_(),3);}
    }

    @GameTest(m_177046_="empty",m_177042_=40)
    public static void fracture_requires_cleansing_and_prevents_burst(GameTestHelper h){
        ServerLevel level=h.m_177100_();ScorchedArchitectEntity boss=EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(level);
        BlockPos at=h.m_177449_(new BlockPos(4,2,4));boss.m_20219_(Vec3.m_82539_(at));boss.resetForEndgame();
        boss.adminPhase(Phase.CONSTRUCTION);level.m_7967_(boss);ServerPlayer p=player(level,"FractureWard");
        p.m_20219_(boss.m_20182_().m_82520_(8,0,0));p.m_8061_(EquipmentSlot.CHEST,new ItemStack(Items.f_42473_));
        // When RealmPolishGameTests.equipInfinity returns false, the boss is reset for the vanilla
        // variant and its phase is set again.
        if(!RealmPolishGameTests.equipInfinity(p)){boss.resetForVanillaTest();boss.adminPhase(Phase.CONSTRUCTION);}
        // A copy of the chest item is kept so the ward's returned equipment can be compared with
        // it afterwards.
        ItemStack original=p.m_6844_(EquipmentSlot.CHEST).m_41777_();
        try{
            EncounterDamage.fracturingHit(boss,p,0.12,3.0F);MobEffectInstance effect=p.m_21124_(ModContent.ARMOR_FRACTURE.get());
            h.m_246336_(effect!=null&&effect.m_267577_(),"Fracture has no natural expiry in the live fight");
            // A second fracturing hit made right away must leave health unchanged, which checks
            // the grace window between simultaneous hits.
            float hp=p.m_21223_();EncounterDamage.fracturingHit(boss,p,0.12,3.0F);
            h.m_246336_(p.m_21223_()==hp,"Simultaneous projectile hits share a short grace window");
            // The cleansing circle's position is read from the player's persistent
            // "ArchitectCleansing" tag under the "At" key.
            CompoundTag n=p.getPersistentData().m_128469_("ArchitectCleansing");Vec3 circle=ParallelAssault.vector(n,"At");
            TickEvent.PlayerTickEvent event=new TickEvent.PlayerTickEvent(TickEvent.Phase.END,p);
            // Eighty ticks away from the circle must leave the effect in place; the player is then
            // moved onto the circle's position.
            for(int i=0;i<80;i++)FractureCleansing.tick(event);h.m_246336_(p.m_21023_(ModContent.ARMOR_FRACTURE.get()),
                "Waiting away from the circle cannot clear armor fracture");p.m_146884_(circle);
            // Twenty-four ticks inside the circle must be enough to clear both the binding and the
            // effect.
            for(int i=0;i<24;i++)FractureCleansing.tick(event);
            h.m_246336_(!FractureCleansing.bound(p)&&!p.m_21023_(ModContent.ARMOR_FRACTURE.get()),
                "Standing in the ward clears the binding and effect");
            h.m_246336_(ItemStack.m_41728_(p.m_6844_(EquipmentSlot.CHEST),original),"Ward returns the original equipment");h.m_177412_();
        }finally{FractureCleansing.clear(p);p.m_150109_().m_6211_();boss.adminRemove();}
    }

    @GameTest(m_177046_="empty",m_177042_=30)
    public static void jump_trial_temporarily_suppresses_flight(GameTestHelper h){
        ScorchedArchitectEntity boss=EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(h.m_177100_());
        // This boss is never added to the level; TrialFlight is called with the entity directly.
        boss.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(4,2,4))));boss.resetForEndgame();
        // The player starts 5 blocks above the boss with flight enabled, so both the removal and
        // the downward push can be checked.
        boss.adminPhase(Phase.DESPERATION);ServerPlayer p=player(h.m_177100_(),"JumpFlight");p.m_20219_(boss.m_20182_().m_82520_(0,5,0));
        Abilities abilities=p.m_150110_();abilities.flying=true;abilities.mayfly=true;
        try{
            // Starting the trial at the boss's position with timing(1,true) puts it in its warning
            // period for the checks that follow.
            boss.beginAttack(Attack.FRACTURE_TRIAL,Attack.FRACTURE_TRIAL.timing(1,true),boss.m_20182_(),0);
            h.m_246336_(TrialFlight.jumpCheck(boss),"Jump check includes its warning period");TrialFlight.apply(boss,p);
            h.m_246336_(!p.m_150110_().mayfly&&!p.m_150110_().flying&&p.m_20184_().f_82480_<0,
                "Flight is suppressed and high flyers descend during warning");boss.clearAttack();TrialFlight.restore(p);
            // After restore, flight permission must be back and the "ArchitectTrialFlight" saved
            // key must be gone.
            h.m_246336_(p.m_150110_().mayfly&&!p.getPersistentData().m_128441_("ArchitectTrialFlight"),
                "Original flight permission returns after the trial");h.m_177412_();
        }finally{TrialFlight.restore(p);boss.adminRemove();}
    }

    @GameTest(m_177046_="empty",m_177042_=30)
    public static void maze_wardens_are_owner_scoped(GameTestHelper h){
        ScorchedArchitectEntity boss=EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(h.m_177100_());
        boss.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(4,2,4))));boss.adminPhase(Phase.CORE_EXPOSED);
        h.m_177100_().m_7967_(boss);CinderSentinelEntity npc=EntityRegistry.CINDER_SENTINEL.get().m_20615_(h.m_177100_());
        // The warden is placed 18 blocks along x from the boss and bound to it before it is
        // spawned.
        npc.m_20219_(boss.m_20182_().m_82520_(18,0,0));npc.bind(boss);h.m_177100_().m_7967_(npc);
        try{
            h.m_246336_(npc.ownedBy(boss.m_20148_())&&npc.m_21233_()==500.0F,
                "Warden has its own combat body and encounter owner");
            // After previewFinale, one tick of the warden must be enough for it to remove itself.
            boss.previewFinale();npc.m_8119_();h.m_246336_(npc.m_213877_(),"Maze enemies leave at victory");h.m_177412_();
        }finally{npc.m_146870_();boss.adminRemove();}
    }
}
