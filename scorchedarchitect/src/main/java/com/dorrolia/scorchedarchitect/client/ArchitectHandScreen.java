/*
 * Shows a radial picker for the sixteen Architect's Hand utilities and a second panel for
 * switching their passive bonuses, all drawn by hand over a full-screen backdrop. init precomputes
 * the wheel as horizontal pixel runs from the shared layout geometry, and draw reads those runs
 * plus menu state every frame. Mouse and key input change a local highlight; confirming one sends
 * an inventory button click of id i, or 32 + i for a passive toggle, to the game mode. The fields
 * selected, passiveFocus, lastX and lastY are shared between input handlers and drawing, so a
 * stationary cursor does not overwrite a keyboard choice.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.HandCatalog;
import com.dorrolia.scorchedarchitect.core.HandWheelLayout;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.item.ArchitectHandService;
import com.dorrolia.scorchedarchitect.ritual.ArchitectHandMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.lwjgl.glfw.GLFW;

public final class ArchitectHandScreen extends AbstractContainerScreen<ArchitectHandMenu> {
  /**
   * Scanline spans of the wheel, rebuilt on each init because they depend on the screen size.
   */
  private final List<Row> rows = new ArrayList<>();
  /**
   * One icon per utility index, built once with model value i + 1.
   */
  private final ItemStack[] icons = new ItemStack[16];
  private boolean passives;
  private int passiveFocus;
  private int radius;
  private int inner;
  private int cx;
  private int cy;
  /**
   * Utility index currently highlighted; -1 means none yet, so readers fall back to
   * menu.selected().
   */
  private int selected = -1;
  /**
   * Sentinel far off screen so the first frame counts as a mouse move and applies hover at once.
   */
  private double lastX = -999;
  private double lastY = -999;
  public ArchitectHandScreen(ArchitectHandMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title, 256, 256);
    for (int i = 0; i < 16; i++) {
      icons[i] = new ItemStack((ItemLike) ItemRegistry.ARCHITECTS_HAND.get());
      ArchitectHandService.model(icons[i], i + 1);
    }
  }

  @Override
  protected void init() {
    super.init();
    radius = HandWheelLayout.radius(width, height);
    inner = (int) (radius * .52);
    cx = width / 2;
    cy = height / 2 - 3;
    rows.clear();
    // Run-length encodes each row of the wheel, emitting a Row whenever the cell value changes and
    // dropping runs of -1 (gaps, hub, outside).
    for (int y = -radius; y <= radius; y++) {
      int start = -radius;
      int sector = cell(-radius, y);
      for (int x = -radius + 1; x <= radius + 1; x++) {
        // Past the right edge a -99 sentinel forces a change, so the last run of each row is
        // flushed.
        int next = x > radius ? -99 : cell(x, y);
        if (next != sector) {
          // Values of 16 and above mark outline pixels, so the value is split back into a slot and
          // an edge flag.
          if (sector >= 0) rows.add(new Row(start, y, x - start, sector % 16, sector >= 16));
          start = x;
          sector = next;
        }
      }
    }
  }

  private int cell(int x, int y) {
    int s = HandWheelLayout.sector(x, y, inner, radius);
    if (s < 0) return -1;
    // Angle of the pixel measured from its sector's centre, normalised to the range -π..π below.
    double a = Math.atan2(y, x) + Math.PI / 2 - s * Math.PI / 8;
    while (a > Math.PI) a -= Math.PI * 2;
    while (a < -Math.PI) a += Math.PI * 2;
    // Leave a small gap between neighbouring sectors.
    if (Math.abs(a) > 0.17834954084936208) return -1;
    double d = Math.hypot(x, y);
    // Pixels within 1.5 of either ring are flagged as outline by adding 16.
    return s + (d > radius - 1.5 || d < inner + 1.5 ? 16 : 0);
  }

  private void text(GuiGraphicsExtractor g, String s, int y, int color) {
    g.text(
        font,
        s,
        cx - font.width(s) / 2,
        y,
        color,
        false);
  }

  private void item(GuiGraphicsExtractor g, ItemStack item, float x, float y, float scale) {
    g.pose().pushMatrix();
    g.pose().translate(x, y);
    g.pose().scale(scale, scale);
    g.item(item, 0, 0);
    g.pose().popMatrix();
  }

  /**
   * Sends the utility index as the button id, only when the menu reports it available.
   */
  private boolean choose(int i) {
    if (menu.available(i) && minecraft.gameMode != null) {
      minecraft.gameMode.handleInventoryButtonClick(
          menu.containerId, i);
      return true;
    }
    return false;
  }

  private boolean click(double x, double y, int button) {
    // Same rectangle as the Passives button drawn in draw, so it works in both views.
    if (button == 0
        && x >= 6
        && x < 91
        && y >= 5
        && y < 23) {
      passives = !passives;
      return true;
    }
    if (passives) {
      // In the passive panel a right click returns to the wheel instead of closing the screen.
      if (button == 1) {
        passives = false;
        return true;
      }
      if (button != 0) return false;
      int cw = passiveWidth();
      int rh = passiveHeight();
      // Two columns of width cw with a 6-pixel gap, centred; cell i is column i % 2, row i / 2,
      // and the last 2 pixels of each row are a gap that does not take clicks.
      int left = (width - cw * 2 - 6) / 2;
      for (int i = 0; i < 16; i++) {
        int px = left + (i % 2) * (cw + 6);
        int py = 39 + (i / 2) * rh;
        if (x >= px && x < px + cw && y >= py && y < py + rh - 2) {
          passiveFocus = i;
          return togglePassive(i);
        }
      }
      return false;
    }
    if (button == 1) {
      onClose();
      return true;
    }
    if (button != 0) return false;
    // Hit test uses radius + 3 so clicks just past the outer ring still count.
    int h = HandWheelLayout.sector(x - cx, y - cy, inner, radius + 3);
    return h >= 0
        && choose(HandCatalog.reward(h));
  }

  private boolean keys(int key) {
    if (key == GLFW.GLFW_KEY_P) {
      passives = !passives;
      return true;
    }
    if (passives) {
      // Escape is consumed here, so keyPressed does not pass it to the superclass and the screen
      // stays open.
      if (key == GLFW.GLFW_KEY_ESCAPE) {
        passives = false;
        return true;
      }
      if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT
          || key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) {
        // Left and right step by one cell, up and down by one row of two, wrapping; from 0, up
        // gives floorMod(-2, 16) = 14, the left cell of the last row.
        passiveFocus = Math.floorMod(
            passiveFocus + (key == GLFW.GLFW_KEY_LEFT ? -1 : key == GLFW.GLFW_KEY_RIGHT ? 1
                : key == GLFW.GLFW_KEY_UP ? -2 : 2), 16);
        return true;
      }
      return (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE)
          && togglePassive(passiveFocus);
    }
    if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_UP) {
      // Left or up subtracts 2 from victoryFor, right or down uses it unchanged, both wrapped mod
      // 16 and mapped back through reward; mouseScrolled uses minus 1 ± 1, giving the same two
      // steps.
      selected = HandCatalog.reward(Math.floorMod(
          HandCatalog.victoryFor(selected < 0 ? menu.selected() : selected) - 2, 16));
      return true;
    }
    if (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_DOWN) {
      selected = HandCatalog.reward(Math.floorMod(
          HandCatalog.victoryFor(selected < 0 ? menu.selected() : selected), 16));
      return true;
    }
    return (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE)
        && choose(selected < 0 ? menu.selected() : selected);
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
    // Returns without calling the superclass, so container slot handling never sees these clicks.
    return click(e.x(), e.y(), e.button());
  }

  @Override
  public boolean keyPressed(KeyEvent e) {
    // Screen keys win; only unconsumed keys, such as Escape on the wheel, reach the superclass.
    return keys(e.key()) || super.keyPressed(e);
  }

  @Override
  public boolean mouseScrolled(double x, double y, double h, double v) {
    selected = HandCatalog.reward(Math.floorMod(
        HandCatalog.victoryFor(selected < 0 ? menu.selected() : selected) - 1 + (v > 0 ? -1 : 1), 16));
    return true;
  }

  public void extractBackground(GuiGraphicsExtractor g, int x, int y, float partialTick) {
    // Everything is drawn in extractRenderState.
  }

  protected void extractLabels(GuiGraphicsExtractor g, int x, int y) {
    // Labels are drawn in draw().
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float partialTick) {
    draw(g, x, y);
  }

  /**
   * Half the width left after 26 pixels of margin and gap, capped at 190 per column.
   */
  private int passiveWidth() { return Math.min(190, (width - 26) / 2); }

  private int passiveHeight() {
    // Eight rows share the height below the header, clamped to 19..26; a height of 240 gives 176 /
    // 8 = 22.
    return Math.min(26, Math.max(19, (height - 64) / 8));
  }

  /**
   * The 32 offset keeps toggle ids apart from the 0..15 ids sent by choose.
   */
  private boolean togglePassive(int i) {
    if (menu.available(i) && minecraft.gameMode != null) {
      minecraft.gameMode.handleInventoryButtonClick(
          menu.containerId, 32 + i);
      return true;
    }
    return false;
  }

  /**
   * Drops trailing characters until the text fits, keeping at least one character; no ellipsis is
   * added.
   */
  private String fit(String s, int width) {
    while (font.width(s) > width && s.length() > 1)
      s = s.substring(0, s.length() - 1);
    return s;
  }

  private void drawPassivePanel(GuiGraphicsExtractor g, int mx, int my) {
    g.fill(0, 0, width, height, 0xF20B0B13);
    text(g, "PASSIVE BONUSES", 9, 0xFFFFD2A0);
    text(
        g,
        "Always active while carried, regardless of selected tool",
        26,
        0xFFCFB69A);
    int cw = passiveWidth();
    int rh = passiveHeight();
    int left = (width - cw * 2 - 6) / 2;
    for (int i = 0; i < 16; i++) {
      int x = left + (i % 2) * (cw + 6);
      int y = 39 + (i / 2) * rh;
      boolean hover = mx >= x && mx < x + cw
          && my >= y && my < y + rh - 2;
      // Hover moves the focus only when the mouse has moved since the last frame, so arrow-key
      // focus survives a still cursor.
      if (hover && (mx != lastX || my != lastY))
        passiveFocus = i;
      boolean on = menu.passiveEnabled(i);
      boolean available = menu.available(i);
      g.fill(x, y, x + cw, y + rh - 2,
          hover || i == passiveFocus ? 0xFF503322 : 0xFF21212A);
      // Left strip is orange when on, grey when off and darker when unavailable.
      g.fill(x, y, x + 2, y + rh - 2, available
          ? on ? 0xFFFFA63F : 0xFF79717C : 0xFF49434B);
      g.text(
          font,
          fit(HandCatalog.passive(i) + " V",
              cw - 43),
          x + 6,
          y + 2,
          available ? 0xFFFFD2A0 : 0xFF88818C,
          false);
      g.text(
          font,
          fit(HandCatalog.get(i).name(), cw - 10),
          x + 6,
          y + 11,
          0xFFB5A797,
          false);
      String state = available ? on ? "ON" : "OFF" : "--";
      g.text(
          font,
          state,
          x + cw - font.width(state) - 5,
          y + 2,
          on ? 0xFFFFBE6C : 0xFFABA1A8,
          false);
    }
    lastX = mx;
    lastY = my;
    text(
        g,
        "Click or Arrows + Enter to toggle / P or Esc to return",
        height - 14,
        0xFFCFB69A);
  }

  private void draw(GuiGraphicsExtractor g, int mx, int my) {
    if (passives) {
      drawPassivePanel(g, mx, my);
      return;
    }
    // The first frame seeds the highlight from the menu's active utility.
    if (selected < 0) selected = menu.selected();
    if (mx != lastX || my != lastY) {
      // Hover uses a wider tolerance (radius + 15) than clicks, and is checked only on mouse
      // movement.
      int h = HandWheelLayout.sector(
          mx - cx,
          my - cy,
          inner,
          radius + 15);
      if (h >= 0) selected = HandCatalog.reward(h);
      lastX = mx;
      lastY = my;
    }
    g.fill(0, 0, width, height, 0x8C08090F);
    for (int y = -inner + 1; y < inner; y++) {
      // Fills the hub disc one row at a time, with half-width √(inner² − y²).
      int w = (int) Math.sqrt(inner * inner - y * y);
      g.fill(cx - w, cy + y, cx + w + 1, cy + y + 1, 0xF00C0C13);
    }
    for (Row r : rows) {
      int utility = HandCatalog.reward(r.sector);
      boolean h = utility == selected;
      boolean a = utility == menu.selected();
      boolean u = menu.available(utility);
      // Outline runs are bright when highlighted, orange when active and dim otherwise; fill runs
      // also dim a highlighted but unavailable utility.
      int c = r.edge
          ? h ? 0xFFFFBA63
              : a
                  ? 0xFFDB7434
                  : 0xFF594132
          : h
              ? u ? 0xF05C301D : 0xF0342930
              : a ? 0xF02C2525 : 0xED15151D;
      g.fill(cx + r.x, cy + r.y, cx + r.x + r.width, cy + r.y + 1, c);
    }
    for (int slot = 0; slot < 16; slot++) {
      int i = HandCatalog.reward(slot);
      double a = HandWheelLayout.angle(slot);
      // Icons sit at 0.77 of the radius; the 8 subtracted centres a 16-pixel item.
      int x = cx + (int) Math.round(Math.cos(a) * radius * .77) - 8;
      int y = cy + (int) Math.round(Math.sin(a) * radius * .77) - 8;
      // At scale 1.6 the item spans 25.6 pixels, so shifting 4.8 more keeps it centred on the same
      // point.
      item(g, icons[i], x - 4.8f, y - 4.8f, 1.6f);
      // Unavailable utilities get a tinted cover and a small glyph built from three fills.
      if (!menu.available(i)) {
        g.fill(x - 5, y - 5, x + 21, y + 21, 0x884C4145);
        g.fill(x + 11, y + 12, x + 16, y + 17, 0xFFFFB269);
        g.fill(x + 12, y + 9, x + 15, y + 13, 0xFFFFB269);
        g.fill(x + 13, y + 10, x + 14, y + 12, 0xFF15151D);
      }
    }
    text(
        g,
        "ARCHITECT'S HAND",
        cy - radius - 19,
        0xFFFFD2A0);
    text(
        g,
        menu.unlocked() + " / 16 utilities restored",
        cy + radius + 7,
        0xFFCFB69A);
    text(
        g,
        "Click to select  /  Arrows + Enter  /  Esc to close",
        Math.min(height - 11, cy + radius + 20),
        0xFFAD9E95);
    g.fill(6, 5, 91, 23, 0xFF3D281F);
    g.text(font, "Passives [P]", 12, 10, 0xFFFFD2A0, false);
    HandCatalog.Utility u = HandCatalog.get(selected);
    // Wide layout needs at least 100 pixels right of the wheel; it then shows a large icon in the
    // hub and the help text in a side panel.
    boolean wide = width - (cx + radius + 12) >= 100;
    List<FormattedCharSequence> names = font.split(
        Component.literal(u.name()), inner * 2 - 14);
    if (wide) item(g, icons[selected], cx - 24, cy - 30, 3f);
    // Without the side panel, the name starts higher in the hub and the help text follows beneath
    // it.
    int top = wide ? cy + 26 : cy - 43;
    for (FormattedCharSequence line : names) {
      g.text(
          font,
          line,
          cx - font.width(line) / 2,
          top,
          menu.available(selected) ? 0xFFFFCE88 : 0xFFB1A29B,
          false);
      top += 10;
    }
    String help = menu.available(selected)
        ? u.instruction()
        : "Install its augment book at the Sanctum. Rewarded on victory "
            + HandCatalog.victoryFor(selected);
    int tx = wide ? cx + radius + 12 : cx - inner + 7;
    int tw = wide
        ? Math.min(150, width - tx - 12)
        : inner * 2 - 14;
    List<FormattedCharSequence> lines = font.split(
        Component.literal(help), tw);
    // In the side panel, five pixels per line (half the 10-pixel line height) above cy centres the
    // text vertically.
    top = wide ? cy - lines.size() * 5 : top + 5;
    if (wide)
      g.fill(tx - 7, top - 9, tx + tw + 7, top + lines.size() * 10 + 8, 0xE9101018);
    if (wide) g.fill(tx - 7, top - 9, tx - 5, top + lines.size() * 10 + 8, 0xFFB35B2B);
    for (FormattedCharSequence line : lines) {
      g.text(
          font,
          line,
          wide ? tx : cx - font.width(line) / 2,
          top,
          0xFFDFD2C5,
          false);
      top += 10;
    }
  }

  public Component getNarrationMessage() {
    // Uses the same fallback to the menu's active utility as the input handlers.
    int i = selected < 0 ? menu.selected() : selected;
    return Component.literal(
        "Architect's Hand. "
            + HandCatalog.get(i).name()
            + ". "
            + (menu.available(i)
                ? HandCatalog.get(i).instruction()
                : "Not installed. Book rewarded on personal victory "
                    + HandCatalog.victoryFor(i)));
  }

  /**
   * One horizontal run of the wheel: x and y are offsets from the centre, sector is the wheel slot
   * 0..15, and edge marks outline pixels.
   */
  private record Row(int x, int y, int width, int sector, boolean edge) {
  }
}
