// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootDataManager, written from the mod's callers.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;

/** The server's loaded loot tables, by id; a missing table is the empty one. */
public class LootDataManager {
    private final RegistryAccess registries;

    public LootDataManager(RegistryAccess registries) {
        this.registries = registries;
    }

    public LootTable getLootTable(ResourceLocation id) {
        Identifier key = id instanceof Identifier i ? i : Identifier.fromNamespaceAndPath(id.getNamespace(), id.getPath());
        return registries == null ? LootTable.EMPTY
                : registries.<LootTable>lookup(LootTable.REGISTRY).map(r -> r.getValue(key)).orElse(LootTable.EMPTY);
    }

    /** getLootTable */
    public LootTable m_278676_(ResourceLocation id) {
        return getLootTable(id);
    }
}
