// Stand-in for Minecraft's net.minecraft.world.entity.player.Player, written from the mod's callers.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * A player: inventory, abilities, cooldowns, the open menu, and the messages sent to it (kept so a
 * launcher can print them). Each tick posts PlayerTickEvent.Pre and .Post around the living tick.
 */
public abstract class Player extends LivingEntity {
    public static final EntityType<Player> TYPE = net.minecraft.world.entity.EntityTypes.PLAYER;
    static {
        DefaultAttributes.put(TYPE, createAttributes().build());
    }

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns;
    private final FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu;
    /** The inventory menu under its older name. */
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu containerMenu;
    private final List<Component> messages = new ArrayList<>();
    private final List<Component> overlayMessages = new ArrayList<>();
    protected int attackStrengthTicker;
    public int experienceLevel, totalExperience;
    public float experienceProgress;

    public Player(Level level, GameProfile profile) {
        super(TYPE, level);
        this.gameProfile = profile;
        this.uuid = profile.id();
        this.cooldowns = createItemCooldowns();
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
        this.f_36095_ = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
            .add(Attributes.ATTACK_SPEED).add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    protected ItemCooldowns createItemCooldowns() { return new ItemCooldowns(); }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    /**
     * Read from the instabuild ability in this stub, whereas the game's player reports creative
     * from its game mode.
     */
    public boolean isCreative() { return abilities.instabuild; }
    /**
     * Fixed false in this stub; in the game the spectator state comes from the player's game mode,
     * so here a player never counts as a spectator, and aiStep always lets it pick things up.
     */
    @Override public boolean isSpectator() { return false; }
    public boolean hasInfiniteMaterials() { return isCreative(); }
    /** What a bow or crossbow shoots: arrows in a hand first, then in the inventory; in creative one is made up. */
    public ItemStack getProjectile(ItemStack weapon) {
        if (!(weapon.getItem() instanceof net.minecraft.world.item.BowItem) && !(weapon.getItem() instanceof net.minecraft.world.item.CrossbowItem)) return ItemStack.EMPTY;
        // Only ArrowItem stacks count as ammunition here, while the game asks the weapon which
        // projectiles it takes, so a crossbow there also loads a firework rocket held in a hand.
        for (InteractionHand hand : new InteractionHand[]{InteractionHand.OFF_HAND, InteractionHand.MAIN_HAND})
            if (getItemInHand(hand).getItem() instanceof net.minecraft.world.item.ArrowItem) return getItemInHand(hand);
        for (int i = 0; i < inventory.getContainerSize(); i++)
            if (inventory.getItem(i).getItem() instanceof net.minecraft.world.item.ArrowItem) return inventory.getItem(i);
        return hasInfiniteMaterials() ? new ItemStack(net.minecraft.world.item.Items.ARROW) : ItemStack.EMPTY;
    }
    @Override public boolean isInvulnerableTo(ServerLevel level, net.minecraft.world.damagesource.DamageSource source) {
        return super.isInvulnerableTo(level, source) || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }
    public boolean mayBuild() { return abilities.mayBuild; }
    /**
     * Ignores the position, face and stack; the game also lets a player without build rights use
     * an item whose adventure-mode rules allow the targeted block.
     */
    public boolean mayUseItemAt(BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) { return abilities.mayBuild; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public void onUpdateAbilities() {}
    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    @Override public String getScoreboardName() { return gameProfile.name(); }
    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }

    // ---- messages ----
    @Override public void sendSystemMessage(Component message) { messages.add(message); }
    public void displayClientMessage(Component message, boolean overlay) { if (overlay) overlayMessages.add(message); else messages.add(message); }
    public void sendOverlayMessage(Component message) { overlayMessages.add(message); }
    public List<Component> receivedMessages() { return List.copyOf(messages); }
    public List<Component> receivedOverlayMessages() { return List.copyOf(overlayMessages); }
    /** The chat messages received since the last call. */
    public List<Component> drainMessages() { List<Component> out = List.copyOf(messages); messages.clear(); return out; }
    /** The action-bar messages received since the last call. */
    public List<Component> drainOverlayMessages() { List<Component> out = List.copyOf(overlayMessages); overlayMessages.clear(); return out; }

    // ---- hands: the main hand is the selected hotbar slot ----
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.getNonEquipmentItems().set(inventory.getSelectedSlot(), stack);
        else super.setItemSlot(slot, stack);
    }
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }
    /** A hit wears each damageable armor piece by a quarter of its amount (at least 1). */
    @Override protected void hurtArmor(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (amount <= 0.0F) return;
        int wear = (int) Math.max(1.0F, amount / 4.0F);
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD}) {
            ItemStack stack = getItemBySlot(slot);
            if (stack.isDamageableItem()) stack.hurtAndBreak(wear, this, slot);
        }
    }

    // ---- menus ----
    public java.util.OptionalInt openMenu(MenuProvider provider) { return java.util.OptionalInt.empty(); }
    public void closeContainer() { containerMenu = inventoryMenu; }

    // ---- dropping ----
    public ItemEntity drop(ItemStack stack, boolean includeThrower) { return drop(stack, false, includeThrower); }
    /** Throws the stack forward from the eyes (or scatters it when dying). */
    public ItemEntity drop(ItemStack stack, boolean randomly, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrower) item.setThrower(this);
        Vec3 look = randomly ? new Vec3(random.nextFloat() - 0.5, 0.2, random.nextFloat() - 0.5).scale(0.5) : getLookAngle().scale(0.3).add(0, 0.1, 0);
        item.setDeltaMovement(look);
        if (capturedDrops != null) capturedDrops.add(item); else level().addFreshEntity(item);
        return item;
    }
    public ItemEntity drop(ItemStack stack, boolean includeThrower, Prediction prediction) { return drop(stack, false, includeThrower); }

    /** Drops the inventory on death unless the keep-inventory rule is on. */
    @Override
    protected void dropEquipment(ServerLevel level) {
        if (!level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.KEEP_INVENTORY)) inventory.dropAll();
    }

    /** A dead player stays in the level until it respawns. */
    @Override
    protected void tickDeath() { deathTime++; }

    // ---- attacking ----
    public float getAttackStrengthScale(float partialTick) {
        float delay = (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0);
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTick) / delay));
    }
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }
    /** A melee hit with the held item: the attack damage attribute plus the item's modifiers, scaled by the swing's charge. */
    public void attack(Entity target) {
        // Unlike the game's attack, this has no critical hits, sweeps, knockback, sprint bonus or
        // enchantment damage: only the charge-scaled attribute damage lands.
        if (!target.isAttackable() || target.skipAttackInteraction(this)) return;
        ItemStack weapon = getMainHandItem();
        detectEquipmentUpdates();
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float charge = getAttackStrengthScale(0.5F);
        damage *= 0.2F + charge * charge * 0.8F;
        resetAttackStrengthTicker();
        if (!(level() instanceof ServerLevel server)) return;
        if (target.hurtServer(server, damageSources().playerAttack(this), damage) && target instanceof LivingEntity living) {
            weapon.getItem().hurtEnemy(weapon, living, this);
            weapon.getItem().postHurtEnemy(weapon, living, this);
            setLastHurtMobOf(living);
        }
        swing(InteractionHand.MAIN_HAND);
    }
    private void setLastHurtMobOf(LivingEntity target) {}

    // ---- flying and food ----
    public void startFallFlying() { setFallFlying(true); }
    public void stopFallFlying() { setFallFlying(false); }
    public void causeFoodExhaustion(float amount) { if (!abilities.invulnerable && !level().isClientSide()) foodData.addExhaustion(amount); }
    public FoodData getFoodData() { return foodData; }
    /** Food that can always be eaten (a golden apple) is eaten on a full bar too. */
    public boolean canEat(boolean canAlwaysEat) { return abilities.invulnerable || canAlwaysEat || foodData.needsFood(); }
    /**
     * Negative points only push the progress below zero and never take levels away, unlike the
     * game, which steps levels down while the progress is negative and keeps totalExperience from
     * going below zero.
     */
    public void giveExperiencePoints(int points) {
        totalExperience += points;
        experienceProgress += points / (float) getXpNeededForNextLevel();
        while (experienceProgress >= 1.0F) { experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel(); experienceLevel++; experienceProgress /= getXpNeededForNextLevel(); }
    }
    public void giveExperienceLevels(int levels) { experienceLevel = Math.max(0, experienceLevel + levels); }
    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        attackStrengthTicker++;
        super.tick();
        cooldowns.tick();
        if (!level().isClientSide()) foodData.tick(this);
        if (abilities.flying) fallDistance = 0;
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /** As the game's: on the server, a passenger that wants to stop riding (sneaks) dismounts, unless the dismount is cancelled. */
    @Override
    public void rideTick() {
        if (!level().isClientSide() && isShiftKeyDown() && isPassenger()) stopRiding();
        super.rideTick();
    }

    /** The inventory ticks, then the living movement, then the player picks up what it stands in. */
    @Override
    public void aiStep() {
        if (!level().isClientSide()) inventory.tick();
        super.aiStep();
        if (!level().isClientSide() && isAlive() && !isSpectator()) touchNearbyItems();
    }

    /** Air speed: the abilities' flying speed while flying (doubled sprinting), else the plain air speed. */
    protected float getFlyingSpeed() {
        if (abilities.flying && !isPassenger()) return isSprinting() ? abilities.getFlyingSpeed() * 2.0F : abilities.getFlyingSpeed();
        return isSprinting() ? 0.025999999F : 0.02F;
    }

    /** Picks up item stacks and experience the player stands in. */
    private void touchNearbyItems() {
        for (Entity e : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0), e -> !e.isRemoved())) {
            // Orbs are taken at once here, with no delay between orbs and no mending repair,
            // whereas the game hands them to the orb's own playerTouch.
            if (e instanceof ItemEntity item) item.playerTouch(this);
            else if (e instanceof net.minecraft.world.entity.ExperienceOrb orb) { giveExperiencePoints(orb.getValue()); orb.discard(); }
        }
    }

    @Override
    public void travel(Vec3 input) {
        // While flying, this stub only moves by the current motion, ignoring the input and
        // applying no drag; the game runs the normal travel with the flying speed and damps the
        // vertical motion.
        if (abilities.flying) { move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement()); return; }
        super.travel(input);
    }

    // SRG names used by older callers.
    public Inventory m_150109_() { return getInventory(); }
    public Abilities m_150110_() { return getAbilities(); }
    public ItemCooldowns m_36335_() { return getCooldowns(); }
    public boolean m_7500_() { return isCreative(); }
    public GameProfile m_36316_() { return getGameProfile(); }
    public boolean m_36356_(ItemStack stack) { return addItem(stack); }
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) { return drop(stack, includeThrower); }
    public void m_5661_(Component message, boolean overlay) { displayClientMessage(message, overlay); }
    public void m_6915_() { closeContainer(); }
    public float m_36403_(float partialTick) { return getAttackStrengthScale(partialTick); }
    public void m_5706_(Entity target) { attack(target); }
    public void m_6756_(int points) { giveExperiencePoints(points); }
    public void m_6885_() { onUpdateAbilities(); }
    public void m_36246_(net.minecraft.stats.Stat<?> stat) { awardStat(stat); }
    public void awardStat(net.minecraft.stats.Stat<?> stat) {}
}
