// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource, written from the mod's callers.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** One hit: its damage type, the entity that caused it, the one that dealt it, and where it came from. */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }
    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) { this(type, directEntity, causingEntity, null); }
    public DamageSource(Holder<DamageType> type, Vec3 position) { this(type, null, null, position); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    public Holder<DamageType> typeHolder() { return type; }
    public DamageType type() { return type.value(); }
    public String getMsgId() { return type.value().msgId(); }
    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
    public boolean isDirect() { return causingEntity == directEntity; }
    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }
    public Vec3 sourcePositionRaw() { return damageSourcePosition; }
    public float getFoodExhaustion() { return type.value().exhaustion(); }
    public boolean isCreativePlayer() { return causingEntity instanceof Player p && p.getAbilities().instabuild; }

    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }
    /** Tag test: the registry's tags, or the game's own tag lists for its built-in types. */
    public boolean is(TagKey<DamageType> tag) {
        // The game's own is(TagKey) asks only the type holder's tags, but this stub also honours
        // flags set through the older bypass methods and the built-in tag table, so a type made
        // without a registry still answers tag checks.
        if (type.is(tag) || legacyTags.contains(tag)) return true;
        Set<ResourceKey<DamageType>> members = DamageTypes.BUILT_IN_TAGS.get(tag);
        return members != null && type.unwrapKey().map(members::contains).orElse(false);
    }

    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String id = "death.attack." + getMsgId();
        // The game also checks the victim's kill credit here and gives the ".player" message
        // naming that entity when there is one; it uses an ".item" message when the causing living
        // entity holds a custom-named item, and this stub does neither.
        if (causingEntity == null && directEntity == null) return Component.translatable(id, victim.getDisplayName());
        Component killer = causingEntity == null ? directEntity.getDisplayName() : causingEntity.getDisplayName();
        return Component.translatable(id + ".player", victim.getDisplayName(), killer);
    }

    @Override public String toString() { return "DamageSource (" + getMsgId() + ")"; }

    // The older API: a source made from its message id alone, whose bypass flags stand for the
    // damage-type tags that replaced them.
    private final Set<TagKey<DamageType>> legacyTags = new java.util.HashSet<>();
    public DamageSource(String msgId) { this(Holder.direct(new DamageType(msgId, 0.0F))); }
    /** bypassArmor */
    public DamageSource m_19380_() { legacyTags.add(net.minecraft.tags.DamageTypeTags.BYPASSES_ARMOR); return this; }
    /** bypassInvul */
    public DamageSource m_19381_() { legacyTags.add(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY); return this; }
    /** bypassMagic */
    public DamageSource m_19382_() {
        legacyTags.add(net.minecraft.tags.DamageTypeTags.BYPASSES_EFFECTS);
        legacyTags.add(net.minecraft.tags.DamageTypeTags.BYPASSES_RESISTANCE);
        return this;
    }

    // The older API: damage sources as constants, made without a level's registry.
    private static DamageSource of(net.minecraft.resources.ResourceKey<DamageType> key, String msgId, Entity direct, Entity causing) {
        return new DamageSource(new Holder.Reference<>(null, key, new DamageType(msgId, 0.1F)), direct, causing);
    }
    public static final DamageSource f_19308_ = of(DamageTypes.LAVA, "lava", null, null);
    public static final DamageSource f_19310_ = of(DamageTypes.IN_WALL, "inWall", null, null);
    public static final DamageSource f_19315_ = of(DamageTypes.FALL, "fall", null, null);
    public static final DamageSource f_19317_ = of(DamageTypes.FELL_OUT_OF_WORLD, "outOfWorld", null, null);
    public static final DamageSource f_19318_ = of(DamageTypes.GENERIC, "generic", null, null);
    public static final DamageSource f_19319_ = of(DamageTypes.MAGIC, "magic", null, null);
    public static DamageSource m_19370_(LivingEntity mob) { return of(DamageTypes.MOB_ATTACK, "mob", mob, mob); }
    public static DamageSource m_19344_(Player player) { return of(DamageTypes.PLAYER_ATTACK, "player", player, player); }
    public static DamageSource m_19346_(Entity arrow, Entity owner) { return of(DamageTypes.ARROW, "arrow", arrow, owner); }
    public static DamageSource m_19367_(Entity direct, Entity owner) { return of(DamageTypes.INDIRECT_MAGIC, "indirectMagic", direct, owner); }

    // SRG names used by older callers.
    public Entity m_7639_() { return getEntity(); }
    public Entity m_7640_() { return getDirectEntity(); }
    public String m_19385_() { return getMsgId(); }
    public Vec3 m_7270_() { return getSourcePosition(); }
}
