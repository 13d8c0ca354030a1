/*
 * Builds the custom buttons used by the atlas book screens and draws their paper backgrounds. Each
 * button factory returns an anonymous Button whose press runs the given Runnable and whose
 * extractContents paints the whole control itself. The two text-button styles wrap their message
 * with the game font and draw the rows through PortGui.text. Bookmark tabs keep per-instance
 * animation state, advanced on every draw from System.nanoTime, and take their textures from the
 * stitch mark tables filled once by the static initializer. The paper helpers stretch one of two
 * folio textures over an area, and pageTurnSound plays the book page sound.
 */
package com.dorrolia.scorchedarchitect.client;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/** Drawing helpers and custom buttons for the atlas book screens. */
final class AtlasBookArt {
  private AtlasBookArt() {}

  /** Arrow-shaped page-turn control drawn in a page corner. */
  static Button pageCorner(String text, boolean next, int x, int y, Runnable action) {
    final int w = 24;
    final int h = 16;
    return new Button(x, y, w, h, Component.literal(text),
        b -> action.run(), Supplier::get) {
      @Override
      public void playDownSound(SoundManager sound) {
        // Silent on press.
      }

      protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
          float partialTick) {
        // The arrow points inward from the corner it sits in.
        final boolean hot = isHoveredOrFocused();
        // For a next arrow at x=100 the edge is 121 and the centre 113, so the arrow sits in the
        // right corner; a previous arrow mirrors this from x+2.
        final int edge = getX() + (next ? w - 3 : 2);
        final int base = getY() + h - 2;
        final int inward = next ? -1 : 1;
        final int cx = edge + inward * 8;
        final int cy = base - 6;
        final int ink = hot ? 0xFF49301A : 0xFF77583B;
        if (hot) {
          // A 20 by 13 wash around the arrow centre marks hover or keyboard focus.
          graphics.fill(cx - 10, cy - 6, cx + 10, cy + 7, 0x347D5838);
        }
        // Arrow shaft, then the head as a column of offset squares.
        graphics.fill(cx - 6, cy, cx + 7, cy + 2, ink);
        for (int o = -4; o <= 4; o++) {
          // The square at o=0 is pushed 6 px toward the outer corner and the squares at o=±4 only
          // 2 px, so the column forms a chevron whose tip points away from the centre, rightward
          // for next.
          final int px = cx - inward * (6 - Math.abs(o));
          graphics.fill(px, cy + o, px + 2, cy + o + 2, ink);
        }
      }
    };
  }

  /** Flat text button whose label wraps to the button width. */
  static Button button(String text, int x, int y, int w, int h, Runnable action) {
    // Passing false keeps the vanilla click sound.
    return button(text, x, y, w, h, action, false);
  }

  /** Flat text button; paper controls skip the vanilla click sound. */
  static Button button(String text, int x, int y, int w, int h, Runnable action,
      boolean antiqueInk) {
    return new Button(x, y, w, h, Component.literal(text),
        b -> action.run(), Supplier::get) {
      @Override
      public void playDownSound(SoundManager sound) {
        // antiqueInk only silences the press; drawing is the same either way.
        if (!antiqueInk) {
          super.playDownSound(sound);
        }
      }

      protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
          float partialTick) {
        final int ink = isHoveredOrFocused() ? 0xFF3E3226 : 0xFF756147;
        if (isHoveredOrFocused()) {
          // A very faint wash marks mouse or keyboard selection without covering the label.
          graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0x18604424);
        }
        final Font font = Minecraft.getInstance().font;
        // Wrapping at width minus 8 leaves 4 px each side, and Math.max keeps the width at least 1
        // for buttons 8 px wide or less.
        final List<FormattedCharSequence> lines =
            font.split(getMessage(), Math.max(1, getWidth() - 8));
        final List<FormattedCharSequence> visible =
            lines.subList(0, Math.min(lines.size(), Math.max(1, (getHeight() - 2) / 9)));
        // Centres the shown rows vertically; two rows in a 20 px button start 1 px below the top.
        int ty = getY() + (getHeight() - visible.size() * 9) / 2;
        for (FormattedCharSequence row : visible) {
          PortGui.text(graphics, font, row, getX() + 4, ty, ink, false);
          ty += 9;
        }
        // One-pixel underline inset 4 px from each side, stronger while hovered or focused.
        graphics.fill(getX() + 4, getY() + getHeight() - 2, getX() + getWidth() - 4,
            getY() + getHeight() - 1, isHoveredOrFocused() ? 0x9B7B6039 : 0x397B6039);
      }
    };
  }

  // GUI texture under the mod's textures/gui folder.
  private static Identifier mark(String name) {
    return Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/gui/" + name + ".png");
  }

  /**
   * Eight upper and eight lower tab textures; bookmark picks one with floorMod(index, 8), so any
   * index, including a negative one, stays in range.
   */
  private static final Identifier[] MARKS = new Identifier[8];
  private static final Identifier[] LOWER_MARKS = new Identifier[8];
  private static final Identifier SLIP = mark("stitch_name_slip");
  private static final Identifier GUIDE =
      Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/gui/field_guide_folio.png");
  private static final Identifier JOURNAL =
      Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/gui/fallen_stars_folio.png");
  static final int TOP_INSET = 12;
  static final int BOTTOM_INSET = 8;

  static {
    // Fills both tables with numbered textures, upper and lower variants sharing the same index.
    for (int i = 0; i < MARKS.length; i++) {
      MARKS[i] = mark("stitch_mark_" + i);
      LOWER_MARKS[i] = mark("stitch_mark_lower_" + i);
    }
  }

  private static void textile(GuiGraphicsExtractor g, Identifier texture, int x, int y, int w,
      int h) {
    // UVs from 0 to 1 stretch the whole texture over the rectangle, whatever its size.
    g.blit(texture, x, y, x + w, y + h, 0f, 1f, 0f, 1f);
  }

  /** Bookmark tab that slides out of the page edge and shows its name on a slip while raised. */
  static Button bookmark(String title, int centerX, int edgeY, int index, boolean selected,
      boolean downward, Runnable action) {
    final int w = 30;
    final int h = 38;
    final int markWidth = 28;
    final int markHeight = 57;
    final int x = centerX - w / 2;
    // The 38 px button box runs from 3 px above the edge downward, or up to 3 px below it, so it
    // covers the tab at full extension.
    final int y = downward ? edgeY - 3 : edgeY - 35;
    return new Button(x, y, w, h, Component.literal(title),
        b -> action.run(), Supplier::get) {
      // Travel advances by real elapsed time, so frame rate never changes its speed.
      private double travel = selected ? 1.0 : 0.0;
      // lift is the eased form of travel; both start at 1 for a selected tab so it appears raised
      // on the first frame.
      private double lift = selected ? 1.0 : 0.0;
      // Zero means no frame drawn yet, which gives the first frame a time step of 0.
      private long last;

      @Override
      public void playDownSound(SoundManager sound) {
      }

      public boolean isMouseOver(double mouseX, double mouseY) {
        // The hit area tracks the currently exposed strip: 16 to 34 px for a selected tab and 13
        // to 34 px otherwise, 28 px wide around centerX, with a small margin past each end.
        final int exposed = (selected ? 16 : 13) + (int) Math.round(lift * (selected ? 18 : 21));
        return visible && mouseX >= centerX - 14 && mouseX < centerX + 14
            && (downward
                ? mouseY >= edgeY - 2 && mouseY < edgeY + exposed + 1
                : mouseY >= edgeY - exposed - 1 && mouseY < edgeY + 2);
      }

      protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float pt) {
        final long now = System.nanoTime();
        // The step is capped at 0.06 s so a stall or pause cannot jump the animation.
        final double dt = last == 0L ? 0.0 : Math.min(0.06, (now - last) * 1.0e-9);
        last = now;
        // Keyboard focus raises the tab, but focus left behind by a mouse click does not.
        final boolean involved = selected || isMouseOver(mx, my)
            || isFocused() && Minecraft.getInstance().getLastInputType().isKeyboard();
        // At these rates a tab rises fully in about 0.22 s and drops in 0.2 s.
        travel = Math.max(0.0, Math.min(1.0, travel + dt * (involved ? 4.5 : -5.0)));
        // Smoothstep easing: travel 0.25 gives lift 0.156, travel 0.5 gives 0.5.
        lift = travel * travel * (3.0 - 2.0 * travel);
        final int mark = Math.floorMod(index, 8);
        final int x = getX() + 1;
        // Recovers edgeY from the button position, so the tab follows the button if it is moved.
        final int edge = downward ? getY() + 3 : getY() + 35;
        final int exposed = (selected ? 16 : 13) + (int) Math.round(lift * (selected ? 18 : 21));
        // grip is the outer tip of the tab, exposed pixels away from the page edge.
        final int grip = edge + (downward ? exposed : -exposed);
        final int top = downward ? edge - 1 : grip;
        final int bottom = downward ? grip : edge + 1;

        // The name slip slides out once the tab has started to lift.
        if (lift > 0.025) {
          final Font font = Minecraft.getInstance().font;
          final String label = getMessage().getString();
          final int slipWidth = font.width(label) + 20;
          final int slipHeight = 16;
          final int screenWidth = Minecraft.getInstance().getWindow().getGuiScaledWidth();
          // The slip opens to the right unless it would run past the screen edge.
          final boolean rightSlip = centerX + 15 + slipWidth < screenWidth - 3;
          final int joint = rightSlip ? x + markWidth - 7 : x + 7;
          final int slipX = rightSlip ? joint : joint - slipWidth;
          final int slipY = downward ? grip - 13 : grip + 1;
          // The slip is revealed from the joint in proportion to lift; a 60 px slip at lift 0.5
          // shows 30 px.
          final int shown = (int) Math.ceil(slipWidth * lift);
          final int clipLeft = rightSlip ? joint : joint - shown;
          final int clipRight = rightSlip ? joint + shown : joint;
          // Skips the scissor when nothing is revealed, avoiding an empty clip region.
          if (clipRight > clipLeft) {
            g.enableScissor(clipLeft, slipY, clipRight, slipY + slipHeight);
            textile(g, SLIP, slipX, slipY, slipWidth, slipHeight);
            PortGui.text(g, font, label, slipX + (slipWidth - font.width(label)) / 2, slipY + 3,
                0xFFFFE6B6, false);
            g.disableScissor();
          }
        }

        // Clips to the exposed span so the rest of the 57 px tall texture stays hidden behind the
        // page edge.
        g.enableScissor(x - 1, top, x + markWidth + 1, bottom);
        // The texture is anchored at the grip, so it slides out with lift rather than being
        // stretched.
        textile(g, downward ? LOWER_MARKS[mark] : MARKS[mark], x,
            downward ? grip - markHeight : grip, markWidth, markHeight);
        g.disableScissor();

        // Binding seam where the tab meets the page edge.
        final int seam = downward ? edge - 2 : edge + 1;
        g.fill(x + 2, seam, x + markWidth - 2, seam + 1, 0x87533A2B);
      }
    };
  }

  /** Framed command button, drawn greyed out while inactive. */
  static Button ritualButton(String text, int x, int y, int w, int h, Runnable action) {
    return new Button(x, y, w, h, Component.literal(text),
        b -> action.run(), Supplier::get) {
      protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
          float partialTick) {
        // Hover styling applies only to an active button.
        final boolean hot = active && isHoveredOrFocused();
        final int ivory = active ? 0xFFFFE2B0 : 0xFF887A74;
        // An outer fill followed by an inner fill inset by 1 px leaves a one-pixel frame.
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(),
            active ? hot ? 0xFFFFC078 : 0xFFC87636 : 0xFF504643);
        graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1,
            active ? hot ? 0xFF6B3821 : 0xFF382017 : 0xFF211D20);
        final int innerGold = active ? 0xFFAA673C : 0xFF393134;
        // The inner top line and the bottom underline are drawn only on buttons at least 15 px
        // tall.
        if (getHeight() >= 15) {
          graphics.fill(getX() + 2, getY() + 2, getX() + getWidth() - 2, getY() + 3, innerGold);
        }
        final Font font = Minecraft.getInstance().font;
        final List<FormattedCharSequence> lines =
            font.split(getMessage(), Math.max(1, getWidth() - 8));
        // Same row limit and centring as the flat text button.
        final List<FormattedCharSequence> visible =
            lines.subList(0, Math.min(lines.size(), Math.max(1, (getHeight() - 2) / 9)));
        int ty = getY() + (getHeight() - visible.size() * 9) / 2;
        for (FormattedCharSequence row : visible) {
          PortGui.text(graphics, font, row, getX() + 4, ty, ivory, false);
          ty += 9;
        }
        if (getHeight() >= 15) {
          graphics.fill(getX() + 4, getY() + getHeight() - 2, getX() + getWidth() - 4,
              getY() + getHeight() - 1, active ? 0xFF91532D : 0xFF383034);
        }
      }
    };
  }

  /** Draws the Fallen Stars folio page stretched over the given area. */
  static void paper(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
    // Defaults to the Fallen Stars folio.
    paper(graphics, x, y, w, h, false);
  }

  /** Draws the field guide folio when {@code guide} is set, otherwise the Fallen Stars folio. */
  static void paper(GuiGraphicsExtractor graphics, int x, int y, int w, int h, boolean guide) {
    graphics.blit(guide ? GUIDE : JOURNAL, x, y, x + w, y + h, 0f, 1f, 0f, 1f);
  }

  /** Plays the vanilla book page-turn sound as a UI sound. */
  static void pageTurnSound() {
    // A UI sound instance is not placed in the world, so it plays regardless of where the player
    // stands.
    Minecraft.getInstance().getSoundManager()
        .play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 0.92f, 0.55f));
  }
}
