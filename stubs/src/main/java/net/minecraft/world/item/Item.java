// Stand-in for Minecraft's net.minecraft.world.item.Item, written from the mod's callers.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** A kind of item: its default components and what using it does. */
public class Item implements ItemLike {
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");

    private final DataComponentMap components;
    private final Rarity rarity;
    private final boolean fireResistant;
    private final ResourceKey<Item> id;

    public Item(Properties properties) {
        this.components = properties.buildComponents();
        this.rarity = properties.rarity;
        this.fireResistant = properties.fireResistant;
        this.id = properties.id;
    }

    @Override public Item asItem() { return this; }
    public DataComponentMap components() { return components; }
    public Holder<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public int getDefaultMaxStackSize() { return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    public Rarity getRarity() { return rarity; }
    public boolean isFireResistant() { return fireResistant; }

    /**
     * An item with no registry key and no id gets "item.unregistered" here; the game's item needs
     * an id in its properties and fails without one.
     */
    public String getDescriptionId() {
        Identifier key = BuiltInRegistries.ITEM.getKey(this);
        if (key == null && id != null) key = id.identifier();
        return key == null ? "item.unregistered" : "item." + key.getNamespace() + "." + key.getPath();
    }
    public Component getName(ItemStack stack) { return overridden("m_7626_") ? m_7626_(stack) : Component.translatable(getDescriptionId()); }
    public Component getName() { return Component.translatable(getDescriptionId()); }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (overridden("m_7203_")) return m_7203_(level, player, hand).getResult();
        // Food is eaten while use is held, if the player may eat it.
        FoodProperties food = player.getItemInHand(hand).get(DataComponents.FOOD);
        if (food != null) {
            if (!player.canEat(food.canAlwaysEat())) return InteractionResult.FAIL;
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        // A stack that blocks attacks is raised while use is held.
        if (player.getItemInHand(hand).has(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS)) {
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        // A wearable swaps with what is worn in its slot (vanilla's Equippable.swapWithEquipmentSlot).
        ItemStack stack = player.getItemInHand(hand);
        net.minecraft.world.item.equipment.Equippable equippable = stack.get(net.minecraft.core.component.DataComponents.EQUIPPABLE);
        // Only humanoid armor slots swap here, and the equippable's swappable flag is not read;
        // the game swaps any equippable marked swappable.
        if (equippable != null && equippable.slot().getType() == net.minecraft.world.entity.EquipmentSlot.Type.HUMANOID_ARMOR) {
            ItemStack worn = player.getItemBySlot(equippable.slot());
            if (stack.getCount() > 1 && !worn.isEmpty()) return InteractionResult.FAIL;
            if (!level.isClientSide()) {
                player.setItemSlot(equippable.slot(), stack.copyWithCount(1));
                stack.shrink(1);
                if (!worn.isEmpty()) player.setItemInHand(hand, stack.isEmpty() ? worn : stack);
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    /** Eaten food fills a player's food bar and gives its effects; one of the stack is used up. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food == null) return stack;
        if (user instanceof Player player) player.getFoodData().eat(food);
        if (!level.isClientSide()) for (MobEffectInstance effect : food.effects()) user.addEffect(new MobEffectInstance(effect));
        stack.consume(1, user);
        return stack;
    }
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) { return false; }
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {}
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        if (overridden("m_6164_")) return ItemUseAnimation.valueOf(m_6164_(stack).name());
        if (stack.has(DataComponents.FOOD)) return ItemUseAnimation.EAT;
        return stack.has(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS) ? ItemUseAnimation.BLOCK : ItemUseAnimation.NONE;
    }
    /** Food takes its eating time; a stack that blocks attacks (a shield) is held up for as long as use lasts. */
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        if (overridden("m_8105_")) return m_8105_(stack);
        if (stack.has(DataComponents.FOOD)) return stack.get(DataComponents.FOOD).eatDurationTicks();
        return stack.has(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS) ? 72000 : 0;
    }
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {}
    public void appendHoverText(ItemStack stack, TooltipContext context, net.minecraft.world.item.component.TooltipDisplay display,
            Consumer<Component> lines, TooltipFlag flag) {
        if (!overridden("m_7373_")) return;
        List<Component> older = new java.util.ArrayList<>();
        m_7373_(stack, context == null ? null : context.level(), older, flag);
        older.forEach(lines);
    }
    public boolean isFoil(ItemStack stack) { return stack.isEnchanted(); }
    /**
     * Always 1 here, and isCorrectToolForDrops is always false: neither reads the tool component,
     * which the game's item uses for both.
     */
    public float getDestroySpeed(ItemStack stack, BlockState state) { return 1.0F; }
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { if (overridden("m_7579_")) m_7579_(stack, target, attacker); }
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {}

    // NeoForge's item extension hooks the mod overrides.
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || !ItemStack.isSameItemSameComponents(oldStack, newStack);
    }
    public boolean hasCustomEntity(ItemStack stack) { return false; }
    public Entity createEntity(Level level, Entity location, ItemStack stack) { return null; }
    public void onArmorTick(ItemStack stack, Level level, Player player) {}
    public ItemAttributeModifiers configureAttributes(ItemStack stack, ItemAttributeModifiers modifiers) { return modifiers; }
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {}

    @Override public String toString() { Identifier k = BuiltInRegistries.ITEM.getKey(this); return k == null ? getClass().getSimpleName() : k.toString(); }

    // ---- the older API ----
    // An item overrides either the newer method or its older name; each calls the other only when
    // the other is overridden, so a class overriding neither gets the base behaviour.
    private static final ClassValue<java.util.Set<String>> OLDER_OVERRIDES = new ClassValue<>() {
        @Override protected java.util.Set<String> computeValue(Class<?> type) {
            java.util.Set<String> names = new java.util.HashSet<>();
            for (Class<?> c = type; c != null && c != Item.class; c = c.getSuperclass())
                for (java.lang.reflect.Method m : c.getDeclaredMethods()) names.add(m.getName());
            return names;
        }
    };
    private boolean overridden(String name) { return OLDER_OVERRIDES.get(getClass()).contains(name); }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        InteractionResult result = overridden("use") ? use(level, player, hand) : InteractionResult.PASS;
        ItemStack held = player.getItemInHand(hand);
        // The older result is one of the plain constants; a transformed stack travels in the holder.
        if (result instanceof InteractionResult.Success s) {
            if (s.heldItem() != null) held = s.heldItem();
            result = switch (s.swingSource()) {
                case CLIENT -> InteractionResult.SUCCESS;
                case SERVER -> InteractionResult.SUCCESS_SERVER;
                default -> InteractionResult.CONSUME;
            };
        }
        return new InteractionResultHolder<>(result, held);
    }
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        if (overridden("appendHoverText"))
            appendHoverText(stack, TooltipContext.of(level), net.minecraft.world.item.component.TooltipDisplay.DEFAULT, lines::add, flag);
    }
    public Component m_7626_(ItemStack stack) { return overridden("getName") ? getName(stack) : Component.translatable(getDescriptionId()); }
    public UseAnim m_6164_(ItemStack stack) { return overridden("getUseAnimation") ? UseAnim.valueOf(getUseAnimation(stack).name()) : UseAnim.NONE; }
    public int m_8105_(ItemStack stack) { return overridden("getUseDuration") ? getUseDuration(stack, null) : 0; }
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }
    public ItemStack m_7968_() { return getDefaultInstance(); }

    /** Where a tooltip is built: the level, when there is one. */
    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;
        Level level();
        static TooltipContext of(Level level) { return () -> level; }
    }

    /** How an item is made: stack size, durability, rarity and the components it starts with. */
    public static class Properties {
        private final DataComponentMap.Builder components = DataComponentMap.builder();
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        ResourceKey<Item> id;
        private int maxStack = 64;
        Integer maxDamage;

        public Properties() {}

        public Properties stacksTo(int max) { maxStack = max; return this; }
        public Properties durability(int max) { maxDamage = max; maxStack = 1; return this; }
        public Properties rarity(Rarity rarity) { this.rarity = rarity; return this; }
        public Properties fireResistant() { fireResistant = true; return this; }
        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
        public <T> Properties component(DataComponentType<T> type, T value) { components.set(type, value); return this; }
        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }
        public Properties attributes(ItemAttributeModifiers modifiers) { return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers); }
        /**
         * Ignored here; the game sets the enchantable component.
         */
        public Properties enchantable(int value) { return this; }
        /** The entity type a spawn egg made with these properties spawns. */
        public Properties spawnEgg(net.minecraft.world.entity.EntityType<?> type) { spawnEggType = type; return this; }
        net.minecraft.world.entity.EntityType<?> spawnEggType;
        /**
         * Both repairable forms are ignored here; the game sets the repairable component.
         */
        public Properties repairable(TagKey<Item> tag) { return this; }
        public Properties repairable(Item item) { return this; }
        public Properties jukeboxPlayable(ResourceKey<JukeboxSong> song) { maxStack = 1; return component(DataComponents.JUKEBOX_PLAYABLE, new JukeboxPlayable(song)); }
        /** A sword: attack damage and speed from the material plus the given bonus, and its durability. */
        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            durability(material.durability());
            return attributes(ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, attackDamage + material.attackDamageBonus(), AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, attackSpeed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .build());
        }
        /** Armor: its equipment slot, and armor, toughness and knockback resistance from the material. */
        public Properties humanoidArmor(ArmorMaterial material, ArmorType type) {
            // Armor here gets no equip sound, enchantability or repair tag from the material, all
            // of which the game's armor properties set.
            durability(type.getDurability(material.durability()));
            component(DataComponents.EQUIPPABLE, net.minecraft.world.item.equipment.Equippable.builder(type.getSlot()).setAsset(material.assetId()).build());
            return attributes(material.createAttributes(type));
        }

        /**
         * Only stack size, model and durability are added here; the game also gives every item
         * common default components such as its name and rarity.
         */
        DataComponentMap buildComponents() {
            components.set(DataComponents.MAX_STACK_SIZE, maxStack);
            if (id != null) components.set(DataComponents.ITEM_MODEL, id.identifier()); // the item's definition, by its id
            if (maxDamage != null) {
                components.set(DataComponents.MAX_DAMAGE, maxDamage);
                components.set(DataComponents.DAMAGE, 0);
            }
            return components.build();
        }

        // SRG names used by older callers.
        public Properties m_41487_(int max) { return stacksTo(max); }
        public Properties m_41503_(int max) { return durability(max); }
        public Properties m_41497_(Rarity rarity) { return rarity(rarity); }
        public Properties m_41486_() { return fireResistant(); }
        /**
         * Ignored here; in the game it makes the description id use the block prefix.
         */
        public Properties useBlockDescriptionPrefix() { return this; }
    }
    public void m_5551_(ItemStack stack, Level level, LivingEntity user, int remaining) { releaseUsing(stack, level, user, remaining); }
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) { return finishUsingItem(stack, level, user); }
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level instanceof ServerLevel server) inventoryTick(stack, server, entity, selected ? EquipmentSlot.MAINHAND : null);
    }
}
