// Stand-in for Minecraft's net.minecraft.world.item.ItemStack, written from the mod's callers.
package net.minecraft.world.item;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** A count of an item with its data components: the item's defaults, changed by the stack's own patch. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /** EMPTY under its older name. */
    public static final ItemStack f_41583_ = EMPTY;

    /** Components by name, written with each component's codec (those without one are not saved). */
    private static final Codec<Map<DataComponentType<?>, Optional<?>>> PATCH_CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(Map<DataComponentType<?>, Optional<?>> input, DynamicOps<T> ops, T prefix) {
            Map<T, T> out = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : input.entrySet()) {
                DataComponentType<Object> type = (DataComponentType<Object>) e.getKey();
                if (type.codec() == null) continue;
                if (e.getValue().isEmpty()) { out.put(ops.createString("!" + type.name()), ops.emptyMap()); continue; }
                DataResult<T> v = type.codec().encodeStart(ops, e.getValue().get());
                if (v.result().isPresent()) out.put(ops.createString(type.name()), v.result().get());
            }
            return DataResult.success(ops.createMap(out));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<Pair<Map<DataComponentType<?>, Optional<?>>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).map(entries -> {
                Map<DataComponentType<?>, Optional<?>> out = new LinkedHashMap<>();
                entries.forEach(p -> {
                    String name = ops.getStringValue(p.getFirst()).result().orElse("");
                    boolean removed = name.startsWith("!");
                    DataComponentType<Object> type = (DataComponentType<Object>) componentType(removed ? name.substring(1) : name);
                    if (type == null || type.codec() == null) return;
                    if (removed) { out.put(type, Optional.empty()); return; }
                    type.codec().parse(ops, p.getSecond()).result().ifPresent(v -> out.put(type, Optional.of(v)));
                });
                return Pair.of(out, input);
            });
        }
    };

    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
        Identifier.CODEC.fieldOf("id").forGetter(s -> BuiltInRegistries.ITEM.getKey(s.getItem())),
        Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
        PATCH_CODEC.optionalFieldOf("components", Map.of()).forGetter(s -> s.patch)
    ).apply(i, (id, count, patch) -> {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
        stack.patch.putAll(patch);
        return stack;
    }));
    /**
     * This stub uses the same codec as CODEC; Minecraft's optional codec also reads and writes
     * empty stacks, which its main codec rejects.
     */
    public static final Codec<ItemStack> OPTIONAL_CODEC = CODEC;

    private static Map<String, DataComponentType<?>> componentTypes;

    private static synchronized DataComponentType<?> componentType(String name) {
        if (componentTypes == null) {
            componentTypes = new HashMap<>();
            for (Field f : DataComponents.class.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != DataComponentType.class) continue;
                try {
                    DataComponentType<?> t = (DataComponentType<?>) f.get(null);
                    componentTypes.put(t.name(), t);
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return componentTypes.get(name);
    }

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }
    public ItemStack(Holder<Item> item) { this(item.value(), 1); }
    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

    // ---- item and count ----
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> typeHolder() { return getItem().builtInRegistryHolder(); }
    public Holder<Item> getItemHolder() { return typeHolder(); }
    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public void consume(int n, LivingEntity user) { if (user == null || !(user instanceof Player p && p.hasInfiniteMaterials())) shrink(n); }
    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }
    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        setCount(0);
        return out;
    }
    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, count);
        out.patch.putAll(patch);
        return out;
    }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        out.setCount(n);
        return out;
    }
    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    public boolean is(Item item) { return getItem() == item; }
    public boolean is(ItemLike item) { return getItem() == item.asItem(); }
    public boolean is(TagKey<Item> tag) { return typeHolder().is(tag); }
    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }
    public boolean is(Predicate<Holder<Item>> predicate) { return predicate.test(typeHolder()); }
    public Stream<TagKey<Item>> getTags() { return typeHolder().tags(); }

    // ---- components ----
    public DataComponentMap getComponents() {
        DataComponentMap.Builder b = DataComponentMap.builder();
        if (!isEmpty()) b.addAll(item.components());
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) putRaw(b, e.getKey(), e.getValue().orElse(null));
        return b.build();
    }
    @SuppressWarnings("unchecked")
    private static <T> void putRaw(DataComponentMap.Builder b, DataComponentType<T> type, Object value) { b.set(type, (T) value); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> p = patch.get(type);
        if (p != null) return (T) p.orElse(null);
        return isEmpty() ? null : item.components().get(type);
    }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }
    public boolean has(DataComponentType<?> type) { return get(type) != null; }
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        T old = get(type);
        if (value == null) { remove(type); return old; }
        if (!isEmpty() && Objects.equals(item.components().get(type), value)) patch.remove(type); else patch.put(type, Optional.of(value));
        return old;
    }
    public <T> T update(DataComponentType<T> type, T fallback, java.util.function.UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (!isEmpty() && item.components().has(type)) patch.put(type, Optional.empty()); else patch.remove(type);
        return old;
    }
    public void applyComponents(DataComponentMap components) {
        for (DataComponentType<?> t : components.keySet()) patch.put(t, Optional.ofNullable(components.get(t)));
    }
    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.getComponents().equals(b.getComponents());
    }
    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- names ----
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }
    public Component getItemName() { return getItem().getName(this); }
    public Component getDisplayName() { return getHoverName(); }
    public Rarity getRarity() { return getItem().getRarity(); }
    /**
     * The tooltip as the game builds it, a line each: the name in its rarity's colour, the item's own
     * lines, the stored and applied enchantments (unless the tooltip display hides them), then
     * NeoForge's ItemTooltipEvent. A hidden tooltip has no lines, except in creative.
     */
    public java.util.List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        TooltipDisplay display = getOrDefault(DataComponents.TOOLTIP_DISPLAY, TooltipDisplay.DEFAULT);
        if (!flag.isCreative() && display.hideTooltip()) return java.util.List.of();
        // Only the name, the item's own lines and the enchantments are built here; Minecraft also
        // adds lines such as attribute modifiers, durability and, with advanced tooltips, the item
        // id.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        MutableComponent name = Component.empty().append(getHoverName()).withStyle(getRarity().color());
        if (has(DataComponents.CUSTOM_NAME)) name.withStyle(ChatFormatting.ITALIC);
        lines.add(name);
        getItem().appendHoverText(this, context, display, lines::add, flag);
        for (DataComponentType<ItemEnchantments> type : java.util.List.of(DataComponents.STORED_ENCHANTMENTS, DataComponents.ENCHANTMENTS)) {
            if (!display.shows(type)) continue;
            for (var e : getOrDefault(type, ItemEnchantments.EMPTY).entrySet()) lines.add(Enchantment.getFullname(e.getKey(), e.getIntValue()));
        }
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines));
        return lines;
    }

    // ---- damage ----
    public int getDamageValue() { return Math.max(0, getOrDefault(DataComponents.DAMAGE, 0)); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage()))); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    public boolean nextDamageWillBreak() { return isDamageableItem() && getDamageValue() >= getMaxDamage() - 1; }
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE); }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }
    /** Wears the item by the amount; when it breaks the stack shrinks by one. */
    public void hurtAndBreak(int amount, ServerLevel level, LivingEntity owner, Consumer<Item> onBreak) {
        if (!isDamageableItem() || amount <= 0) return;
        if (owner instanceof Player p && p.hasInfiniteMaterials()) return;
        // The full amount is added here; Minecraft first lets enchantments such as Unbreaking
        // reduce it.
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBreak.accept(broken);
        }
    }
    public void hurtAndBreak(int amount, LivingEntity owner, EquipmentSlot slot) {
        // The break callback does nothing in this stub; Minecraft's version has the owner react to
        // the broken equipment in that slot, with its sound and particles.
        if (owner.level() instanceof ServerLevel server) hurtAndBreak(amount, server, owner, i -> {});
    }
    public void hurtAndBreak(int amount, LivingEntity owner, InteractionHand hand) {
        hurtAndBreak(amount, owner, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    // ---- enchantments and modifiers ----
    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }
    public boolean isEnchanted() { return !getEnchantments().isEmpty(); }
    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getEnchantments());
        m.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }
    /** NeoForge's view of the stack's attribute modifiers (the component, or none). */
    public ItemAttributeModifiers getAttributeModifiers() { return getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY); }
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        // Only the stack's own modifiers reach the action here; Minecraft also passes the
        // modifiers its enchantments grant for the slot.
        ItemAttributeModifiers mods = getAttributeModifiers();
        mods.forEach(slot, action);
    }
    public void forEachModifier(EquipmentSlotGroup group, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        // As with the slot form, modifiers from enchantments are left out here, unlike Minecraft.
        ItemAttributeModifiers mods = getAttributeModifiers();
        mods.forEach(group, action);
    }

    // ---- use ----
    public ItemUseAnimation getUseAnimation() { return getItem().getUseAnimation(this); }
    public int getUseDuration(LivingEntity user) { return getItem().getUseDuration(this, user); }
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }
    public void onUseTick(Level level, LivingEntity user, int remaining) { getItem().onUseTick(level, user, this, remaining); }
    public void releaseUsing(Level level, LivingEntity user, int remaining) { getItem().releaseUsing(this, level, user, remaining); }
    /**
     * The item gets a copy, so what it does to the stack (such as using one up) does not change
     * this stack; Minecraft passes the stack itself.
     */
    public ItemStack finishUsingItem(Level level, LivingEntity user) { return getItem().finishUsingItem(copy(), level, user); }
    public float getDestroySpeed(BlockState state) { return getItem().getDestroySpeed(this, state); }
    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }
    public void inventoryTick(Level level, net.minecraft.world.entity.Entity entity, EquipmentSlot slot) {
        if (level instanceof ServerLevel server) getItem().inventoryTick(this, server, entity, slot);
    }
    /**
     * The enchantment-glint override component is ignored here; in Minecraft, when that component
     * is present it decides the glint before the item is asked.
     */
    public boolean hasFoil() { return getItem().isFoil(this); }

    @Override public String toString() { return getCount() + " " + (isEmpty() ? "air" : BuiltInRegistries.ITEM.getKey(item)); }

    // ---- the older API: an NBT tag on the stack, kept in its custom data ----
    public boolean m_41782_() { return has(DataComponents.CUSTOM_DATA); }
    public CompoundTag m_41783_() { CustomData d = get(DataComponents.CUSTOM_DATA); return d == null ? null : d.getUnsafe(); }
    public CompoundTag m_41784_() {
        if (!has(DataComponents.CUSTOM_DATA)) set(DataComponents.CUSTOM_DATA, CustomData.of(new CompoundTag()));
        return get(DataComponents.CUSTOM_DATA).getUnsafe();
    }
    /** The older ItemStack.of: reads what m_41739_ wrote (the item codec's form), or the older {id, Count, tag} form. */
    public static ItemStack m_41712_(CompoundTag tag) {
        if (!tag.contains("Count") && !tag.contains("tag")) {
            return CODEC.parse(net.minecraft.nbt.NbtOps.INSTANCE, tag).result().orElse(EMPTY);
        }
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(tag.getStringOr("id", "minecraft:air")));
        ItemStack stack = new ItemStack(item, tag.getIntOr("Count", tag.getIntOr("count", 1)));
        tag.getCompound("tag").ifPresent(t -> stack.set(DataComponents.CUSTOM_DATA, CustomData.of(t)));
        return stack;
    }
    /** The older save: the stack as the item codec writes it (id, count and the changed components). */
    public CompoundTag m_41739_(CompoundTag tag) {
        if (isEmpty()) return tag;
        CODEC.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, this).result()
            .ifPresent(t -> { if (t instanceof CompoundTag c) tag.merge(c); });
        return tag;
    }
    public static boolean m_150942_(ItemStack a, ItemStack b) { return isSameItemSameComponents(a, b); }
    public static boolean m_41728_(ItemStack a, ItemStack b) { return Objects.equals(a.get(DataComponents.CUSTOM_DATA), b.get(DataComponents.CUSTOM_DATA)); }
    public boolean m_150930_(Item item) { return is(item); }
    public boolean m_204117_(TagKey<Item> tag) { return is(tag); }
    public int m_41613_() { return getCount(); }
    public boolean m_41619_() { return isEmpty(); }
    public Item m_41720_() { return getItem(); }
    public ItemStack m_41777_() { return copy(); }
    public void m_41774_(int n) { shrink(n); }
    public void m_41764_(int n) { setCount(n); }
    public void m_41769_(int n) { grow(n); }
    public int m_41773_() { return getDamageValue(); }
    public void m_41721_(int damage) { setDamageValue(damage); }
    public int m_41776_() { return getMaxDamage(); }
    public Component m_41786_() { return getHoverName(); }
    public ItemStack m_41714_(Component name) { set(DataComponents.CUSTOM_NAME, name); return this; }
    public void m_41663_(Enchantment enchantment, int level) { enchant(Holder.direct(enchantment), level); }
    public int m_41779_() { return getUseDuration(null); }
    /** The older useOn, where a record item put itself into the jukebox it was used on. */
    public InteractionResult m_41661_(UseOnContext context) {
        if (has(net.minecraft.core.component.DataComponents.JUKEBOX_PLAYABLE)) {
            InteractionResult inserted = JukeboxPlayable.tryInsertIntoJukebox(context.getLevel(), context.getClickedPos(), this, context.getPlayer());
            if (inserted.consumesAction()) return inserted;
        }
        return useOn(context);
    }
    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) {
        return new InteractionResultHolder<>(use(level, player, hand), player.getItemInHand(hand));
    }
    /** The older form: the modifiers this stack gives in one slot. */
    public ItemAttributeModifiers m_41638_(EquipmentSlot slot) {
        return new ItemAttributeModifiers(getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers().stream().filter(e -> e.slot().test(slot)).toList());
    }
    public boolean m_41793_() { return isEnchanted(); }
    public boolean m_41788_() { return has(DataComponents.CUSTOM_NAME); }
}
