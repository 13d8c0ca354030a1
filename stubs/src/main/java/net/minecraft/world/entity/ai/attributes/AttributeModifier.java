// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier, written from the mod's callers.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

import net.minecraft.resources.Identifier;

/** A change to an attribute's value, known by its id. */
public record AttributeModifier(Identifier id, double amount, Operation operation) {
    /** The older form, with a UUID and a name: the id is made from both. */
    public AttributeModifier(UUID uuid, String name, double amount, Operation operation) {
        this(Identifier.withDefaultNamespace(uuid.toString()), amount, operation);
    }

    public boolean is(Identifier id) { return this.id.equals(id); }

    public enum Operation {
        ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL;

        public static final Operation ADDITION = ADD_VALUE;
        public static final Operation MULTIPLY_BASE = ADD_MULTIPLIED_BASE;
        public static final Operation MULTIPLY_TOTAL = ADD_MULTIPLIED_TOTAL;
    }
}
