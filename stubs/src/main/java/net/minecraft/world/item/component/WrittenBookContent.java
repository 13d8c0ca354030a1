// Stand-in for Minecraft's net.minecraft.world.item.component.WrittenBookContent, written from the mod's callers.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

public record WrittenBookContent(Filterable<String> title, String author, int generation, List<Filterable<Component>> pages, boolean resolved) {
    public List<Component> getPages(boolean filtered) { return pages.stream().map(p -> p.get(filtered)).toList(); }
}
