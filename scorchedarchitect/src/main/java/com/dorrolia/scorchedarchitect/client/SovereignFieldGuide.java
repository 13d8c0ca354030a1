/*
 * Shows a pausing two-page book screen with a table of contents and seven chapters, and drives the
 * on-world construction guide from its first chapter. init() lays out the book rectangle, the
 * bookmarks, the page corners and the current page's buttons. Every state change goes through
 * refresh(), which rebuilds the widgets so that labels and layouts follow the fields.
 * extractRenderState() then draws the headings and the page text. Its text() helper also measures
 * overflow each frame, and mouseScrolled() uses that measure to clamp the shared reading offset.
 * The construction controls read and write the static state of SovereignConstructionGuide
 * directly.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.SovereignRitualBlueprint;
import com.dorrolia.scorchedarchitect.ritual.AttunementRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public final class SovereignFieldGuide extends Screen {
    /**
     * Supplies each chapter's bookmark, button and heading title, its contents-page summary, the
     * right-page heading (companion) and the body for each page. Chapter 0 leaves its texts empty
     * because the construction page draws its own. The right-page text of chapters 1 and 5 is
     * replaced at render time by AttunementRecipe.guide() and ScopeControls.guide().
     */
    private record Chapter(String title, String summary, String companion,
                    String leftText, String rightText) {}

    /**
     * The array index is the chapter number, and indexes 0, 1 and 5 are tested by literal value in
     * init() and extractRenderState(). Reordering entries therefore changes which page gets
     * construction controls or generated text. The bookmark table in init() has exactly one entry
     * per chapter plus one for contents.
     */
    private static final Chapter[] CHAPTERS = {
            new Chapter("Construction", "Build the Sanctum from a projection.",
                    "Build controls", "", ""),
            new Chapter("Attunement", "Prepare the four offerings.",
                    "The ritual",
                    "Place one item on each of the four offering pedestals. "
                            + "To enter the realm, attune a helmet, chest piece, leggings and boots.",
                    "This page lists the offerings from the world's ritual settings.\n\n"
                            + "Once all four are ready, choose Begin ritual. Collect and equip the finished armor."),
            new Chapter("Augment alchemy", "Apply, fuse and extract books.",
                    "At the lodestones",
                    "Place a weapon and its augment book in the central lodestones to apply the augment.\n\n"
                            + "Place two compatible books together to discover a fusion. You can fuse books before "
                            + "you own the weapon.",
                    "Choose Transmute to combine the two inputs.\n\n"
                            + "Choose Extract books to recover the original augments. Ordinary enchantments also "
                            + "return to your inventory as individual books."),
            new Chapter("Weapon arts", "Use sword and bow abilities.",
                    "Anvil enchantments",
                    "Horizon Piercer and Cinderwake each have ten base augments. Look for books in structure "
                            + "chests, treasure catches and librarian trades.",
                    "Ember, Gale and Sentinel Arts go on ordinary weapons at an anvil. Use the sword or "
                            + "sneak-draw the bow to activate its art.\n\nSwift Draw adds 50% draw speed per "
                            + "level, up to 3.5x at level V."),
            new Chapter("Entering the realm", "Cross with allies and recover gear.",
                    "Arrival and return",
                    "Wear four pieces of Sovereign Attunement armor and use the Scorched Solar System. Nearby "
                            + "players who are attuned can join from within ten blocks.",
                    "On your first arrival, you receive Horizon Piercer, Cinderwake and the Sovereign Seal.\n\n"
                            + "If you die, walk through the temporary entry rift to recover your gear."),
            new Chapter("Stargazing", "Trace constellations in the night sky.",
                    "Journal of the Fallen Stars",
                    "Craft an Observation Scope with a spyglass, copper, sticks and a polished blackstone "
                            + "slab. Use it beneath a clear Overworld night or the restored Architect sky.",
                    ""),
            new Chapter("Architect's Hand", "Discover the sixteen tools.",
                    "Using the Hand",
                    "Look beneath the study for your personal relic. Your first sixteen victories each award "
                            + "a different utility augment. Install it in the Hand at the Sanctum.",
                    "Sneak-use the Hand to open its wheel. Select a tool to see its controls.\n\n"
                            + "Building spends stored blocks. Mining respects protection rules.")
    };

    /**
     * The contents page is -1 so that chapter numbers index CHAPTERS directly. The bookmark loop
     * starts at this value to put the contents bookmark first.
     */
    private static final int CONTENTS = -1;
    private int chapter = CONTENTS;
    private int left;
    private int top;
    private int w;
    private int h;
    /**
     * Zero-based page of the materials list, clamped to the last page whenever the construction
     * controls are rebuilt.
     */
    private int materialPage;
    /**
     * The adjust sub-mode of chapter 0. It is checked before showMaterials, so it wins if both are
     * set.
     */
    private boolean adjusting;
    /**
     * Pixels the page text is shifted upward, between 0 and maxReadingOffset.
     */
    private int readingOffset;
    /**
     * Rebuilt from zero each frame by text(), so it always reflects the last drawn page.
     */
    private int maxReadingOffset;
    private boolean showMaterials;
    /**
     * Chooses between the current layer's materials (true) and the whole build's (false).
     */
    private boolean layerMaterials;

    public SovereignFieldGuide() {
        super(Component.literal("Field Guide to the Scorched Horizon"));
    }

    @Override
    public boolean isPauseScreen() {
        return true;
    }

    /**
     * With w = 760, margin is max(18, 27) = 27, so each page is 380 - 54 = 326 pixels wide.
     */
    private int pageWidth() {
        return w / 2 - margin() * 2;
    }

    private int margin() {
        return Math.max(18, w / 28);
    }

    /**
     * Side 0 is the left page and side 1 the right page, each inset by the margin.
     */
    private int pageX(int side) {
        return left + side * (w / 2) + margin();
    }

    /**
     * Row spacing is at most 62 and shrinks on short books. For example, h = 250 gives (250 - 90)
     * / 4 = 40.
     */
    private int contentsY(int row) {
        return top + 38 + row * Math.min(62, (h - 90) / 4);
    }

    /**
     * Rows are 13 pixels apart. h = 390 gives (390 - 141) / 13 = 19 rows. The floor of 1 keeps the
     * page arithmetic from dividing by zero.
     */
    private int materialRows() {
        return Math.max(1, (h - 141) / 13);
    }

    /**
     * Height is (h - 75) / 6 - 1, clamped to 12..21. h = 390 gives 51, so the height becomes 21.
     * The final flag is true for every contents-page button and for the material arrows.
     */
    private void button(String label, int x, int y, int width,
            Runnable action) {
        addRenderableWidget(AtlasBookArt.button(label, x, y, width,
                Math.min(21, Math.max(12, (h - 75) / 6 - 1)), action,
                chapter == CONTENTS || (showMaterials
                        && (label.equals("<") || label.equals(">")))));
    }

    /**
     * rebuildWidgets clears the widgets and reruns init(). Labels and the choice of layout are
     * therefore re-read from the fields after each click.
     */
    private void refresh() {
        rebuildWidgets();
    }

    /**
     * The page-turn sound plays only when the page actually changes. The scroll position and
     * sub-modes are reset so a chapter never opens scrolled, in adjust mode or on the materials
     * list.
     */
    private void openChapter(int next) {
        if (chapter != next)
            AtlasBookArt.pageTurnSound();
        chapter = next;
        readingOffset = 0;
        adjusting = false;
        showMaterials = false;
        materialPage = 0;
        refresh();
    }

    /**
     * Fits the book into the screen, capped at 760 by 430. It then moves the book down 19 pixels
     * for the bookmark strip and trims 20 from the height. On a 854 by 480 screen: w = 760, h =
     * 426 then 406, left = 47, top = 34 + 12 = 46.
     */
    @Override
    protected void init() {
        w = Math.min(760, width - 28);
        h = Math.min(430, height - 54);
        left = (width - w) / 2;
        top = (height - h) / 2 + 7;
        top += 12;
        h -= 20;
        // Splits the usable width into one slot per bookmark. Bookmark k = i + 1 is centred at (2k
        // + 1) * gap / 2. With gap = 92, the contents bookmark sits 58 pixels from the left edge.
        int gap = (w - 24) / (CHAPTERS.length + 1);
        for (int i = CONTENTS; i < CHAPTERS.length; i++) {
            int dest = i;
            // The colour value comes from a fixed eight-entry table indexed by i + 1. The flag
            // that follows is true only for the open page's bookmark.
            addRenderableWidget(AtlasBookArt.bookmark(
                    i < 0 ? "Contents" : CHAPTERS[i].title(),
                    left + 12 + (2 * (i + 1) + 1) * gap / 2, top - 12 + 2,
                    (new int[]{0, 6, 5, 1, 4, 3, 2, 7})[i + 1], chapter == i,
                    false, () -> openChapter(dest)));
        }
        // The first three chapters fill rows 0 to 2 of the left page and the remaining four fill
        // rows 0 to 3 of the right page. The same layout is repeated when drawing in
        // extractRenderState().
        if (chapter == CONTENTS)
            for (int i = 0; i < CHAPTERS.length; i++) {
                int destination = i;
                button(CHAPTERS[i].title(), pageX(i < 3 ? 0 : 1),
                        contentsY(i < 3 ? i : i - 3), pageWidth(),
                        () -> openChapter(destination));
            }
        else if (chapter == 0)
            constructionControls();
        // Chapter 0 also gets a previous corner, which leads back to contents because 0 - 1 equals
        // CONTENTS. The contents page uses the next corner to reach chapter 0.
        if (chapter > CONTENTS)
            addRenderableWidget(AtlasBookArt.pageCorner("Previous page",
                    false, left + margin() - 3, top + h - 32,
                    () -> openChapter(chapter - 1)));
        if (chapter < CHAPTERS.length - 1)
            addRenderableWidget(AtlasBookArt.pageCorner("Next page", true,
                    left + w - margin() - 21, top + h - 32,
                    () -> openChapter(chapter + 1)));
        // Built directly rather than through button(), so its 16-pixel height does not follow the
        // book height.
        addRenderableWidget(AtlasBookArt.button("Close", left + w / 2 - 21,
                top + h - 32, 42, 16, this::onClose));
    }

    /**
     * Builds one of three layouts on the right page: adjust, materials list or main controls. The
     * first two return early. Every button that changes state calls refresh() so labels update.
     */
    private void constructionControls() {
        int step = Math.min(22, Math.max(13, (h - 75) / 6));
        int x = pageX(1);
        int y = top + 41;
        int full = pageWidth();
        int half = (full - 4) / 2;
        // Two columns of half width separated by 4 pixels. full = 326 gives half = 161, and the
        // right column starts at x + 165.
        int other = x + half + 4;
        if (adjusting) {
            String[] labels = {"West", "East", "North", "South", "Down",
                    "Up"};
            // Each move is an {x, y, z} delta matching its label. i % 2 picks the column and i / 2
            // picks the row, giving West/East, North/South and Down/Up in rows 0 to 2.
            int[][] moves = {{-1, 0, 0}, {1, 0, 0}, {0, 0, -1}, {0, 0, 1},
                    {0, -1, 0}, {0, 1, 0}};
            for (int i = 0; i < labels.length; i++) {
                // Copied per iteration so each lambda keeps its own delta.
                int[] delta = moves[i];
                button(labels[i], i % 2 == 0 ? x : other,
                        y + i / 2 * step, half, () -> {
                            SovereignConstructionGuide.nudge(delta[0],
                                    delta[1], delta[2]);
                            refresh();
                        });
            }
            button("Rotate 90°", x, y + 3 * step, full, () -> {
                SovereignConstructionGuide.rotate();
                refresh();
            });
            button("Done", x, y + 4 * step, full, () -> {
                adjusting = false;
                refresh();
            });
            return;
        }
        if (showMaterials) {
            button(layerMaterials ? "List: current layer" : "List: whole build", x, y, full, () -> {
                layerMaterials = !layerMaterials;
                materialPage = 0;
                refresh();
            });
            // Last page index is (n - 1) / rows. With 40 entries and 19 rows that is 2. An empty
            // list gives -1 / rows, which truncates to 0.
            int last = Math.max(0, (SovereignConstructionGuide
                    .materials(layerMaterials).size() - 1) / materialRows());
            // Clamping is needed because the list can become shorter than when the page was
            // chosen, for example after toggling the layer scope.
            materialPage = Math.min(materialPage, last);
            // An arrow is added only when a page exists in its direction.
            if (materialPage > 0)
                button("<", x, top + h - 66, 20, () -> {
                    materialPage--;
                    AtlasBookArt.pageTurnSound();
                    refresh();
                });
            if (materialPage < last)
                button(">", x + full - 20, top + h - 66, 20, () -> {
                    materialPage++;
                    AtlasBookArt.pageTurnSound();
                    refresh();
                });
            button("Build controls", pageX(0), top + h - 66, pageWidth(),
                    () -> {
                        showMaterials = false;
                        refresh();
                    });
            return;
        }
        button("Place guide", x, y, half, () -> {
            SovereignConstructionGuide.pin();
            materialPage = 0;
            refresh();
        });
        // Pins the guide first when it has no anchor, then enters adjust mode.
        button("Adjust guide", other, y, half, () -> {
            if (SovereignConstructionGuide.anchor == null)
                SovereignConstructionGuide.pin();
            adjusting = true;
            refresh();
        });
        // The label is read when the widgets are built, so the refresh() after toggling is what
        // flips it.
        button(SovereignConstructionGuide.visible ? "Hide guide"
                : "Show guide", x, y + step, half, () -> {
                    SovereignConstructionGuide.visible = !SovereignConstructionGuide.visible;
                    refresh();
                });
        // Makes the same autoBuild(true) call as Stop build before clearing the guide.
        button("Remove guide", other, y + step, half, () -> {
            SovereignConstructionGuide.autoBuild(true);
            SovereignConstructionGuide.clear();
            refresh();
        });
        // Layers run from 0 to 26 and are shown one-based as "/ 27". Stepping from the all-layers
        // value -1 lands on 0 in both directions.
        button("Previous layer", x, y + 2 * step, half, () -> {
            SovereignConstructionGuide.layer = Math.max(0,
                    SovereignConstructionGuide.layer - 1);
            refresh();
        });
        button("Next layer", other, y + 2 * step, half, () -> {
            SovereignConstructionGuide.layer = Math.min(26,
                    SovereignConstructionGuide.layer + 1);
            refresh();
        });
        // Captured for the toggle below. From all layers (-1) it switches to layer 0, and from any
        // single layer it switches back to -1.
        int layer = SovereignConstructionGuide.layer;
        button(layer < 0 ? "All layers"
                : "Layer " + (layer + 1) + " / 27", x, y + 3 * step, full, () -> {
            SovereignConstructionGuide.layer = layer < 0 ? 0 : -1;
            refresh();
        });
        // Starts the build and closes the book.
        button("Auto-build", x, y + 4 * step, half, () -> {
            SovereignConstructionGuide.autoBuild(false);
            onClose();
        });
        button("Stop build", other, y + 4 * step, half,
                () -> SovereignConstructionGuide.autoBuild(true));
        button("Materials", x, y + 5 * step, full, () -> {
            showMaterials = true;
            materialPage = 0;
            refresh();
        });
    }

    /**
     * Wraps the message at the given width and draws it in 11-pixel steps between top + 32 and the
     * limit. Outside the contents page, the text is shifted up by the shared offset, but never by
     * more than this block's own overflow. Example with a line height of 9 and h = 406: text at
     * top + 41 with 31 lines ends at top + 41 + 330 + 9. That is 11 pixels past the limit of top +
     * 369.
     */
    private void text(GuiGraphicsExtractor g, String message, int x, int y,
            int available) {
        List<FormattedCharSequence> lines = font.split(
                Component.literal(message), Math.max(1, available));
        int limit = top + h - 37;
        if (chapter != CONTENTS) {
            int overflow = Math.max(0, y + (lines.size() - 1) * 11
                    + font.lineHeight - limit);
            // Both pages feed the same maximum, so one scroll offset moves both pages.
            maxReadingOffset = Math.max(maxReadingOffset, overflow);
            y -= Math.min(readingOffset, overflow);
        }
        for (FormattedCharSequence line : lines) {
            // Lines scrolled above the heading area are skipped but still advance y. Drawing stops
            // at the first line that would cross the limit.
            if (y < top + 32) {
                y += 11;
                continue;
            }
            if (y + 9 > limit)
                break;
            PortGui.text(g, font, line, x, y,
                    0xFF48392B, false);
            y += 11;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX,
            double deltaY) {
        // Returns false on the contents page and the materials list, leaving the scroll
        // unconsumed.
        if (chapter == CONTENTS || showMaterials)
            return false;
        // Each notch moves 16 pixels, and scrolling up (positive deltaY) lowers the offset. The
        // cast truncates, so a delta of 0.5 moves 8 pixels. The bound is the overflow measured in
        // the last frame.
        readingOffset = Math.max(0, Math.min(maxReadingOffset,
                readingOffset - (int) (deltaY * 16.0)));
        return true;
    }

    /**
     * Lists one page of entries in the map's iteration order. Each key is resolved as a block path
     * in the default namespace, and each row is cropped to the page width.
     */
    private void materials(GuiGraphicsExtractor g) {
        ArrayList<Map.Entry<String, Integer>> entries = new ArrayList<>(
                SovereignConstructionGuide.materials(layerMaterials)
                        .entrySet());
        int count = materialRows();
        int start = materialPage * count;
        for (int i = start; i < Math.min(start + count, entries.size());
                i++) {
            var entry = entries.get(i);
            String name = BuiltInRegistries.BLOCK.getValue(
                    Identifier.withDefaultNamespace(entry.getKey()))
                    .getName().getString();
            String row = entry.getValue() + " x " + name;
            PortGui.text(g, font,
                    font.plainSubstrByWidth(row, pageWidth()),
                    pageX(1), top + 62 + (i - start) * 13,
                    0xFF48392B, false);
        }
        // The page count is a ceiling division, with 1 for an empty list. For example, 40 entries
        // over 19 rows gives 3 pages.
        String counter = (materialPage + 1) + " / " + Math.max(1,
                (entries.size() + count - 1) / count);
        PortGui.text(g, font, counter,
                pageX(1) + (pageWidth() - font.width(counter)) / 2, top + h - 55,
                0xFF756147, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my,
            float partial) {
        g.fillGradient(0, 0, width, height, 0xB0091019, 0xDF080A11);
        AtlasBookArt.paper(g, left, top - 12, w, h + 12 + 8, true);
        // Reset before any text() call so it holds only this frame's overflow.
        maxReadingOffset = 0;
        String heading = chapter == CONTENTS ? "Table of contents"
                : CHAPTERS[chapter].title();
        String companion = chapter == CONTENTS ? "Scorched Horizon"
                : showMaterials ? "Materials"
                : CHAPTERS[chapter].companion();
        // Both headings start at the same y and wrap at 10-pixel steps. This keeps the left and
        // right titles aligned.
        int headingY = top + Math.max(14, h / 22);
        for (FormattedCharSequence line : font.split(
                Component.literal(heading), pageWidth())) {
            PortGui.text(g, font, line, pageX(0), headingY,
                    0xFF33271D, false);
            headingY += 10;
        }
        int companionY = top + Math.max(14, h / 22);
        for (FormattedCharSequence line : font.split(
                Component.literal(companion), pageWidth())) {
            PortGui.text(g, font, line, pageX(1), companionY,
                    0xFF33271D, false);
            companionY += 10;
        }
        if (chapter == CONTENTS) {
            for (int i = 0; i < CHAPTERS.length; i++) {
                int x = pageX(i < 3 ? 0 : 1);
                int y = contentsY(i < 3 ? i : i - 3);
                // Tinted boxes sit at the same positions as the contents buttons built in init().
                // Summaries are drawn only when the book is at least 258 pixels tall.
                g.fill(x, y, x + pageWidth(),
                        y + 21, 0x244F3218);
                g.fill(x, y, x + 2, y + 21,
                        0xFF98663B);
                PortGui.text(g, font, ">",
                        x + pageWidth() - 11, y + 6, 0xFF694126,
                        false);
                if (h >= 258)
                    text(g, CHAPTERS[i].summary(), x + 3, y + 24,
                            pageWidth() - 4);
            }
            PortGui.text(g, font, "Choose a chapter", pageX(0) + 1,
                    top + h - 43, 0xFF705739, false);
        } else if (chapter == 0) {
            if (showMaterials) {
                // Placed counts are compared against SovereignRitualBlueprint.blocks(0).size().
                String status = SovereignConstructionGuide.anchor == null
                        ? "Aim at the ground and choose Place guide to set the foundation."
                        : "Guide position: " + SovereignConstructionGuide.anchor.toShortString()
                                + "\nFront: " + SovereignConstructionGuide.facing()
                                + "\nPlaced: "
                                + SovereignConstructionGuide.matched + " / "
                                + SovereignRitualBlueprint.blocks(0).size() + "\nMissing: "
                                + SovereignConstructionGuide.missing + "\nIncorrect: "
                                + SovereignConstructionGuide.incorrect;
                text(g, status, pageX(0), top + 41, pageWidth());
                materials(g);
            } else {
                text(g, adjusting
                        ? "Move one block per click. Rotate turns the guide around its center.\n\nCenter: "
                                + (SovereignConstructionGuide.anchor == null ? "Unplaced"
                                        : SovereignConstructionGuide.anchor.toShortString())
                                + "\nFront: " + SovereignConstructionGuide.facing()
                        : "Reserve a 34 x 34 base with 30 blocks clear above it. Aim at the ground and choose Place guide.\n\nOrange marks missing blocks. Red marks incorrect blocks or facings.\n\nAuto-build uses your inventory in survival and supplies blocks in creative. Add materials to resume.",
                        pageX(0), top + 38, pageWidth());
            }
        } else {
            text(g, CHAPTERS[chapter].leftText(), pageX(0), top + 41,
                    pageWidth());
            // Chapters 5 and 1 take their right-page text from code, and the rest use the
            // chapter's stored text.
            text(g, chapter == 5 ? ScopeControls.guide()
                    : chapter == 1 ? AttunementRecipe.guide()
                            : CHAPTERS[chapter].rightText(),
                    pageX(1), top + 41, pageWidth());
        }
        // Shown only when some text overflowed in this frame.
        if (maxReadingOffset > 0)
            PortGui.text(g, font, "Scroll to read", pageX(0) + 29,
                    top + h - 26, 0xFF705739, false);
        // Called last so the widgets are drawn over the paper and the text.
        super.extractRenderState(g, mx, my, partial);
    }
}
