// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer, written from the mod's callers.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface EntityDataSerializer<T> {
    default StreamCodec<? super RegistryFriendlyByteBuf, T> codec() {
        return StreamCodec.<RegistryFriendlyByteBuf, T>of(this::m_6856_, this::m_6709_);
    }

    /**
     * Returns the value itself unless overridden, while the game's interface leaves copy to each
     * serializer and only its value-type ones return the value as is.
     */
    default T copy(T value) { return value; }

    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    @SuppressWarnings("unchecked")
    default void m_6856_(FriendlyByteBuf buffer, T value) {
        ((StreamCodec<? super FriendlyByteBuf, T>) (StreamCodec<?, T>) codec()).encode(buffer, value);
    }

    @SuppressWarnings("unchecked")
    default T m_6709_(FriendlyByteBuf buffer) {
        return ((StreamCodec<? super FriendlyByteBuf, T>) (StreamCodec<?, T>) codec()).decode(buffer);
    }

    default T m_7020_(T value) { return copy(value); }

    static <T> EntityDataSerializer<T> forValueType(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        return new EntityDataSerializer<>() {
            @Override
            public StreamCodec<? super RegistryFriendlyByteBuf, T> codec() { return codec; }
        };
    }
}
