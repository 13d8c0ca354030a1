// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens, written from the mod's callers.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Screen constructors by menu type; create() opens the screen for a menu the server opened. */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();
    static { // vanilla's own: the six-row chest screen (chart cabinet, the Hand's utility menus), the crafting table's, the merchant's and the anvil
        // Only these four menu types get a screen here, whereas the game registers a screen for
        // each of its own menu types.
        register(MenuType.GENERIC_9x6, (net.minecraft.world.inventory.ChestMenu menu, Inventory inventory, Component title) ->
                new net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<>(menu, inventory, title, 176, 222) { });
        register(MenuType.CRAFTING, (net.minecraft.world.inventory.CraftingMenu menu, Inventory inventory, Component title) ->
                new net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<>(menu, inventory, title, 176, 166) { });
        register(MenuType.MERCHANT, net.minecraft.client.gui.screens.inventory.MerchantScreen::new);
        register(MenuType.ANVIL, net.minecraft.client.gui.screens.inventory.AnvilScreen::new);
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        // A second registration for the same type silently replaces the first, whereas the game
        // throws IllegalStateException on a duplicate.
        SCREENS.put(type, factory);
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> boolean create(MenuType<T> type, Minecraft minecraft, T menu, Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        // An unregistered type only returns false here, whereas the game logs a warning.
        if (constructor == null) return false;
        constructor.fromPacket(title, menu, minecraft);
        return true;
    }

    public static boolean hasScreen(MenuType<?> type) { return SCREENS.containsKey(type); }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);

        default void fromPacket(Component title, T menu, Minecraft minecraft) {
            U screen = create(menu, minecraft.player.getInventory(), title);
            minecraft.player.containerMenu = menu;
            minecraft.gui.setScreen(screen);
        }
    }
}
