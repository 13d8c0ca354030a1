// Stand-in for Minecraft's net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity, written from the mod's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;

/** A container that may name a loot table, filled the first time it is opened. */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public ResourceKey<LootTable> getLootTable() { return lootTable; }

    /** Reads a pending loot table; true when there is one (the items are then not read). */
    protected boolean tryLoadLootTable(ValueInput input) {
        lootTable = input.getString("LootTable").map(Identifier::tryParse)
            .map(id -> ResourceKey.create(LootTable.REGISTRY, id)).orElse(null);
        lootTableSeed = input.getLongOr("LootTableSeed", 0L);
        return lootTable != null;
    }
    protected boolean trySaveLootTable(ValueOutput output) {
        if (lootTable == null) return false;
        output.putString("LootTable", lootTable.identifier().toString());
        if (lootTableSeed != 0L) output.putLong("LootTableSeed", lootTableSeed);
        return true;
    }
}
