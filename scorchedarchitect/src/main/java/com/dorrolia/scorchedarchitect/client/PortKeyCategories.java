package com.dorrolia.scorchedarchitect.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/** Key mapping category for the mod's controls. */
final class PortKeyCategories {
    /**
     * Registered once, when this class is first loaded.
     */
    static final KeyMapping.Category ARCHITECT = KeyMapping.Category.register(
        Identifier.fromNamespaceAndPath("scorchedarchitect", "controls"));
}
