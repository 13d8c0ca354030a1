// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager, written from the mod's callers.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    /**
     * Filled only by add here; the game's loads from data packs.
     */
    public void add(Identifier id, AdvancementHolder advancement) { advancements.put(id, advancement); }

    public AdvancementHolder get(Identifier id) { return advancements.get(id); }

    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
}
