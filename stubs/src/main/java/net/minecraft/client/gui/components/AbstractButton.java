// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractButton, written from the mod's callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A widget that does something when pressed (clicked, or pressed by the host). */
public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public abstract void onPress();

    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(); }
}
