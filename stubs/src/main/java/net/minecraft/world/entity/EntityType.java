// Stand-in for Minecraft's net.minecraft.world.entity.EntityType, written from the mod's callers.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

/** A kind of entity: how to make one, its size, category and flags. */
public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune, canSerialize, canSummon;
    private final int clientTrackingRange, updateInterval;
    private ResourceKey<EntityType<?>> key;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
            boolean canSerialize, boolean canSummon, int clientTrackingRange, int updateInterval, ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.canSerialize = canSerialize;
        this.canSummon = canSummon;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.key = key;
    }

    public T create(Level level, EntitySpawnReason reason) {
        // The game's create also returns null when the type's required feature flags are not
        // enabled in the level. This stub checks only for a missing factory.
        return factory == null ? null : factory.create(this, level);
    }

    /** Makes the entity a saved compound names by its "id", and loads the rest of the data into it. */
    public static Optional<Entity> create(ValueInput input, Level level, EntitySpawnRequest request) {
        String id = input.getStringOr("id", "");
        Identifier name = Identifier.tryParse(id);
        if (name == null) return Optional.empty();
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(name);
        if (type == null) return Optional.empty();
        Entity entity = type.create(level, request.reason());
        if (entity == null) return Optional.empty();
        entity.load(input);
        return Optional.of(entity);
    }

    public ResourceKey<EntityType<?>> key() {
        if (key == null) key = BuiltInRegistries.ENTITY_TYPE.getResourceKey(this).orElse(null);
        return key;
    }
    public String getDescriptionId() {
        ResourceKey<EntityType<?>> k = key();
        return k == null ? "entity.unregistered" : "entity." + k.identifier().getNamespace() + "." + k.identifier().getPath();
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public MobCategory getCategory() { return category; }
    public boolean fireImmune() { return fireImmune; }
    public boolean canSerialize() { return canSerialize; }
    public boolean canSummon() { return canSummon; }
    public int clientTrackingRange() { return clientTrackingRange; }
    public int updateInterval() { return updateInterval; }
    @Override public String toString() { return getDescriptionId(); }

    // ---- SRG names used by older callers ----
    public static final EntityType<net.minecraft.world.entity.npc.Villager> f_20492_ =
        Builder.<net.minecraft.world.entity.npc.Villager>of(net.minecraft.world.entity.npc.Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).build(null);
    /**
     * Both SRG fields build new types with a null key and never register them. They are therefore
     * different objects from the registered villager or cow types, unlike the game's fields.
     */
    public static final EntityType<net.minecraft.world.entity.animal.Cow> f_20557_ =
        Builder.<net.minecraft.world.entity.animal.Cow>of(net.minecraft.world.entity.animal.Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F).build(null);
    public T m_20615_(Level level) { return create(level, EntitySpawnReason.COMMAND); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune, serialize = true, summon = true;
        private int clientTrackingRange = 5, updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((t, l) -> null, category); }

        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }
        public Builder<T> eyeHeight(float eyeHeight) { dimensions = dimensions.withEyeHeight(eyeHeight); return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        public Builder<T> noSave() { serialize = false; return this; }
        public Builder<T> noSummon() { summon = false; return this; }
        public Builder<T> clientTrackingRange(int range) { clientTrackingRange = range; return this; }
        public Builder<T> updateInterval(int interval) { updateInterval = interval; return this; }
        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, category, dimensions, fireImmune, serialize, summon, clientTrackingRange, updateInterval, key);
        }
    }
}
