// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType, written from the mod's callers.
package net.minecraft.world.damagesource;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A kind of damage: its message id, difficulty scaling and the exhaustion it causes. */
public record DamageType(String msgId, String scaling, float exhaustion) {
    public static final Codec<DamageType> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.fieldOf("message_id").forGetter(DamageType::msgId),
        Codec.STRING.optionalFieldOf("scaling", "never").forGetter(DamageType::scaling),
        Codec.FLOAT.optionalFieldOf("exhaustion", 0.0F).forGetter(DamageType::exhaustion)
    ).apply(i, DamageType::new));

    public DamageType(String msgId, float exhaustion) { this(msgId, "when_caused_by_living_non_player", exhaustion); }
}
