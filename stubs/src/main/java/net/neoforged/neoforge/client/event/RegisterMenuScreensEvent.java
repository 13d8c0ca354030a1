// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterMenuScreensEvent, written from the mod's callers.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Keeps each screen constructor by its menu type (and hands it to MenuScreens too). */
public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    private final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = new LinkedHashMap<>();

    public RegisterMenuScreensEvent() {}

    public <M extends AbstractContainerMenu, U extends Screen> void register(
            MenuType<? extends M> type, MenuScreens.ScreenConstructor<M, U> factory) {
        if (screens.containsKey(type)) throw new IllegalStateException("Duplicate attempt to register a screen for " + type);
        screens.put(type, factory);
        MenuScreens.register(type, factory);
    }
    public Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens() { return Collections.unmodifiableMap(screens); }
}
