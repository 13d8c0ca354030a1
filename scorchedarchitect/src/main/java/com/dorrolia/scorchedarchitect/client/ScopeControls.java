/*
 * Declares five keyboard bindings for the ScopeLens screen, all under one conflict context. They
 * are created once when the class loads and handed to a caller-supplied registrar, one call per
 * binding. guide builds a help sentence that quotes the names of the keys currently bound.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

import org.lwjgl.glfw.GLFW;

final class ScopeControls {
    /**
     * The context is active only while ScopeLens is the open screen. It conflicts only with
     * itself, so these keys are checked for clashes only against one another.
     */
    private static final IKeyConflictContext SCOPE = new IKeyConflictContext() {
        @Override public boolean isActive() {
            Minecraft mc = Minecraft.getInstance();
            return mc.gui.screen() instanceof ScopeLens;
        }

        @Override public boolean conflicts(IKeyConflictContext other) { return other == this; }
    };

    static final KeyMapping FINISH = bind("finish", GLFW.GLFW_KEY_ENTER),
            NAME = bind("name", GLFW.GLFW_KEY_TAB),
            UNDO = bind("undo", GLFW.GLFW_KEY_BACKSPACE),
            PLATES = bind("plates", GLFW.GLFW_KEY_G),
            JOURNAL = bind("journal", GLFW.GLFW_KEY_J);

    private static KeyMapping bind(String name, int key) {
        // The names become translation keys: for example, "finish" becomes
        // key.scorchedarchitect.scope.finish, with Enter as its default key.
        return new KeyMapping("key.scorchedarchitect.scope." + name, SCOPE,
                InputConstants.Type.KEYBOARD, key, PortKeyCategories.ARCHITECT);
    }

    static void register(Consumer<KeyMapping> registrar) {
        registrar.accept(FINISH);
        registrar.accept(NAME);
        registrar.accept(UNDO);
        registrar.accept(PLATES);
        registrar.accept(JOURNAL);
    }

    /**
     * Uses the key currently bound, so a rebinding shows up in the text.
     */
    static String label(KeyMapping binding) {
        return binding.getTranslatedKeyMessage().getString();
    }

    /**
     * The sentence is rebuilt on every call, so it stays current after keys are rebound.
     */
    static String guide() {
        return "Click stars to join them. Right-click lifts the pen. "
                + "Shift + left-click erases the line under the reticle. "
                + label(UNDO) + " undoes the last point. "
                + label(FINISH) + " records your chart. "
                + label(NAME) + " lets you name it. "
                + label(PLATES) + " explains the plates. "
                + "Shift + scroll cycles them. "
                + label(JOURNAL) + " opens your journal.";
    }

    private ScopeControls() {}
}
