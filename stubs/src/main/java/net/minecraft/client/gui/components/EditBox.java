// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox, written from the mod's callers.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A text field: typed characters go in, backspace takes the last one out, the responder hears each change. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true, editable = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }
    public EditBox(Font font, int width, int height, Component message) { this(font, 0, 0, width, height, message); }

    public String getValue() { return value; }
    /** getValue */
    public String m_94155_() { return getValue(); }
    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }
    /**
     * Appends at the end of the text, whereas the game's box inserts at the cursor, replaces any
     * selection and drops characters it does not allow.
     */
    public void insertText(String text) { setValue(value + text); }
    public void setMaxLength(int max) { maxLength = max; if (value.length() > max) setValue(value.substring(0, max)); }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public boolean isEditable() { return editable; }
    public void setTextColor(int color) { this.textColor = color; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    @Override public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused() || !editable) return false;
        // Backspace (259) is the only key handled; the game's box also handles arrows, Delete,
        // Home, End, selection, copy and paste.
        if (event.key() == 259 && !value.isEmpty()) { setValue(value.substring(0, value.length() - 1)); return true; }
        return false;
    }
    @Override public boolean charTyped(CharacterEvent event) {
        if (!isActive() || !isFocused() || !editable) return false;
        insertText(event.codepointAsString());
        return true;
    }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        boolean over = isMouseOver(event.x(), event.y());
        setFocused(over);
        return over;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) graphics.fill(getX() - 1, getY() - 1, getRight() + 1, getBottom() + 1, 0xFFA0A0A0);
        // No cursor, selection highlight or horizontal scrolling is drawn here.
        if (value.isEmpty() && hint != null && !isFocused()) graphics.text(font, hint, getX() + 4, getY() + (height - 8) / 2, 0xFF808080);
        else graphics.text(font, value, getX() + 4, getY() + (height - 8) / 2, 0xFF000000 | textColor);
    }
}
