// Stand-in for Minecraft's net.minecraft.network.chat.ComponentUtils, written from the mod's callers.
package net.minecraft.network.chat;

public final class ComponentUtils {
    private ComponentUtils() {
    }

    public static MutableComponent wrapInSquareBrackets(Component inner) {
        return Component.translatableWithFallback("chat.square_brackets", "[%s]", inner);
    }
}
