// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionContents, written for the host's potions.
package net.minecraft.world.item.alchemy;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/** The potion a bottle holds ({potion:"minecraft:regeneration"}). */
public record PotionContents(Optional<Holder<Potion>> potion) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty());
    private static final Codec<Holder<Potion>> POTION_CODEC = Identifier.CODEC.comapFlatMap(
        id -> BuiltInRegistries.POTION.get(id).<DataResult<Holder<Potion>>>map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown potion " + id)),
        holder -> holder.unwrapKey().orElseThrow().identifier());
    public static final Codec<PotionContents> CODEC = RecordCodecBuilder.create(i -> i.group(
        POTION_CODEC.optionalFieldOf("potion").forGetter(PotionContents::potion)
    ).apply(i, PotionContents::new));

    public PotionContents(Holder<Potion> potion) { this(Optional.of(potion)); }

    /** The item's name key with the potion's name: item.minecraft.potion.effect.regeneration. */
    public String getName(String prefix) { return prefix + potion.orElse(Potions.WATER).value().name(); }

    /** A drink: an instant effect acts at once, any other is added to the drinker (each a fresh instance). */
    public void applyToLivingEntity(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level) || potion.isEmpty()) return;
        for (MobEffectInstance effect : potion.get().value().getEffects()) {
            if (effect.getEffect().value().isInstantenous()) effect.getEffect().value().applyInstantaneousEffect(level, entity, entity, entity, effect.getAmplifier(), 1.0);
            else entity.addEffect(new MobEffectInstance(effect));
        }
    }
}
