// Stand-in for Minecraft's net.minecraft.client.KeyMapping, written from the mod's callers.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/** A key binding: its key, whether it is held, and the presses not yet consumed. */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private final Category category;
    private final String legacyCategory;
    private final IKeyConflictContext conflictContext;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this(name, KeyConflictContext.UNIVERSAL, type, key, category, null);
    }
    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int key, Category category) {
        this(name, context, type, key, category, null);
    }
    /** The older form, with the category named by a translation key. */
    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, key, Category.MISC, category);
    }
    public KeyMapping(String name, int key, String category) { this(name, InputConstants.Type.KEYSYM, key, category); }

    private KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int key, Category category,
                       String legacyCategory) {
        this.name = name;
        this.conflictContext = context;
        this.defaultKey = type.getOrCreate(key);
        this.key = defaultKey;
        this.category = category;
        this.legacyCategory = legacyCategory;
        ALL.put(name, this);
    }

    public static Collection<KeyMapping> all() { return Collections.unmodifiableCollection(ALL.values()); }
    public static KeyMapping get(String name) { return ALL.get(name); }

    /** A press of the key: every binding on it that is active counts a click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : ALL.values()) if (m.key.equals(key) && m.conflictContext.isActive()) m.clickCount++;
    }
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : ALL.values()) if (m.key.equals(key) && m.conflictContext.isActive()) m.setDown(down);
    }
    public static void releaseAll() { for (KeyMapping m : ALL.values()) m.release(); }

    public String getName() { return name; }
    public Category getCategory() { return category; }
    public String getLegacyCategory() { return legacyCategory; }
    public IKeyConflictContext getKeyConflictContext() { return conflictContext; }
    public InputConstants.Key getKey() { return key; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    /**
     * The new key takes effect at once, because click and set compare each binding's current key;
     * Minecraft keeps a key-to-binding map that needs resetMapping after a change.
     */
    public void setKey(InputConstants.Key key) { this.key = key; }
    public boolean isDefault() { return key.equals(defaultKey); }
    public boolean isUnbound() { return key.getValue() == -1; }

    /**
     * Only the conflict context is checked here; NeoForge also requires the binding's key modifier
     * to be active.
     */
    public boolean isDown() { return isDown && conflictContext.isActive(); }
    /** isDown */
    public boolean m_90857_() { return isDown(); }
    public void setDown(boolean down) { this.isDown = down; }
    public void release() { clickCount = 0; isDown = false; }
    public void click() { clickCount++; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
    /** consumeClick */
    public boolean m_90859_() { return consumeClick(); }

    public boolean matches(KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == event.key();
    }
    /**
     * The scan code is ignored, so a binding set to a scan code never matches; Minecraft compares
     * the scan code for such bindings.
     */
    public boolean matches(int keyCode, int scanCode) { return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode; }
    public boolean matchesMouse(MouseButtonEvent event) { return matchesMouse(event.button()); }
    public boolean matchesMouse(int button) { return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button; }
    public boolean isActiveAndMatches(InputConstants.Key other) { return conflictContext.isActive() && key.equals(other); }

    /** A printable key shows as its character (as GLFW names it), any other by its translation key. */
    public Component getTranslatedKeyMessage() {
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() > 32 && key.getValue() < 97
                ? Component.literal(String.valueOf((char) key.getValue())) : Component.translatable(key.getName());
    }

    /**
     * Sorts by name alone; Minecraft sorts first by the category's registration order, then by the
     * translated name.
     */
    @Override public int compareTo(KeyMapping other) { return name.compareTo(other.name); }
    @Override public String toString() { return "KeyMapping[" + name + " -> " + key + "]"; }

    public record Category(Identifier id) {
        private static final List<Category> SORT_ORDER = new ArrayList<>();
        public static final Category MOVEMENT = register(Identifier.withDefaultNamespace("movement"));
        public static final Category MISC = register(Identifier.withDefaultNamespace("misc"));
        public static final Category MULTIPLAYER = register(Identifier.withDefaultNamespace("multiplayer"));
        public static final Category GAMEPLAY = register(Identifier.withDefaultNamespace("gameplay"));
        public static final Category INVENTORY = register(Identifier.withDefaultNamespace("inventory"));
        public static final Category CREATIVE = register(Identifier.withDefaultNamespace("creative"));

        public static Category register(Identifier id) {
            Category category = new Category(id);
            if (SORT_ORDER.contains(category)) throw new IllegalArgumentException("Category '" + id + "' is already registered.");
            SORT_ORDER.add(category);
            return category;
        }
        public static List<Category> all() { return Collections.unmodifiableList(SORT_ORDER); }
        public Component label() { return Component.translatable("key.category." + id.getNamespace() + "." + id.getPath()); }
    }
}
