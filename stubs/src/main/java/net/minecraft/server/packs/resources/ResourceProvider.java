// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceProvider, written from the mod's callers.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** Looks resources up by id. */
public interface ResourceProvider {
    Optional<Resource> getResource(Identifier id);

    default Resource getResourceOrThrow(Identifier id) throws IOException {
        return getResource(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString()));
    }

    default InputStream open(Identifier id) throws IOException { return getResourceOrThrow(id).open(); }
}
