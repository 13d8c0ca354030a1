/*
 * Registers a serializer that writes and reads Long entity data. The static block runs on first
 * use of the class, after LONG is assigned, so the registered value is never null.
 */
package com.dorrolia.scorchedarchitect.legacy;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.EntityDataSerializers;

/** Extra entity data serializers. */
public final class LegacyEntityData {
    public static final EntityDataSerializer<Long> LONG = new EntityDataSerializer<>() {
        @Override public void m_6856_(FriendlyByteBuf buffer, Long value) { buffer.m_130103_(value); }
        @Override public Long m_6709_(FriendlyByteBuf buffer) { return buffer.m_130258_(); }
        // Returning the same instance suffices because Long is immutable.
        @Override public Long m_7020_(Long value) { return value; }
    };
    static { EntityDataSerializers.m_135050_(LONG); }
    private LegacyEntityData() {}
}
