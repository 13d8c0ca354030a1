// Stand-in for Minecraft's net.minecraft.world.item.component.SwingAnimation, written from the mod's callers.
package net.minecraft.world.item.component;

public record SwingAnimation(String type, int duration) {
    public static final SwingAnimation DEFAULT = new SwingAnimation("whack", 6);
}
