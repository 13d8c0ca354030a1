// Stand-in for Minecraft's net.minecraft.world.item.component.Tool, written from the mod's callers.
package net.minecraft.world.item.component;

import java.util.List;

public record Tool(List<Object> rules, float defaultMiningSpeed, int damagePerBlock, boolean canDestroyBlocksInCreative) {
}
