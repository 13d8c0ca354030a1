// Stand-in for NeoForge's net.neoforged.neoforge.event.AddPackFindersEvent, written from the mod's callers.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus once per pack type, so mods add built-in packs to the pack list. */
public class AddPackFindersEvent extends Event implements IModBusEvent {
    /** A pack a mod added: where it lives in the mod's resources and how it is listed. */
    public record Found(Identifier location, PackType type, Component title, PackSource source, boolean alwaysActive,
                        Pack.Position position) {
    }

    private final PackType packType;
    private final List<Found> found = new ArrayList<>();

    public AddPackFindersEvent(PackType packType) {
        this.packType = packType;
    }

    public PackType getPackType() {
        return packType;
    }

    public void addPackFinders(Identifier packLocation, PackType packType, Component packNameDisplay,
                               PackSource packSource, boolean alwaysActive, Pack.Position packPosition) {
        if (packType == this.packType) {
            found.add(new Found(packLocation, packType, packNameDisplay, packSource, alwaysActive, packPosition));
        }
    }

    public List<Found> getFound() {
        return Collections.unmodifiableList(found);
    }
}
