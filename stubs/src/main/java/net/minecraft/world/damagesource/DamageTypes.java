// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes, written from the mod's callers.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

/** The keys of the game's damage types, and the tags the game gives them. */
public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> LAVA = key("lava");
    ResourceKey<DamageType> IN_WALL = key("in_wall");
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    ResourceKey<DamageType> MAGIC = key("magic");
    ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> ARROW = key("arrow");
    ResourceKey<DamageType> EXPLOSION = key("explosion");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    ResourceKey<DamageType> WITHER = key("wither");
    ResourceKey<DamageType> STARVE = key("starve");
    ResourceKey<DamageType> DROWN = key("drown");
    ResourceKey<DamageType> FLY_INTO_WALL = key("fly_into_wall");

    /** Tag membership of the game's own damage types, used when the registry carries no tags. */
    Map<TagKey<DamageType>, Set<ResourceKey<DamageType>>> BUILT_IN_TAGS = Map.of(
        DamageTypeTags.IS_FIRE, Set.of(IN_FIRE, ON_FIRE, LAVA),
        DamageTypeTags.IS_PROJECTILE, Set.of(ARROW),
        DamageTypeTags.BYPASSES_ARMOR, Set.of(IN_FIRE, ON_FIRE, IN_WALL, FALL, GENERIC_KILL, MAGIC, INDIRECT_MAGIC, FELL_OUT_OF_WORLD, WITHER, STARVE, DROWN),
        DamageTypeTags.BYPASSES_INVULNERABILITY, Set.of(FELL_OUT_OF_WORLD, GENERIC_KILL),
        DamageTypeTags.BYPASSES_EFFECTS, Set.of(STARVE),
        DamageTypeTags.BYPASSES_RESISTANCE, Set.of(FELL_OUT_OF_WORLD, GENERIC_KILL),
        DamageTypeTags.IS_FALL, Set.of(FALL),
        DamageTypeTags.IS_EXPLOSION, Set.of(EXPLOSION));

    /** Puts the game's damage types into a level's damage type registry (what the game's data would hold). */
    static void bootstrap(net.minecraft.core.Registry<DamageType> registry) {
        Object[][] types = {{IN_FIRE, "inFire"}, {ON_FIRE, "onFire"}, {LAVA, "lava"}, {IN_WALL, "inWall"}, {FALL, "fall"}, {GENERIC, "generic"},
            {GENERIC_KILL, "genericKill"}, {MAGIC, "magic"}, {INDIRECT_MAGIC, "indirectMagic"}, {MOB_ATTACK, "mob"}, {PLAYER_ATTACK, "player"},
            {ARROW, "arrow"}, {EXPLOSION, "explosion"}, {FELL_OUT_OF_WORLD, "outOfWorld"}, {WITHER, "wither"}, {STARVE, "starve"}, {DROWN, "drown"}};
        for (Object[] t : types) {
            @SuppressWarnings("unchecked") ResourceKey<DamageType> key = (ResourceKey<DamageType>) t[0];
            // Every type here gets exhaustion 0.1 and the default scaling, while the game's data
            // gives fall, magic and several others no exhaustion and gives explosions scaling that
            // always applies; fly into wall is also not registered here, unlike in the game.
            if (!registry.containsKey(key)) registry.register(key, new DamageType((String) t[1], 0.1F));
        }
    }

    private static ResourceKey<DamageType> key(String name) { return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name)); }
}
