// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.BookViewScreen, written from the mod's callers.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BookViewScreen extends Screen {
    public BookViewScreen() { super(Component.translatable("book.view.title")); }
}
