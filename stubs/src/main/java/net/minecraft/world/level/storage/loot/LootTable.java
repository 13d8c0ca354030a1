// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable, written from the mod's callers.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** Pools of weighted stack makers; each pool rolls its count of times, then the global loot modifiers run. */
public class LootTable {
    public static final ResourceKey<Registry<LootTable>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("loot_table"));
    public static final LootTable EMPTY = new LootTable(Identifier.withDefaultNamespace("empty"), List.of());

    public record Entry(int weight, Function<RandomSource, ItemStack> make) {}
    public record Pool(int rolls, List<Entry> entries) {}

    private final Identifier id;
    private final List<Pool> pools;

    public LootTable(Identifier id, List<Pool> pools) {
        this.id = id;
        this.pools = List.copyOf(pools);
    }


    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        // Always the level's random; Minecraft uses the table's random sequence when it has one.
        RandomSource random = params.getLevel().getRandom();
        return getRandomItems(new LootContext(params, random, id));
    }
    public ObjectArrayList<ItemStack> m_287195_(LootParams params) { return getRandomItems(params); }

    protected ObjectArrayList<ItemStack> getRandomItems(LootContext ctx) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (Pool pool : pools) {
            int total = pool.entries().stream().mapToInt(Entry::weight).sum();
            for (int r = 0; r < pool.rolls() && total > 0; r++) {
                int pick = ctx.getRandom().nextInt(total);
                for (Entry e : pool.entries()) {
                    pick -= e.weight();
                    if (pick < 0) {
                        ItemStack stack = e.make().apply(ctx.getRandom());
                        // Stacks go in whole; Minecraft splits stacks above the item's max size
                        // first.
                        if (!stack.isEmpty()) out.add(stack);
                        break;
                    }
                }
            }
        }
        return net.neoforged.neoforge.common.CommonHooks.modifyLoot(out, ctx);
    }
}
