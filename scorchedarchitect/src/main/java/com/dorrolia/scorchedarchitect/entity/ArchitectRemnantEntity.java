/*
 * A stationary, invulnerable corpse entity left after the boss fight that doubles as a 54-slot
 * chest. It keeps server-side collider entities laid over its body, 48 ground fragments and a
 * chest box, and shows drifting sand on clients while it withers away. initializeFrom fills a
 * synced frame tag (encounter id, arena anchor, pose tick), and fragment placement, ownership
 * checks and removal all read that tag. Each server tick rebuilds colliders on a schedule and
 * holds withering off while loot remains. Once the corpse is empty and at least 100 ticks old, the
 * wither counter climbs until RemnantMath allows removal. Removal releases the encounter scenery,
 * spills leftover items, clears colliders and then reports to VictoryLedger.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.CorpseShape;
import com.dorrolia.scorchedarchitect.core.CorpseSpace;
import com.dorrolia.scorchedarchitect.core.RemnantMath;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.init.ParticleRegistry;
import com.dorrolia.scorchedarchitect.port.PortEntityData;
import com.dorrolia.scorchedarchitect.port.PortStacks;
import com.dorrolia.scorchedarchitect.port.PortUse;
import com.dorrolia.scorchedarchitect.port.TagSnapshot;
import com.dorrolia.scorchedarchitect.world.EncounterScenery;
import com.dorrolia.scorchedarchitect.world.VictoryLedger;

import java.util.HashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ArchitectRemnantEntity extends Entity implements GeoEntity, MenuProvider {
    /**
     * Wither counter synced to clients: -1 means not withering, and from 0 it counts up one per
     * server tick once the remnant is empty.
     */
    private static final EntityDataAccessor<Integer> WITHER = SynchedEntityData.defineId(ArchitectRemnantEntity.class, EntityDataSerializers.INT);
    /**
     * Synced frame tag that stays an empty compound until initializeFrom runs; fragmentWorld falls
     * back to the remnant's own x/z while it is empty.
     */
    private static final EntityDataAccessor<CompoundTag> FRAME = SynchedEntityData.defineId(ArchitectRemnantEntity.class, PortEntityData.COMPOUND.get());
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * 22_500 is 150 squared, so the menu stays usable within 150 blocks, the same radius used to
     * find colliders.
     */
    private final SimpleContainer loot = new SimpleContainer(54){
        @Override public boolean stillValid(Player player){return !isRemoved() && player.level()==level() && player.distanceToSqr(ArchitectRemnantEntity.this)<=22_500D;}
    };
    /**
     * Makes spill run at most once, even though kill, tick and remove can all reach it.
     */
    private boolean spilled;
    /**
     * Counts server ticks only and is capped at 1,000,000 so it cannot overflow.
     */
    private int age;

    public ArchitectRemnantEntity(EntityType<? extends ArchitectRemnantEntity> type, Level level){super(type,level);setNoGravity(true); setPermanentlyInvulnerable(true);}

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder){builder.define(WITHER,-1); builder.define(FRAME,new CompoundTag());}
    /**
     * initializeFrom stores PoseTick as the boss phaseStart plus 640, and fragmentWorld feeds it
     * to CorpseShape.groundFragment around the arena anchor. ensureColliders reuses colliders by
     * index and discards any at BODY.length+49 or beyond. It then binds every index: body boxes
     * sit at the remnant and turn with its yaw, rock boxes are world-aligned at their fragment,
     * and the last index is the chest box. Indices in unloaded chunks are skipped and picked up on
     * a later pass. clearColliders gives living entities on each box 100 ticks of slow falling
     * before discarding it.
     */
    public void initializeFrom(ScorchedArchitectEntity boss){CompoundTag frame=new CompoundTag(); frame.store("Encounter",UUIDUtil.CODEC,boss.getUUID()); frame.putDouble("ArenaX",boss.arenaAnchor().x); frame.putDouble("ArenaZ",boss.arenaAnchor().z); frame.putLong("PoseTick",boss.phaseStart()+640L); entityData.set(FRAME,frame);}    public boolean ownedBy(UUID id){CompoundTag frame=entityData.get(FRAME);return frame.read("Encounter",UUIDUtil.CODEC).isPresent()&&id.equals(frame.read("Encounter",UUIDUtil.CODEC).orElseThrow());}    public Vec3 fragmentWorld(int index){CompoundTag frame=entityData.get(FRAME);var c=new CinematicMath.Point(frame.isEmpty()?getX():frame.getDoubleOr("ArenaX",0),getY(),frame.isEmpty()?getZ():frame.getDoubleOr("ArenaZ",0));var at=CorpseShape.groundFragment(index,frame.getLongOr("PoseTick",0),c);return new Vec3(at.x(),at.y(),at.z());}    private AABB worldBox(double[] b,Vec3 at,boolean worldAligned){var box=CorpseSpace.box(b,new CinematicMath.Point(at.x,at.y,at.z),worldAligned?0:Math.toRadians(getYRot()));return new AABB(box[0],box[1],box[2],box[3],box[4],box[5]);}    private void ensureColliders(){if(!(level() instanceof ServerLevel s))return;var existing=s.getEntitiesOfClass(CorpseColliderEntity.class,getBoundingBox().inflate(150),c->c.ownedBy(getUUID()));var indexed=new HashMap<Integer,CorpseColliderEntity>();for(var e:existing)indexed.put(e.index(),e);for(var old:existing)if(old.index()>=CorpseShape.BODY.length+49)old.discard();/* body boxes first, then 48 ground fragments, then the chest box last */for(int i=0;i<CorpseShape.BODY.length+49;i++){boolean chest=i==CorpseShape.BODY.length+48;Vec3 at=i<CorpseShape.BODY.length||chest?position():fragmentWorld(i-CorpseShape.BODY.length);if(!s.hasChunkAt(BlockPos.containing(at)))continue;double h=6.2;var box=worldBox(chest?new double[]{-.8,h-.65,12.6,.8,h+.65,14.200000000000001}:i<CorpseShape.BODY.length?CorpseShape.BODY[i]:CorpseShape.ROCKS[i-CorpseShape.BODY.length],at,!chest&&i>=CorpseShape.BODY.length);var existingProxy=indexed.get(i);boolean fresh=existingProxy==null;var proxy=existingProxy!=null?existingProxy:EntityRegistry.CORPSE_COLLIDER.get().create(s,EntitySpawnReason.TRIGGERED);if(proxy!=null){proxy.bind(this,i,box);if(fresh)s.addFreshEntity(proxy);}}}    private void clearColliders(){if(!(level() instanceof ServerLevel s))return;for(var c:s.getEntitiesOfClass(CorpseColliderEntity.class,getBoundingBox().inflate(150),e->e.ownedBy(getUUID()))){for(LivingEntity living:s.getEntitiesOfClass(LivingEntity.class,c.getBoundingBox().inflate(.1,1,.1)))living.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING,100,0,false,false));c.discard();}}
    /**
     * The corpse spreads far beyond its own box, so culling uses a box inflated by 140
     * horizontally and 35 vertically.
     */
    @Override public AABB getBoundingBoxForCulling(){return getBoundingBox().inflate(140,35,140);}
    /**
     * Stores a copy, so the caller's stack is untouched; the returned stack is whatever did not
     * fit.
     */
    public ItemStack store(ItemStack stack){return loot.addItem(stack.copy());}
    public int witherTicks(){return entityData.get(WITHER);}
    /**
     * The -1 "not withering" value is clamped to 0 before the frame lookup.
     */
    public int fadeFrame(){return RemnantMath.frame(Math.max(0,witherTicks()));}
    public SimpleContainer inventory(){return loot;}
    @Override public Component getDisplayName(){return Component.translatable("container.scorchedarchitect.remnant");}
    @Override public AbstractContainerMenu createMenu(int id,Inventory inventory,Player player){return ChestMenu.sixRows(id,inventory,loot);}
    /**
     * Only the server opens the chest menu; the client just reports sided success.
     */
    public InteractionResult interact(Player player,InteractionHand hand,Vec3 hitLocation){if(!level().isClientSide()&&player instanceof ServerPlayer sp&&!isRemoved())sp.openMenu(this); return PortUse.sidedSuccess(level().isClientSide());}
    @Override public void tick(){
        super.tick();
        setDeltaMovement(Vec3.ZERO);
        // Every second tick while wither is 0 to 239, it spawns 8 particles at random points on
        // top of a random body or rock box, skipping the chest box. Body points are turned by yaw
        // and rocks are not, matching the colliders. The gust grows with progress: at progress 0.5
        // it is .11+.085=.195.
        if(level().isClientSide()){int wither=witherTicks(); if(wither>=0&&wither<240&&tickCount%2==0){double progress=RemnantMath.progress(wither); double gust=.11+.17*progress; for(int i=0;i<8;i++){int slot=random.nextInt(CorpseShape.BODY.length+48); double[] box=slot<CorpseShape.BODY.length?CorpseShape.BODY[slot]:CorpseShape.ROCKS[slot-CorpseShape.BODY.length]; Vec3 origin=slot<CorpseShape.BODY.length?position():fragmentWorld(slot-CorpseShape.BODY.length); var local=new CinematicMath.Point(box[0]+random.nextDouble()*(box[3]-box[0]),box[4]+.02,box[2]+random.nextDouble()*(box[5]-box[2])); var at=CorpseSpace.place(local,new CinematicMath.Point(origin.x,origin.y,origin.z),slot<CorpseShape.BODY.length?Math.toRadians(getYRot()):0); level().addParticle(ParticleRegistry.WIND_SAND.get(),at.x(),at.y(),at.z(),gust,.035+random.nextDouble()*.06,gust*.35); }} return;}
        // Colliders are ensured on the first tick and then every 40 ticks, which also rebuilds
        // them after a reload.
        age=Math.min(1_000_000,age+1); int wither=witherTicks(); if(tickCount==1||tickCount%40==0)ensureColliders();
        // While any item remains, withering is held off; the value is written only when it
        // changes, to avoid needless syncs.
        if(!loot.isEmpty()){if(wither!=-1)entityData.set(WITHER,-1); return;}
        // An emptied remnant lingers at least 100 ticks of age before withering begins.
        if(age<100) return;
        // The first withering tick turns -1 into 0; each later tick adds one.
        wither=wither<0?0:wither+1; entityData.set(WITHER,wither);
        // spilled is set first so the spill inside remove does nothing.
        if(RemnantMath.mayRemove(loot.isEmpty(),wither)){spilled=true; discard();}
    }
    /**
     * Each non-empty slot is emptied into an invulnerable item entity dropped at a 0.5 height
     * offset.
     */
    private void spill(){if(spilled||level().isClientSide())return; spilled=true; for(int i=0;i<loot.getContainerSize();i++){ItemStack stack=loot.removeItemNoUpdate(i); if(!stack.isEmpty()){ItemEntity drop=spawnAtLocation((ServerLevel)level(),stack,.5f);if(drop!=null)drop.setPermanentlyInvulnerable(true);}}}
    /**
     * Only KILLED or DISCARDED removals with a stored encounter id release scenery before removal
     * and notify VictoryLedger after super.remove. Only those reasons spill items. Every reason,
     * unloading included, clears the colliders.
     */
    @Override public void remove(RemovalReason reason){if((reason==RemovalReason.KILLED||reason==RemovalReason.DISCARDED)&&level() instanceof ServerLevel s&&entityData.get(FRAME).read("Encounter",UUIDUtil.CODEC).isPresent())EncounterScenery.release(s,entityData.get(FRAME).read("Encounter",UUIDUtil.CODEC).orElseThrow()); if(reason==RemovalReason.KILLED||reason==RemovalReason.DISCARDED)spill(); clearColliders(); super.remove(reason); if((reason==RemovalReason.KILLED||reason==RemovalReason.DISCARDED)&&level() instanceof ServerLevel s&&entityData.get(FRAME).read("Encounter",UUIDUtil.CODEC).isPresent())VictoryLedger.remnantGone(s,entityData.get(FRAME).read("Encounter",UUIDUtil.CODEC).orElseThrow());}
    /**
     * Always refuses damage, alongside the permanent invulnerability set in the constructor.
     */
    @Override public boolean hurtServer(ServerLevel level,DamageSource source,float amount){return false;}
    /**
     * Spills before discarding; the remove call that follows then sees spilled and does not drop
     * items twice.
     */
    @Override public void kill(ServerLevel level){spill(); discard();}
    /**
     * Pickable so players can aim at it to open the chest; body collision comes from the separate
     * collider entities instead.
     */
    @Override public boolean isPickable(){return !isRemoved();}
    @Override public boolean isPushable(){return false;}
    @Override public boolean canBeCollidedWith(Entity other){return false;}
    @Override protected void readAdditionalSaveData(ValueInput value){readAdditionalSaveData(TagSnapshot.read(value));}
    /**
     * A missing Wither key reads as 0, and the value is clamped to -1..240. All 54 slots are
     * restored, and any restored loot forces wither back to -1.
     */
    protected void readAdditionalSaveData(CompoundTag tag){entityData.set(FRAME,tag.getCompoundOrEmpty("CorpseFrame")); age=Math.max(0,tag.getIntOr("Age",0)); entityData.set(WITHER,Math.max(-1,Math.min(240,tag.getIntOr("Wither",0)))); NonNullList<ItemStack> items=NonNullList.withSize(54,ItemStack.EMPTY); PortStacks.loadContainer(tag,items,registryAccess()); for(int i=0;i<54;i++)loot.setItem(i,items.get(i)); if(!loot.isEmpty())entityData.set(WITHER,-1);}
    @Override protected void addAdditionalSaveData(ValueOutput value){CompoundTag tag=new CompoundTag();addAdditionalSaveData(tag);TagSnapshot.write(value,tag);}
    /**
     * Saves a copy of the frame tag, age, wither and all 54 slots, including empty ones.
     */
    protected void addAdditionalSaveData(CompoundTag tag){tag.put("CorpseFrame",entityData.get(FRAME).copy()); tag.putInt("Age",age); tag.putInt("Wither",witherTicks()); NonNullList<ItemStack> items=NonNullList.withSize(54,ItemStack.EMPTY); for(int i=0;i<54;i++)items.set(i,loot.getItem(i)); PortStacks.saveContainer(tag,items,registryAccess());}
    @Override public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity){return super.getAddEntityPacket(serverEntity);}
    /**
     * No animation controllers are registered; the cache exists only to satisfy GeoEntity.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers){}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache(){return cache;}
}
