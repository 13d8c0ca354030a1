/*
 * Registers six menu types, three from the ritual package and three for the hand's containers, so
 * code can open a menu by type and the client can build the matching menu when told to open it.
 * Each pairs a constructor reference with the vanilla feature set and holds no other state.
 */
package com.dorrolia.scorchedarchitect.init;

import com.dorrolia.scorchedarchitect.item.HandEnderMenu;
import com.dorrolia.scorchedarchitect.item.HandVaultMenu;
import com.dorrolia.scorchedarchitect.item.HandWayfarerMenu;
import com.dorrolia.scorchedarchitect.ritual.ArchitectHandMenu;
import com.dorrolia.scorchedarchitect.ritual.SovereignAlchemyMenu;
import com.dorrolia.scorchedarchitect.ritual.SovereignPedestalMenu;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Menu types for the sovereign's workstations and the hand's containers. */
public final class SovereignMenuRegistry {

    /**
     * Menu IDs share the item namespace, and architects_hand is used in both registers; that does
     * not clash because menus and items are separate registries.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(BuiltInRegistries.MENU, "scorchedarchitect");

    /**
     * Each ::new must resolve to a constructor taking the window id and the player inventory, the
     * shape MenuType's plain supplier expects; that constructor is what the client calls when
     * opening the screen, so it receives no extra data from the server.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SovereignPedestalMenu>> PEDESTAL =
            MENUS.register("sovereign_pedestal",
                    () -> new MenuType<>(SovereignPedestalMenu::new, FeatureFlags.VANILLA_SET));

    public static final DeferredHolder<MenuType<?>, MenuType<SovereignAlchemyMenu>> ALCHEMY =
            MENUS.register("sovereign_alchemy",
                    () -> new MenuType<>(SovereignAlchemyMenu::new, FeatureFlags.VANILLA_SET));

    public static final DeferredHolder<MenuType<?>, MenuType<ArchitectHandMenu>> HAND =
            MENUS.register("architects_hand",
                    () -> new MenuType<>(ArchitectHandMenu::new, FeatureFlags.VANILLA_SET));

    /**
     * The three hand container menus below take hand_ names and come from the item package, unlike
     * the three above from the ritual package.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<HandWayfarerMenu>> WAYFARER =
            MENUS.register("hand_wayfarer",
                    () -> new MenuType<>(HandWayfarerMenu::new, FeatureFlags.VANILLA_SET));
    public static final DeferredHolder<MenuType<?>, MenuType<HandEnderMenu>> ENDER =
            MENUS.register("hand_ender",
                    () -> new MenuType<>(HandEnderMenu::new, FeatureFlags.VANILLA_SET));
    public static final DeferredHolder<MenuType<?>, MenuType<HandVaultMenu>> VAULT =
            MENUS.register("hand_vault",
                    () -> new MenuType<>(HandVaultMenu::new, FeatureFlags.VANILLA_SET));

    /**
     * Blocks instantiation; the class only holds static holders.
     */
    private SovereignMenuRegistry() {}
}
