// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity, written from the mod's callers.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/** An entity with health, attributes, effects and equipment; it can be hurt, healed and killed. */
public abstract class LivingEntity extends Entity implements ContainerUser {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);

    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    public int hurtTime, hurtDuration, deathTime;
    /** Ticks left during which a new hit must beat the last one to do damage. */
    public int damageCooldownTime;
    protected float lastHurt;
    protected boolean dead;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    protected boolean jumping;
    public float xxa, yya, zza;
    protected int noActionTime;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private float absorptionAmount;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Player lastHurtByPlayer;
    private int lastHurtByPlayerMemoryTime;
    private DamageSource lastDamageSource;
    private BlockPos sleepingPos;
    private boolean fallFlying;
    private float speed;
    public int xpReward;
    protected int fallFlyTicks;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        this.attributes = new AttributeMap(supplier != null ? supplier : createLivingAttributes().build());
        this.entityData.set(DATA_HEALTH_ID, getMaxHealth());
        this.yBodyRot = this.yHeadRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        // The set of attributes is smaller in this stub than in Minecraft, which also registers
        // attributes such as safe fall distance and fall damage multiplier for every living
        // entity.
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
            .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT)
            .add(Attributes.SCALE).add(Attributes.GRAVITY);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    // ---- health ----
    public float getHealth() { return entityData.get(DATA_HEALTH_ID); }
    public void setHealth(float health) { entityData.set(DATA_HEALTH_ID, Mth.clamp(health, 0.0F, getMaxHealth())); }
    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    @Override public boolean isPushable() { return isAlive() && !isSpectator() && !onClimbable(); }
    /** Two overlapping entities push each other apart, each by up to 0.05 a tick. */
    @Override public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || noPhysics || other.noPhysics) return;
        double dx = other.getX() - getX(), dz = other.getZ() - getZ();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        double scale = Math.min(1.0, 1.0 / d) * 0.05 / d;
        if (!isVehicle() && isPushable()) push(-dx * scale, 0, -dz * scale);
        if (!other.isVehicle() && other.isPushable()) other.push(dx * scale, 0, dz * scale);
    }
    /** Each pushable entity this one overlaps is pushed (the game's pushEntities and doPush). */
    protected void pushEntities() {
        for (Entity other : level().getEntities(this, getBoundingBox(), Entity::isPushable)) other.push(this);
    }
    /** Living entities can be aimed at (picked) while they are in the level. */
    @Override public boolean isPickable() { return !isRemoved(); }
    public void heal(float amount) {
        amount = CommonHooks.onLivingHeal(this, amount);
        if (amount <= 0) return;
        float health = getHealth();
        if (health > 0.0F) setHealth(health + amount);
    }
    public float getAbsorptionAmount() { return absorptionAmount; }
    /** Kept within 0 and the max absorption attribute (which the absorption effect raises). */
    public void setAbsorptionAmount(float amount) { absorptionAmount = Mth.clamp(amount, 0.0F, (float) getAttributeValue(Attributes.MAX_ABSORPTION)); }
    public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    protected EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions(); }
    @Override public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose).scale(getScale()); }

    // ---- attributes ----
    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }

    // ---- effects ----
    public Collection<MobEffectInstance> getActiveEffects() { return List.copyOf(activeEffects.values()); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        Map<Holder<MobEffect>, MobEffectInstance> out = new LinkedHashMap<>();
        for (MobEffectInstance i : activeEffects.values()) out.put(i.getEffect(), i);
        return out;
    }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect.value()); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }
    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }
    /** Adds the effect, or lets it update the one already there; Applicable listeners may refuse it. */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (!canBeAffected(instance)) return false;
        MobEffect effect = instance.getEffect().value();
        MobEffectInstance old = activeEffects.get(effect);
        if (old == null) {
            activeEffects.put(effect, instance);
            onEffectAdded(instance, source);
            return true;
        }
        if (old.update(instance)) { onEffectUpdated(old, true, source); return true; }
        return false;
    }
    public void forceAddEffect(MobEffectInstance instance, Entity source) {
        MobEffect effect = instance.getEffect().value();
        MobEffectInstance old = activeEffects.put(effect, instance);
        if (old == null) onEffectAdded(instance, source); else onEffectUpdated(instance, true, source);
    }
    public boolean canBeAffected(MobEffectInstance instance) {
        MobEffectEvent.Applicable event = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, instance));
        return event.getApplicationResult(true);
    }
    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect.value());
        if (removed == null) return false;
        onEffectsRemoved(List.of(removed));
        return true;
    }
    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        List<MobEffectInstance> removed = new ArrayList<>(activeEffects.values());
        activeEffects.clear();
        onEffectsRemoved(removed);
        return true;
    }
    protected void onEffectAdded(MobEffectInstance instance, Entity source) {
        instance.getEffect().value().addAttributeModifiers(getAttributes(), instance.getAmplifier());
        if (level() instanceof ServerLevel server) instance.getEffect().value().onEffectStarted(this, instance.getAmplifier());
    }
    protected void onEffectUpdated(MobEffectInstance instance, boolean reapply, Entity source) {
        if (reapply) {
            instance.getEffect().value().removeAttributeModifiers(getAttributes());
            instance.getEffect().value().addAttributeModifiers(getAttributes(), instance.getAmplifier());
        }
    }
    protected void onEffectsRemoved(Collection<MobEffectInstance> removed) {
        for (MobEffectInstance i : removed) i.getEffect().value().removeAttributeModifiers(getAttributes());
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        setAbsorptionAmount(getAbsorptionAmount());
    }
    protected void tickEffects() {
        if (activeEffects.isEmpty()) return;
        List<MobEffectInstance> ended = new ArrayList<>();
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            MobEffectInstance instance = it.next();
            if (!instance.tickServer(this)) { it.remove(); ended.add(instance); }
        }
        if (!ended.isEmpty()) onEffectsRemoved(ended);
    }

    // ---- equipment and items ----
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public boolean isHolding(net.minecraft.world.item.Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }
    /**
     * Always RIGHT in this stub, unlike Minecraft, where each subclass decides the arm (a player's
     * own setting, a mob's left-handed flag).
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    public Iterable<ItemStack> getArmorSlots() {
        List<ItemStack> out = new ArrayList<>();
        for (EquipmentSlot s : EquipmentSlot.values()) if (s.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) out.add(getItemBySlot(s));
        return out;
    }

    /** The attribute modifiers a stack gives in a slot (the item's own hook may change them). */
    private static net.minecraft.world.item.component.ItemAttributeModifiers modifiersOf(ItemStack stack) {
        if (stack.isEmpty()) return net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY;
        net.minecraft.world.item.component.ItemAttributeModifiers mods = stack.getOrDefault(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS,
            net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY);
        return stack.getItem().configureAttributes(stack, mods);
    }
    /** Moves worn and held items' attribute modifiers onto the entity when what it wears or holds changed. */
    public void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.matches(before, now)) continue;
            modifiersOf(before).forEach(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.removeModifier(modifier.id());
            });
            modifiersOf(now).forEach(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.addOrUpdateTransientModifier(modifier);
            });
            lastEquipment.put(slot, now.copy());
        }
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        // NeoForge's use events: Start may change the duration or cancel the use.
        var start = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this)));
        if (start.isCanceled() || start.getDuration() <= 0) return;
        useItem = stack;
        useItemRemaining = start.getDuration();
        usedHand = hand;
    }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }
    public void releaseUsingItem() {
        if (!useItem.isEmpty() && !NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Stop(this, useItem, useItemRemaining)).isCanceled())
            useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }
    protected void completeUsingItem() {
        if (useItem.isEmpty()) return;
        ItemStack result = useItem.finishUsingItem(level(), this);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish(this, useItem, 0));
        if (result != useItem) setItemInHand(usedHand, result);
        stopUsingItem();
    }
    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        if (!ItemStack.isSameItem(getItemInHand(usedHand), useItem)) { stopUsingItem(); return; }
        // NeoForge's Tick event may change the remaining duration; at zero the use completes.
        useItemRemaining = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining)).getDuration();
        if (useItemRemaining > 0) useItem.onUseTick(level(), this, useItemRemaining);
        if (--useItemRemaining <= 0) completeUsingItem();
    }

    public void swing(InteractionHand hand) { swing(hand, false); }
    /**
     * Ignores updateSelf and sends nothing to clients in this stub, unlike Minecraft, where a
     * server-side swing is broadcast to clients as an animation packet.
     */
    public void swing(InteractionHand hand, boolean updateSelf) { swinging = true; swingTime = 0; swingingArm = hand; }
    /**
     * The animation argument is ignored in this stub.
     */
    public void swing(InteractionHand hand, SwingAnimation animation, boolean updateSelf) { swing(hand, updateSelf); }

    // ---- damage ----
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerableToBase(source) || source.is(DamageTypeTags.IS_FIRE) && fireImmune();
    }
    /** Raised shield: using an item that blocks attacks, for longer than its delay. */
    public boolean isBlocking() { return getItemBlockingWith() != null; }
    public ItemStack getItemBlockingWith() {
        if (!isUsingItem()) return null;
        net.minecraft.world.item.component.BlocksAttacks blocks = useItem.get(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS);
        return blocks != null && getTicksUsingItem() >= blocks.blockDelayTicks() ? useItem : null;
    }
    /** Whether a raised shield faces the hit (a hit with no position, or one that bypasses shields, is not blocked). */
    protected boolean isDamageSourceBlocked(DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_SHIELD) || getItemBlockingWith() == null) return false;
        Vec3 from = source.getSourcePosition();
        if (from == null) return false;
        Vec3 view = calculateViewVector(0.0F, getYHeadRot());
        Vec3 to = from.subtract(position());
        to = new Vec3(to.x, 0.0, to.z).normalize();
        return to.dot(view) > 0.0;
    }
    /** LivingShieldBlockEvent decides whether and how much a raised shield stops; the shield wears by the result. */
    protected float applyItemBlocking(ServerLevel level, DamageSource source, float amount) {
        DamageContainer container = damageContainer;
        if (amount <= 0.0F) return 0.0F;
        boolean faces = isDamageSourceBlocked(source);
        net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent event =
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent(this, container, faces));
        if (event.isCanceled() || !event.getBlocked()) return 0.0F;
        float blocked = Math.max(0.0F, Math.min(amount, event.getBlockedDamage()));
        container.setBlockedDamage(blocked);
        ItemStack shield = getItemBlockingWith();
        if (shield != null) {
            int wear = event.shieldDamage();
            if (wear < 0) {
                net.minecraft.world.item.component.BlocksAttacks blocks = shield.get(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS);
                wear = blocks == null ? 0 : blocks.itemDamage().apply(blocked);
            }
            if (wear > 0) shield.hurtAndBreak(wear, this, getUsedItemHand());
        }
        return blocked;
    }
    public int getInvulnerableTime() { return invulnerableTime; }
    public void setInvulnerableTime(int ticks) { invulnerableTime = ticks; }

    /**
     * The damage path: LivingIncomingDamageEvent (cancellable), the hit cooldown, armor and resistance,
     * LivingDamageEvent.Pre, absorption, health, LivingDamageEvent.Post, then death when health is gone.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isRemoved() || dead || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        DamageContainer container = new DamageContainer(source, amount);
        if (CommonHooks.onEntityIncomingDamage(this, container)) return false;
        amount = container.getNewDamage();
        if (amount < 0.0F) amount = 0.0F;
        container.setNewDamage(amount);
        damageContainer = container;
        float blocked = applyItemBlocking(level, source, amount);
        amount -= blocked;
        if (blocked > 0.0F && amount <= 0.0F) return false;
        noActionTime = 0;
        boolean fresh = true;
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) return false;
            container.setNewDamage(amount - lastHurt);
            actuallyHurt(level, source, container);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            container.setNewDamage(amount);
            actuallyHurt(level, source, container);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker != null) {
            if (attacker instanceof LivingEntity living && !source.is(DamageTypeTags.NO_ANGER)) setLastHurtByMob(living);
            if (attacker instanceof Player player) setLastHurtByPlayer(player, 100);
        }
        lastDamageSource = source;
        if (isDeadOrDying()) die(source);
        return fresh || amount > 0;
    }

    protected void actuallyHurt(ServerLevel level, DamageSource source, DamageContainer container) {
        if (isInvulnerableTo(level, source)) return;
        float amount = getDamageAfterArmorAbsorb(source, container.getNewDamage());
        amount = getDamageAfterMagicAbsorb(source, amount);
        container.setNewDamage(amount);
        amount = CommonHooks.onLivingDamagePre(this, container);
        if (amount <= 0) { CommonHooks.onLivingDamagePost(this, container); return; }
        float absorbed = Math.min(getAbsorptionAmount(), amount);
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        float taken = amount - absorbed;
        if (taken != 0.0F) setHealth(getHealth() - taken);
        CommonHooks.onLivingDamagePost(this, container);
    }

    /** NeoForge's container of the hit being taken, read by applyItemBlocking. */
    private DamageContainer damageContainer;
    /** Wears the armor by a hit's amount; only players' armor wears. */
    protected void hurtArmor(DamageSource source, float amount) {}

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) return amount;
        hurtArmor(source, amount);
        float armor = getArmorValue();
        float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float f = 2.0F + toughness / 4.0F;
        float g = Mth.clamp(armor - amount / f, armor * 0.2F, 20.0F);
        return amount * (1.0F - g / 25.0F);
    }

    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_EFFECTS)) return amount;
        MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            int level = (resistance.getAmplifier() + 1) * 5;
            amount = Math.max(amount * (25 - level) / 25.0F, 0.0F);
        }
        return amount;
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hurtMarked = true;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - push.z);
    }
    public void knockback(double strength, double x, double z, DamageSource source, float amount) { knockback(strength, x, z); }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    public Player getLastHurtByPlayer() { return lastHurtByPlayer; }
    public void setLastHurtByPlayer(Player player, int memoryTime) { lastHurtByPlayer = player; lastHurtByPlayerMemoryTime = memoryTime; }
    /** Credits the player with that id, when it is in this level. */
    public void setLastHurtByPlayer(java.util.UUID player, int memoryTime) {
        Player found = player == null || level() == null ? null : level().getPlayerByUUID(player);
        if (found != null) setLastHurtByPlayer(found, memoryTime);
    }
    public DamageSource getLastDamageSource() { return lastDamageSource; }
    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }
    public boolean canAttack(LivingEntity target) { return !(target instanceof Player p && (p.isCreative() || p.isSpectator())) && target.isAlive(); }
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        return target.hurtServer(level, damageSources().mobAttack(this), damage);
    }

    /** Death: LivingDeathEvent (cancellable), then drops and experience on the server. */
    public void die(DamageSource source) {
        if (CommonHooks.onLivingDeath(this, source)) return;
        if (isRemoved() || dead) return;
        dead = true;
        Entity killer = source.getEntity();
        if (level() instanceof ServerLevel server) {
            dropAllDeathLoot(server, source);
            server.broadcastEntityEvent(this, (byte) 3);
        }
        setPose(Pose.DYING);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        boolean recentlyHit = lastHurtByPlayer != null;
        List<ItemEntity> drops = new ArrayList<>();
        capturedDrops = drops;
        try {
            dropFromLootTable(level, source, recentlyHit);
            dropCustomDeathLoot(level, source, recentlyHit);
            dropEquipment(level);
        } finally {
            capturedDrops = null;
        }
        if (!CommonHooks.onLivingDrops(this, source, drops, recentlyHit)) {
            for (ItemEntity item : drops) level.addFreshEntity(item);
        }
        dropExperience(level, source.getEntity());
    }
    /** What the entity type's loot table (data entities/&lt;path&gt; in the type's namespace) rolls for this death. */
    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean recentlyHit) {
        var type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        if (type == null || level.getServer() == null) return;
        var table = level.getServer().m_278653_().getLootTable(
                net.minecraft.resources.Identifier.fromNamespaceAndPath(type.getNamespace(), "entities/" + type.getPath()));
        var params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, this)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, position())
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.DAMAGE_SOURCE, source)
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.ENTITY);
        for (ItemStack stack : table.getRandomItems(params)) spawnAtLocation(level, stack);
    }
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {}
    protected void dropEquipment(ServerLevel level) {}
    protected void dropExperience(ServerLevel level, Entity killer) {
        int xp = getExperienceReward(level, killer);
        // Only checks for a recent player hit in this stub, while Minecraft also consults
        // shouldDropExperience and the loot game rule, and NeoForge posts its experience-drop
        // event.
        if (xp > 0 && (lastHurtByPlayer != null)) ExperienceOrb.award(level, position(), xp);
    }
    protected int getExperienceReward(ServerLevel level, Entity killer) { return xpReward; }
    public boolean shouldDropExperience() { return true; }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    // ---- sleeping, flying, jumping ----
    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public void setSleepingPos(BlockPos pos) { sleepingPos = pos; }
    public void clearSleepingPos() { sleepingPos = null; }
    public boolean isSleeping() { return sleepingPos != null; }
    /**
     * Only sets the pose, the stored position and zero motion in this stub, unlike Minecraft,
     * which also moves the entity onto the bed and marks the bed as occupied.
     */
    public void startSleeping(BlockPos pos) { setPose(Pose.SLEEPING); sleepingPos = pos; setDeltaMovement(Vec3.ZERO); }
    public void stopSleeping() { sleepingPos = null; setPose(Pose.STANDING); }
    public boolean isFallFlying() { return fallFlying; }
    /** On the server a glide ends once the entity can't glide; each tenth gliding tick is the glide's game event. */
    protected void updateFallFlying() {
        if (level().isClientSide() || !isFallFlying()) return;
        if (!canGlide()) { setFallFlying(false); return; }
        if (++fallFlyTicks % 10 == 0) gameEvent(net.minecraft.world.level.gameevent.GameEvent.ELYTRA_GLIDE);
    }
    /** In the air, not riding or levitating, and wearing a glider (an elytra) where it is worn. */
    protected boolean canGlide() {
        if (onGround() || isPassenger() || hasEffect(MobEffects.LEVITATION)) return false;
        for (EquipmentSlot slot : EquipmentSlot.values()) if (canGlideUsing(getItemBySlot(slot), slot)) return true;
        return false;
    }
    public static boolean canGlideUsing(ItemStack stack, EquipmentSlot slot) {
        var equippable = stack.get(net.minecraft.core.component.DataComponents.EQUIPPABLE);
        return stack.has(net.minecraft.core.component.DataComponents.GLIDER) && equippable != null && equippable.slot() == slot && !stack.nextDamageWillBreak();
    }
    protected void setFallFlying(boolean flying) { fallFlying = flying; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    /**
     * Fixed at 0.42 in this stub, unlike Minecraft, where the jump power also depends on the
     * block's jump factor, Jump Boost, and a forward push when sprinting.
     */
    protected void jumpFromGround() { Vec3 m = getDeltaMovement(); setDeltaMovement(m.x, 0.42, m.z); }
    /**
     * Always false in this stub, unlike Minecraft, which checks for ladders, vines, scaffolding
     * and similar blocks at the entity's position.
     */
    public boolean onClimbable() { return false; }
    /**
     * This stub has no distance limit, unlike Minecraft, which answers false past 128 blocks
     * before doing the ray clip.
     */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        return level().clip(new net.minecraft.world.level.ClipContext(getEyePosition(), other.getEyePosition(),
            net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType()
            == net.minecraft.world.phys.HitResult.Type.MISS;
    }
    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }

    // ---- ticking ----
    @Override
    public void tick() {
        super.tick();
        updateSwimAmount();
        if (!level().isClientSide()) detectEquipmentUpdates();
        updatingUsingItem();
        if (!level().isClientSide()) tickEffects();
        aiStep();
        if (isDeadOrDying() && level() instanceof ServerLevel) tickDeath();
        if (hurtTime > 0) hurtTime--;
        if (damageCooldownTime > 0) damageCooldownTime--;
        // Swings last a fixed 6 ticks in this stub, unlike Minecraft, where Haste and Mining
        // Fatigue change the swing duration.
        if (swinging && ++swingTime >= 6) { swinging = false; swingTime = 0; }
        yBodyRotO = yBodyRot; yHeadRotO = yHeadRot;
    }

    /** Movement: jumping, then travel along the motion with gravity and a simple landing on solid blocks. */
    private float swimAmount, swimAmountO;

    /** How far into the swimming pose the entity is (0 upright, 1 swimming), between the last two ticks. */
    public float getSwimAmount(float partial) { return Mth.lerp(partial, swimAmountO, swimAmount); }
    public boolean isVisuallySwimming() { return hasPose(Pose.SWIMMING); }

    private void updateSwimAmount() {
        swimAmountO = swimAmount;
        swimAmount = isVisuallySwimming() ? Math.min(1.0F, swimAmount + 0.09F) : Math.max(0.0F, swimAmount - 0.09F);
    }

    public void aiStep() {
        if (jumping && onGround()) jumpFromGround();
        travel(new Vec3(xxa, yya, zza));
        updateFallFlying();
        if (!level().isClientSide()) pushEntities();
    }

    /**
     * The input vector is ignored in this stub, so xxa, yya and zza never move the entity, unlike
     * Minecraft, which turns input into motion relative to facing and applies fluid physics and
     * each block's own friction.
     */
    public void travel(Vec3 input) {
        Vec3 motion = getDeltaMovement();
        if (noPhysics) { move(MoverType.SELF, motion); return; }
        checkSupport();
        if (!isNoGravity() && !onGround()) motion = motion.add(0, -getAttributeValue(Attributes.GRAVITY), 0);
        if (motion.lengthSqr() < 1.0E-7) { setDeltaMovement(Vec3.ZERO); applyEffectsFromBlocks(); return; }
        move(MoverType.SELF, motion);
        if (verticalCollision) motion = new Vec3(motion.x, 0, motion.z);
        float friction = onGround() ? 0.546F : 0.91F;
        setDeltaMovement(motion.x * friction, motion.y * 0.98, motion.z * friction);
    }

    /** Falls further than three blocks hurt, a point a block. */
    @Override
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        // The 3-block threshold is fixed in this stub, unlike Minecraft, which reads the
        // safe-fall-distance and fall-damage-multiplier attributes and plays a fall sound; for
        // example, a 5.5-block fall with multiplier 1 gives ceil(2.5) = 3 damage.
        int damage = (int) Math.ceil((distance - 3.0) * multiplier);
        if (damage <= 0) return false;
        if (level() instanceof ServerLevel server) hurtServer(server, source, damage);
        return true;
    }

    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYBodyRot(float rot) { yBodyRot = rot; }
    public float getYBodyRot() { return yBodyRot; }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only four values are saved in this stub, unlike Minecraft, which also saves effects,
        // attributes, equipment, the sleeping position and gliding.
        output.putFloat("Health", getHealth());
        output.putFloat("AbsorptionAmount", getAbsorptionAmount());
        output.putInt("HurtTime", hurtTime);
        output.putInt("DeathTime", deathTime);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setAbsorptionAmount(input.getFloatOr("AbsorptionAmount", 0.0F));
        setHealth(input.getFloatOr("Health", getMaxHealth()));
        hurtTime = input.getIntOr("HurtTime", 0);
        deathTime = input.getIntOr("DeathTime", 0);
    }

    // ---- SRG names used by older callers ----
    public float m_21223_() { return getHealth(); }
    public float m_21233_() { return getMaxHealth(); }
    public void m_21153_(float health) { setHealth(health); }
    public boolean m_21224_() { return isDeadOrDying(); }
    public boolean m_7292_(MobEffectInstance instance) { return addEffect(instance); }
    public boolean m_21023_(Holder<MobEffect> effect) { return hasEffect(effect); }
    public MobEffectInstance m_21124_(Holder<MobEffect> effect) { return getEffect(effect); }
    public boolean m_21195_(Holder<MobEffect> effect) { return removeEffect(effect); }
    public boolean m_21219_() { return removeAllEffects(); }
    public Collection<MobEffectInstance> m_21220_() { return getActiveEffects(); }
    public AttributeInstance m_21051_(Attribute attribute) { return getAttribute(Holder.direct(attribute)); }
    public double m_21133_(Attribute attribute) { return getAttributeValue(Holder.direct(attribute)); }
    public ItemStack m_21205_() { return getMainHandItem(); }
    public ItemStack m_21206_() { return getOffhandItem(); }
    public ItemStack m_21120_(InteractionHand hand) { return getItemInHand(hand); }
    public void m_21008_(InteractionHand hand, ItemStack stack) { setItemInHand(hand, stack); }
    public ItemStack m_6844_(EquipmentSlot slot) { return getItemBySlot(slot); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { setItemSlot(slot, stack); }
    public void m_5634_(float amount) { heal(amount); }
    public float m_6103_() { return getAbsorptionAmount(); }
    public void m_7911_(float amount) { setAbsorptionAmount(amount); }
    public void m_274367_(float height) { getAttribute(Attributes.STEP_HEIGHT).setBaseValue(height); }
    @Override public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }
    public int m_21230_() { return getArmorValue(); }
    public boolean m_6117_() { return isUsingItem(); }
    public ItemStack m_21211_() { return getUseItem(); }
    public void m_5810_() { stopUsingItem(); }
    public boolean m_21254_() { return isBlocking(); }
    public boolean m_142582_(Entity other) { return hasLineOfSight(other); }
    public void m_6672_(InteractionHand hand) { startUsingItem(hand); }
    public AttributeMap m_21204_() { return getAttributes(); }
    public void m_6858_(boolean sprinting) { setSprinting(sprinting); }
    public void m_5616_(float rot) { setYHeadRot(rot); }
    public void m_5618_(float rot) { setYBodyRot(rot); }
    public void m_6703_(LivingEntity mob) { setLastHurtByMob(mob); }
    public void m_6667_(DamageSource source) { die(source); }
    public void m_7023_(Vec3 input) { travel(input); }
    public void m_21253_() { releaseUsingItem(); }
    public boolean m_142065_() { return canBeSeenAsEnemy(); }
}
