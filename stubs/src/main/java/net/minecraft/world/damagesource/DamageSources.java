// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources, written from the mod's callers.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Makes damage sources of the game's types, taken from the level's damage type registry. */
public class DamageSources {
    private final RegistryAccess registries;

    public DamageSources(RegistryAccess registries) { this.registries = registries; }

    /** The registered type, or (when the registry has no such entry) a holder of the game's own type under that key. */
    public Holder<DamageType> holder(ResourceKey<DamageType> key) {
        Registry<DamageType> registry = registries == null ? null : registries.lookup(Registries.DAMAGE_TYPE).orElse(null);
        if (registry != null) {
            var found = registry.get(key);
            if (found.isPresent()) return found.get();
        }
        // The game throws when the registry lacks the key, but this stub makes an unregistered
        // holder whose message id is the key's path rewritten to camel case, with exhaustion 0.1
        // whatever the type.
        return new Holder.Reference<>(null, key, new DamageType(key.identifier().getPath().replace("player_attack", "player")
            .replace("mob_attack", "mob").replace("in_wall", "inWall").replace("in_fire", "inFire").replace("on_fire", "onFire")
            .replace("generic_kill", "genericKill").replace("indirect_magic", "indirectMagic").replace("out_of_world", "outOfWorld"), 0.1F));
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }
    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(holder(key), entity); }
    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(holder(key), direct, causing); }

    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource indirectMagic(Entity direct, Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }
    public DamageSource lava() { return source(DamageTypes.LAVA); }
    public DamageSource inFire() { return source(DamageTypes.IN_FIRE); }
    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }
    public DamageSource inWall() { return source(DamageTypes.IN_WALL); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }
    public DamageSource wither() { return source(DamageTypes.WITHER); }
    public DamageSource starve() { return source(DamageTypes.STARVE); }
    public DamageSource drown() { return source(DamageTypes.DROWN); }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
    public DamageSource arrow(Entity arrow, Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
    /**
     * The game picks the player explosion type when both entities are given, while this stub
     * always uses the plain explosion type.
     */
    public DamageSource explosion(Entity direct, Entity causing) { return source(DamageTypes.EXPLOSION, direct, causing); }

    public DamageSource m_269425_() { return magic(); }
    public DamageSource m_269264_() { return generic(); }
    public DamageSource m_268989_() { return fall(); }
    public DamageSource m_287172_() { return genericKill(); }
    public DamageSource m_269333_(LivingEntity mob) { return mobAttack(mob); }
    public DamageSource m_269075_(Player player) { return playerAttack(player); }
    public DamageSource m_269418_(Entity arrow, Entity owner) { return arrow(arrow, owner); }
}
