// Stand-in for Minecraft's net.minecraft.core.ClientAsset, written from the mod's callers.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** An asset the client loads, named by id. */
public interface ClientAsset {
    Identifier id();

    /** A texture asset: its id and the path of its image. */
    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
        public ResourceTexture(Identifier id) {
            this(id, id.withPath("textures/" + id.getPath() + ".png"));
        }
    }
}
