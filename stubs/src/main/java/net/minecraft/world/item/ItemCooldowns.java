// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns, written from the mod's callers.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.core.registries.BuiltInRegistries;

/** Per-player item cooldowns by group (the item's id), counted in ticks. */
public class ItemCooldowns {
    private final Map<Identifier, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    /**
     * The group is always the item's registry id here; in Minecraft a use-cooldown component on
     * the stack can name a different group.
     */
    public Identifier getCooldownGroup(ItemStack stack) { return BuiltInRegistries.ITEM.getKey(stack.getItem()); }
    public boolean isOnCooldown(ItemStack stack) { return getCooldownPercent(stack, 0.0F) > 0.0F; }
    public float getCooldownPercent(ItemStack stack, float partialTick) {
        int[] c = cooldowns.get(getCooldownGroup(stack));
        if (c == null) return 0.0F;
        float total = c[1] - c[0];
        float left = c[1] - (tickCount + partialTick);
        return Math.max(0.0F, Math.min(1.0F, left / total));
    }
    public void tick() {
        tickCount++;
        for (var it = cooldowns.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            if (entry.getValue()[1] > tickCount) continue;
            it.remove();
            onCooldownEnded(entry.getKey());
        }
    }
    public void addCooldown(ItemStack stack, int ticks) { addCooldown(getCooldownGroup(stack), ticks); }
    public void addCooldown(Identifier group, int ticks) {
        cooldowns.put(group, new int[] {tickCount, tickCount + ticks});
        onCooldownStarted(group, ticks);
    }
    public void removeCooldown(Identifier group) { cooldowns.remove(group); onCooldownEnded(group); }
    protected void onCooldownStarted(Identifier group, int ticks) {}
    protected void onCooldownEnded(Identifier group) {}

    // The older API keyed cooldowns by item.
    public void m_41524_(Item item, int ticks) { addCooldown(new ItemStack(item), ticks); }
    public boolean m_41519_(Item item) { return isOnCooldown(new ItemStack(item)); }
    public void m_41527_(Item item) { removeCooldown(getCooldownGroup(new ItemStack(item))); }
}
