// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData, written from the mod's callers.
package net.minecraft.network.syncher;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_REGISTRY = new HashMap<>();

    private final Object entity;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    private SynchedEntityData(Object entity, DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_REGISTRY.containsKey(clazz)) {
            id = ID_REGISTRY.get(clazz) + 1;
        } else {
            int parent = -1;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_REGISTRY.containsKey(c)) {
                    parent = ID_REGISTRY.get(c);
                    break;
                }
            }
            id = parent + 1;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        ID_REGISTRY.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < itemsById.length ? itemsById[accessor.id()] : null;
        if (item == null) throw new IllegalArgumentException("Data value id " + accessor.id() + " is not defined for " + entity.getClass());
        return (DataItem<T>) item;
    }

    public boolean hasItem(EntityDataAccessor<?> accessor) {
        return accessor.id() < itemsById.length && itemsById[accessor.id()] != null;
    }

    public <T> T get(EntityDataAccessor<T> accessor) { return getItem(accessor).value; }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            isDirty = true;
            if (entity instanceof SyncedDataHolder holder) holder.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() { return isDirty; }

    public List<DataValue<?>> packDirty() {
        if (!isDirty) return null;
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item != null && item.dirty) {
                item.dirty = false;
                values.add(item.value());
            }
        }
        isDirty = false;
        return values;
    }

    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : itemsById) if (item != null && !Objects.equals(item.value, item.initialValue)) values.add(item.value());
        return values.isEmpty() ? null : values;
    }

    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) assign(value);
        if (entity instanceof SyncedDataHolder holder) holder.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private <T> void assign(DataValue<T> value) {
        // The value's serializer is not checked against the item's here, while the game throws
        // IllegalStateException on a mismatch; an id past the array throws
        // ArrayIndexOutOfBoundsException.
        DataItem<T> item = (DataItem<T>) itemsById[value.id()];
        item.value = value.value();
        if (entity instanceof SyncedDataHolder holder) holder.onSyncedDataUpdated(item.accessor);
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initialValue;
        T value;
        boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() { return accessor; }
        public T getValue() { return value; }
        public boolean isDirty() { return dirty; }
        public DataValue<T> value() { return DataValue.create(accessor, value); }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            EntityDataSerializer<T> serializer = accessor.serializer();
            return new DataValue<>(accessor.id(), serializer, serializer.copy(value));
        }

        @SuppressWarnings("unchecked")
        public void write(RegistryFriendlyByteBuf buffer) {
            int type = EntityDataSerializers.getSerializedId(serializer);
            if (type < 0) throw new IllegalStateException("Unknown serializer type " + serializer);
            buffer.writeByte(id);
            buffer.writeVarInt(type);
            ((StreamCodec<RegistryFriendlyByteBuf, T>) (StreamCodec<?, T>) serializer.codec()).encode(buffer, value);
        }

        @SuppressWarnings("unchecked")
        public static DataValue<?> read(RegistryFriendlyByteBuf buffer, int id) {
            int type = buffer.readVarInt();
            EntityDataSerializer<Object> serializer = (EntityDataSerializer<Object>) EntityDataSerializers.getSerializer(type);
            if (serializer == null) throw new IllegalStateException("Unknown serializer type " + type);
            Object value = ((StreamCodec<RegistryFriendlyByteBuf, Object>) (StreamCodec<?, Object>) serializer.codec()).decode(buffer);
            return new DataValue<>(id, serializer, value);
        }
    }

    public static class Builder {
        private final Object entity;
        private final DataItem<?>[] itemsById = new DataItem<?>[255];

        public Builder(Object entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (itemsById[id] != null) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            itemsById[id] = new DataItem<>(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            int size = 0;
            // Ids left undefined below the highest stay null, and the array is cut after the
            // highest defined one, while the game's builder sizes the array from the ids defined
            // for the class and throws IllegalStateException for any id left without a value.
            for (int i = 0; i < itemsById.length; i++) if (itemsById[i] != null) size = i + 1;
            DataItem<?>[] items = new DataItem<?>[size];
            System.arraycopy(itemsById, 0, items, 0, size);
            return new SynchedEntityData(entity, items);
        }
    }
    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) { set(accessor, value); }
    public List<DataValue<?>> m_252804_() { return getNonDefaultValues(); }
    public void m_135356_(List<DataValue<?>> values) { assignValues(values); }
}
