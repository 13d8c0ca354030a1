// Stand-in for Minecraft's net.minecraft.world.entity.EntityTypes, written from the mod's callers.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;

/** The game's own entity types the mod names. */
public final class EntityTypes {
    private EntityTypes() {}

    /**
     * Each of these types keeps the builder's default tracking range of 5 and update interval of
     * 3, while the game gives each type its own values.
     */
    public static final EntityType<Entity> MARKER = register("marker", EntityType.Builder.<Entity>createNothing(MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Villager> VILLAGER = register("villager", EntityType.Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).eyeHeight(1.62F));
    public static final EntityType<net.minecraft.world.entity.monster.EnderMan> ENDERMAN = register("enderman", EntityType.Builder.<net.minecraft.world.entity.monster.EnderMan>of(net.minecraft.world.entity.monster.EnderMan::new, MobCategory.MONSTER).sized(0.6F, 2.9F).eyeHeight(2.55F));
    public static final EntityType<net.minecraft.world.entity.item.PrimedTnt> TNT = register("tnt", EntityType.Builder.<net.minecraft.world.entity.item.PrimedTnt>of(net.minecraft.world.entity.item.PrimedTnt::new, MobCategory.MISC).fireImmune().sized(0.98F, 0.98F).eyeHeight(0.15F));
    /**
     * The game's player type is also noSave and noSummon; this one is neither.
     */
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player", EntityType.Builder.<net.minecraft.world.entity.player.Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F));
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("item", EntityType.Builder.<net.minecraft.world.entity.item.ItemEntity>of(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", EntityType.Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", EntityType.Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name), builder.build(null));
    }
}
