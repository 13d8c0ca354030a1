/*
 * A client-side journal screen that keeps a static copy of the server's journal record and draws
 * tabbed sections from it, handing the Stargazing section to ObservationScreen. accept replaces
 * the record and then either reopens the book or refreshes whichever journal screen is showing.
 * init builds the widgets for the current tab, and their actions send numbered AtlasActionPacket
 * requests to the server. extractRenderState draws that tab's content every frame. The reading
 * position is packed as section * 1024 + page, stored on close and used to resume later.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.QuietStars;
import com.dorrolia.scorchedarchitect.core.SanctuarySettings;
import com.dorrolia.scorchedarchitect.core.VoyageLore;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.AtlasActionPacket;
import com.dorrolia.scorchedarchitect.network.AtlasPacket;
import com.dorrolia.scorchedarchitect.world.RealmPort;
import com.dorrolia.scorchedarchitect.world.StarSurvey;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public final class FallenStarsAtlas extends Screen {
    /**
     * Shared by every instance and every static accessor; accept replaces it wholesale and clear
     * resets it to an empty tag, so reads must tolerate missing keys.
     */
    private static CompoundTag journal = new CompoundTag();
    private static final Identifier STUDY = Identifier.fromNamespaceAndPath(
        "scorchedarchitect", "textures/gui/architect_ink.png");
    private static final Identifier ART = Identifier.fromNamespaceAndPath(
        "scorchedarchitect", "textures/gui/observatory_ink.png");
    /**
     * The meaning of page depends on tab: star-list page on tab 0, index into pages() on tab 1,
     * plate index on tab 2. scroll and maxScroll belong to the most recent prose block; left, top,
     * w and h are the paper rectangle computed in init.
     */
    private int tab, page, scroll, left, top, w, h, maxScroll;
    private int patternPage, musicPage;
    /**
     * sketchAt is the start time of the current plate's reveal animation; sketchAcknowledged stops
     * the seen-report from being sent more than once per view.
     */
    private long sketchAt;
    private boolean sketchAcknowledged, expandedSketch;
    public FallenStarsAtlas() {
        super(Component.literal("Journal of the Fallen Stars"));
        // Bits for sketches that are available but not yet recorded in SketchesSeen.
        int pending = availableSketches() & ~journal.getIntOr("SketchesSeen", 0);
        if (journal.contains("ReadingPlace")) {
            int place = StarSurvey.getInt(journal, "ReadingPlace");
            // Decodes the packed place, for example 2051 gives tab 2, page 3; the tab is capped at
            // 4 because this screen only draws sections 0 to 4.
            tab = Math.min(4, place / 1024); page = place % 1024;
        } else if (pending != 0) {
            // With no saved place, an unseen sketch opens the Sketchbook at its lowest such plate,
            // for example pending 0b1100 gives page 2, and starts its reveal.
            tab = 2; page = Integer.numberOfTrailingZeros(pending); sketchAt = System.currentTimeMillis();
        }
    }

    private static int availableSketches() {
        // Bitmask of available plates, indexed the same way as AtlasSketches.PLATES and tested
        // with 1 << page.
        return com.dorrolia.scorchedarchitect.core
            .AtlasSketches.available(journal.getLongOr("Lore", 0L));
    }

    /** Opens a journal section; the Stargazing section opens the observation screen instead. */
    static void openSection(int section) {
        // Section 5 has no page in this screen, so it is routed to the observation screen.
        if (section == 5) { ObservationScreen.journal(); return; }
        var mc = Minecraft.getInstance();
        var book = new FallenStarsAtlas();
        // Overrides whatever place the constructor restored, so the requested section always opens
        // at its first page.
        book.tab = section; book.page = 0; mc.gui.setScreen(book);
    }

    /**
     * Array index equals the tab number, and the array length sets the bookmark spacing in init.
     */
    static final String[] SECTIONS = {"Journey", "Testimony", "Sketchbook", "Sanctuary", "Way Home", "Stargazing"};
    /**
     * When set, closing the book resumes this lens instead of closing the screen; reopen and clear
     * drop it.
     */
    static ScopeLens scopeReader;

    private void turnPage() {
        // A new page always starts unscrolled.
        scroll = 0;
        AtlasBookArt.pageTurnSound();
    }

    private void button(String label, int x, int y, int width, int height, Runnable action) {
        // Every button made this way resets scroll and plays the page sound before running its own
        // action.
        addRenderableWidget(AtlasBookArt.button(label, x, y, width, height,
            () -> { turnPage(); action.run(); }, true));
    }

    static int lastPlace() {
        return StarSurvey.getInt(journal, "ReadingPlace");
    }

    static void remember(int section, int page) {
        // Clamps section to 0..7 and page to 0..1023 so that /1024 and %1024 recover them exactly;
        // section 1 with page 1500 is stored as 1 * 1024 + 1023 = 2047.
        int place = Math.max(0, Math.min(7, section)) * 1024 + Math.max(0, Math.min(1023, page));
        journal.putInt("ReadingPlace", place);
        // Action type 7 reports the place to the server, which lets the position survive a fresh
        // journal record.
        ArchitectNetwork.sendToServer(new AtlasActionPacket(7, place));
    }

    static void reopen() {
        scopeReader = null;
        var mc = Minecraft.getInstance();
        // Places in section 5 or higher belong to the observation screen.
        if (lastPlace() / 1024 >= 5) ObservationScreen.journal();
        else mc.gui.setScreen(new FallenStarsAtlas());
    }

    /** Applies the journal record sent by the server. */
    public static void accept(AtlasPacket p) {
        // The packet's tag is copied, so later local writes such as ReadingPlace or SketchesSeen
        // only change this copy.
        journal = p.data().copy();
        com.dorrolia.scorchedarchitect.core.VoyageLayout.useRemote(RealmPort.getString(journal, "Realm"),
            RealmPort.getInt(journal, "RealmSet"));
        var mc = Minecraft.getInstance();
        // Without an open request the showing screen is refreshed in place, so new data appears
        // without losing the current tab.
        if (p.open()) reopen();
        else if (mc.gui.screen() instanceof ObservationScreen charts) charts.refreshCharts();
        else if (mc.gui.screen() instanceof FallenStarsAtlas atlas) atlas.rebuildWidgets();
    }

    static CompoundTag survey() { return journal; }

    public static String observations() { return journal.getStringOr("StarCharts", ""); }

    public static boolean starsRestored() { return journal.getBooleanOr("MissingStarsRestored", false); }

    public static CompoundTag shared() { return journal.getCompoundOrEmpty("Shared"); }

    public static boolean readLore(int id) {
        // Lore is a 64-bit mask, so ids must lie in 0..63; Java takes a long shift count modulo
        // 64.
        return (journal.getLongOr("Lore", 0L) & (1L << id)) != 0L;
    }

    public static boolean witnessRead(int chapter) {
        // Chapter 4 counts as read once the memorial manuscript has been delivered, not through an
        // echo.
        if (chapter == 4) return journal.getBooleanOr("MemorialManuscriptDelivered", false);
        // Other chapters are read when any Echoes entry's Id equals the chapter id for the current
        // viewer set.
        for (Tag value : journal.getListOrEmpty("Echoes"))
            if (((CompoundTag) value).getStringOr("Id", "")
                .equals(com.dorrolia.scorchedarchitect.core.VoyageLayout.chapterId(
                    com.dorrolia.scorchedarchitect.core.VoyageLayout.viewerSet(), chapter))) return true;
        return false;
    }

    public static int found() {
        // Only the low five bits are kept, one per star; Found 0b100101 yields 0b00101, meaning
        // stars 0 and 2.
        return journal.getIntOr("Found", 0) & 0b11111;
    }

    public static void clear() {
        scopeReader = null;
        journal = new CompoundTag();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void action(int type, int value) {
        ArchitectNetwork.sendToServer(new AtlasActionPacket(type, value));
    }

    @Override
    protected void init() {
        // Enlarged plates fill almost the whole window; otherwise the paper is capped at 760 by
        // 430. At 854 by 480 this gives w 760, h 426, left 47, then top 34 + 12 = 46 and h 406.
        w = expandedSketch ? width - 20 : Math.min(760, width - 26);
        h = expandedSketch ? height - 20 : Math.min(430, height - 54); left = (width - w) / 2;
        // The 12-pixel shift and 20-pixel cut leave room above the paper for the bookmarks.
        top = (height - h) / 2 + (expandedSketch ? 0 : 7); top += 12; h -= 20;
        // The enlarged view shows only the sketch controls: no bookmarks and no close button.
        if (expandedSketch) { sketchButtons(); return; }
        // Each bookmark is centred in its own slot; with w 760 the stride is 732 / 6 = 122, so the
        // first is centred at left + 75.
        int stride = (w - 28) / SECTIONS.length;
        for (int i = 0; i < SECTIONS.length; i++) {
            final int section = i;
            addRenderableWidget(AtlasBookArt.bookmark(SECTIONS[i],
                left + 14 + (2 * i + 1) * stride / 2, top - 12 + 2, i, tab == i, false, () -> {
                    turnPage();
                    if (section == 5) { ObservationScreen.journal(); return; }
                    // Changing tab resets the page and scroll and restarts the sketch timer, so an
                    // unseen plate animates from the start.
                    tab = section; page = 0; scroll = 0; sketchAcknowledged = false;
                    sketchAt = System.currentTimeMillis(); rebuildWidgets();
                }));
        }
        button("×", left + w - margin() - 12, top + 13, 16, 17, this::onClose);
        if (tab == 1) {
            var ids = pages();
            // Rows of titles that fit in the left column; with h 406 and contentTop 68 this is 295
            // / 34 = 8 rows, and page 11 lists entries 8 to 15.
            int rows = Math.max(1, (h - contentTop() - 43) / 34);
            int start = page / rows * rows;
            for (int row = 0; row < Math.min(ids.size() - start, rows); row++) {
                final int index = start + row;
                button(lore(ids.get(index)).title(), left + 18, top + contentTop() + row * 34, w / 2 - 40, 31,
                    () -> { page = index; rebuildWidgets(); });
            }
            corner("Previous page", false, () -> { page = Math.max(0, page - 1); rebuildWidgets(); });
            // The corners step one entry at a time; the visible list page follows because start is
            // recomputed on each rebuild.
            corner("Next page", true, () -> { page = Math.min(Math.max(0, pages().size() - 1), page + 1); rebuildWidgets(); });
        }
        // Without any available plate the sketchbook shows only prose, so there is nothing to page
        // through.
        if (tab == 2 && availableSketches() != 0) sketchButtons();
        if (tab == 0) {
            // Stars shown per page, 1 to 5; the page is capped at 4 / rows so the last page still
            // holds a star. With h 406, rows is 221 / 46 = 4, and page 1 shows only star 4.
            int rows = Math.min(5, Math.max(1, (h - 185) / 46));
            int start = Math.min(page, 4 / rows) * rows;
            for (int k = start; k < Math.min(5, start + rows); k++) {
                int star = k, yy = top + contentTop() + 26 + (k - start) * 46;
                boolean known = (found() & (1 << k)) != 0;
                // Only discovered stars get Travel (action 0) and Recover (action 1) buttons.
                if (known) {
                    button("Travel", left + w / 2 + 24, yy + 22, Math.min(66, w / 5), 18,
                        () -> { CinematicCamera.reset(); action(0, star); onClose(); });
                    button(w < 440 ? "Recover" : "Recover star", left + w / 2 + 28 + Math.min(66, w / 5),
                        yy + 22, Math.max(36, w / 2 - 52 - Math.min(66, w / 5)), 18, () -> action(1, star));
                }
            }
            // Paging arrows appear only when all five stars do not fit at once.
            if (rows < 5) {
                button("‹", left + w / 2 + 24, top + h - 40, 35, 18,
                    () -> { page = Math.max(0, page - 1); rebuildWidgets(); });
                button("›", left + w - 60, top + h - 40, 35, 18,
                    () -> { page = Math.min(4 / rows, page + 1); rebuildWidgets(); });
            }
        }
        // The return button depends on a server flag; action 5 requests the trip, and the book
        // closes.
        if (tab == 4 && journal.getBooleanOr("ReturnAvailable", false))
            button("Return to Overworld", left + w / 2 + 20, top + h - 62, w / 2 - 42, 24,
                () -> { action(5, 0); onClose(); });
        if (tab == 3 && shared().getBooleanOr("Sanctuary", false)) {
            // Paging treats the patterns as four entries and the music as nine, hence 3 / rows and
            // 8 / rows. With h 406, rows is 196 / 22 = 8, so patterns fit on one page and only
            // music gets arrows.
            int rows = Math.max(1, (h - 210) / 22);
            patternPage = Math.min(patternPage, 3 / rows);
            musicPage = Math.min(musicPage, 8 / rows);
            for (int k = patternPage * rows; k < Math.min(SanctuarySettings.PATTERNS.length,
                (patternPage + 1) * rows); k++) {
                final int selected = k;
                // A filled circle marks the shared selection; clicking sends action 2 with the
                // pattern index, and music uses action 3 the same way.
                button((shared().getIntOr("Pattern", 0) == k ? "● " : "○ ") + SanctuarySettings.PATTERNS[k],
                    left + 24, top + 122 + (k - patternPage * rows) * 22, w / 2 - 48, 22, () -> action(2, selected));
            }
            for (int k = musicPage * rows; k < Math.min(SanctuarySettings.MUSIC.length,
                (musicPage + 1) * rows); k++) {
                final int selected = k;
                button((shared().getIntOr("Music", 0) == k ? "● " : "○ ") + SanctuarySettings.MUSIC[k],
                    left + w / 2 + 20, top + 122 + (k - musicPage * rows) * 22, w / 2 - 42, 22, () -> action(3, selected));
            }
            if (rows < 4) {
                button("‹", left + 24, top + h - 78, 35, 18, () -> { patternPage = Math.max(0, patternPage - 1); rebuildWidgets(); });
                button("›", left + w / 2 - 59, top + h - 78, 35, 18,
                    () -> { patternPage = Math.min(3 / rows, patternPage + 1); rebuildWidgets(); });
            }
            if (rows < 9) {
                button("‹", left + w / 2 + 24, top + h - 78, 35, 18, () -> { musicPage = Math.max(0, musicPage - 1); rebuildWidgets(); });
                button("›", left + w - 59, top + h - 78, 35, 18,
                    () -> { musicPage = Math.min(8 / rows, musicPage + 1); rebuildWidgets(); });
            }
        }
    }

    /**
     * The margin grows with width but never drops below 19; contentTop is h / 5 clamped to 42..68.
     */
    private int margin() { return Math.max(19, w / 28); }
    private int contentTop() { return Math.min(68, Math.max(42, h / 5)); }

    private void corner(String label, boolean next, Runnable action) {
        // Page corners sit just inside the paper margin at each side.
        int x = next ? left + w - margin() - 21 : left + margin() - 3;
        addRenderableWidget(AtlasBookArt.pageCorner(label, next, x,
            top + h - 32, () -> { turnPage(); action.run(); }));
    }

    private void sketchButtons() {
        // The Enlarge button takes the middle third of the inner width, between the two corners.
        int bw = (w - 52) / 3, yy = top + h - 38;
        corner("Previous page", false, () -> selectSketch(-1));
        button(expandedSketch ? "Back to journal" : "Enlarge", left + 26 + bw, yy, bw, 22,
            () -> { expandedSketch = !expandedSketch; rebuildWidgets(); });
        // Both corners go through selectSketch, which skips plates that are not available.
        corner("Next page", true, () -> selectSketch(1));
    }

    /** Esc leaves enlarged art, pocket scopes and the book in that order. */
    @Override
    public void onClose() {
        // Both non-enlarged branches save the reading place first, so reopen and the constructor
        // resume here.
        if (expandedSketch) { expandedSketch = false; rebuildWidgets(); }
        else { remember(tab, page);
            // The field is cleared before resuming, so a later close does not route to the same
            // lens again.
            if (scopeReader != null) { var lens = scopeReader; scopeReader = null; lens.resumeLens(); }
            else super.onClose(); }
    }

    private List<Integer> pages() {
        // Read lore indices come first; echoes follow, numbered from PAGES.length, so with N lore
        // pages the second echo gets id N + 1. lore reverses this mapping.
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < VoyageLore.PAGES.length; i++) if (readLore(i)) ids.add(i);
        for (int i = 0; i < journal.getListOrEmpty("Echoes").size(); i++) ids.add(VoyageLore.PAGES.length + i);
        return ids;
    }

    private VoyageLore.Page lore(int id) {
        // Needs a non-null local player for the reader's name; Bay falls back to 3 only when the
        // key is absent.
        if (id < VoyageLore.PAGES.length)
            return VoyageLore.forReader(id, minecraft.player.getGameProfile().name(),
                journal.contains("Bay") ? journal.getIntOr("Bay", 0) : 3);
        // Ids past the lore range select an echo by offset; missing fields become empty strings.
        CompoundTag echo = journal.getListOrEmpty("Echoes").getCompoundOrEmpty(id - VoyageLore.PAGES.length);
        return new VoyageLore.Page(echo.getStringOr("Title", ""), echo.getStringOr("Author", ""),
            echo.getStringOr("Text", ""), false);
    }

    /**
     * Returns the y below the last line it passed, so callers can stack blocks. Lines above the
     * inner window are skipped but still advance y, and drawing stops at the footer.
     */
    private int text(GuiGraphicsExtractor g, String s, int x, int y, int available, int color) {
        // The Sketchbook spans the whole spread, so its text is not held to one column.
        if (tab != 2) {
            // Keep the text inside the column of the page it starts on.
            int right = x < left + w / 2 ? left + w / 2 - margin() : left + w - margin();
            available = Math.max(1, Math.min(available, right - x));
        }
        for (FormattedCharSequence line : font.split(Component.literal(s), available)) {
            if (y + 9 > top + h - 34) break;
            if (y < top + 12) { y += 12; continue; } // keep fragment to our inner window
            PortGui.text(g, font, line, x, y, color, false);
            y += 12;
        }
        return y;
    }

    /** Scrollable prose, drawn between y and bottom within the current page's column. */
    private void prose(GuiGraphicsExtractor g, String s, int x, int y, int available, int bottom) {
        // The scroll limit is the full text height minus the visible height; 30 lines with
        // lineHeight 9 in 200 pixels give 29 * 12 + 9 - 200 = 157.
        int edge = x < left + w / 2 ? left + w / 2 - margin() : left + w - margin();
        available = Math.max(1, Math.min(available, edge - x));
        List<FormattedCharSequence> lines = font.split(Component.literal(s), available);
        int visibleHeight = Math.max(0, bottom - y);
        maxScroll = Math.max(0, (lines.size() - 1) * 12 + font.lineHeight - visibleHeight);
        // Re-clamped on every draw, because the text or window may have shrunk since the last
        // scroll.
        scroll = Math.min(scroll, maxScroll);
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            int baseline = y + lineIndex * 12 - scroll;
            // Lines scrolled above y are skipped, and drawing stops at the first line that would
            // cross bottom, so no partial line shows.
            if (baseline < y) continue;
            if (baseline + font.lineHeight > bottom) break;
            PortGui.text(g, font, lines.get(lineIndex), x, baseline, 0xFF473B31, false);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // The enlarged view draws only the paper and the plate, without the header, tab content or
        // footer.
        if (expandedSketch) {
            g.fillGradient(0, 0, width, height, 0xD208111B, 0xEE070B14);
            AtlasBookArt.paper(g, left, top - 12, w, h + 12 + 8);
            drawSketchPage(g); super.extractRenderState(g, mouseX, mouseY, partial); return;
        }
        g.fillGradient(0, 0, width, height, 0xD208111B, 0xEE070B14);
        AtlasBookArt.paper(g, left, top - 12, w, h + 12 + 8);
        PortGui.text(g, font, "JOURNAL OF THE FALLEN STARS", left + margin(), top + Math.max(15, h / 20),
            0xFF332C29, false);
        // Counts discovered stars; found() 0b00101 shows "2 / 5".
        PortGui.text(g, font, Integer.bitCount(found()) + " / 5",
            left + w - margin() - 51, top + Math.max(15, h / 20), 0xFF625047, false);
        // bottom leaves room for the page corners and the footer hint.
        int x = left + margin(), y = top + contentTop(), bottom = top + h - 43;
        if (tab == 0) {
            // The server's latest action message is appended under the guide text when present.
            String feedback = journal.getStringOr("ActionResult", "");
            // The opening paragraph depends on lore bit 25 and on whether AbyssReleased is set.
            prose(g, "A sky worth crossing\n\n" + (readLore(25)
                ? (journal.contains("AbyssReleased") ? "The last flame has answered. Orin once felt the shadow reach for his hand while he was thinking about a door he had made. Remember who you would trust with your tools.\n\n" :
                "The workshop notes say his hands mend in the time it takes to open an ink bottle. Read “The chalk in the joint” in Testimony, then bring the Sovereign Seal to the throne.\n\n") : "")
                + "The throne is quiet. Follow the survivors’ small constellations through the black dunes. Each of the first four travelers keeps a Dimmed Star close by. The Journal leads to the Melted Observatory last.\n\n" +
                "Right-click the Journal to release a guiding constellation. Shift + right-click opens these pages.\n\n" +
                "An erased night roll survives in the Processional Gate. Crouch and use this Journal on the chart drawers. Records, furnishings and instruments at the five landmarks hold further testimony. Look for names or marks that turn up twice.\n\n" +
                "Five different stars craft The Forgotten Galaxy. Use it anywhere inside a ruin to restore its rooms, recover a lost manuscript and build a shared sanctuary.\n\n" +
                "Travel returns you to a discovered light. Recover star replaces a lost star; it does not duplicate stars you already carry or have joined into a Galaxy." +
                (feedback.isEmpty() ? "" : "\n\n" + feedback), x, y, w / 2 - 44, top + h - 38);
            text(g, "PLACES REMEMBERED", left + w / 2 + 24, y, w / 2 - 44, 0xFF6A5240);
            // Must match the row and start calculation in init so the labels line up with their
            // Travel buttons.
            int rows = Math.min(5, Math.max(1, (h - 185) / 46));
            int start = Math.min(page, 4 / rows) * rows;
            for (int k = start; k < Math.min(5, start + rows); k++)
                text(g, (found() & (1 << k)) != 0 ? QuietStars.NAMES[k] : k == 4
                    ? "The final observatory" : "An unanswered light",
                    left + w / 2 + 24, top + contentTop() + 26 + (k - start) * 46, w / 2 - 48, 0xFF514133);
        } else if (tab == 1) {
            var ids = pages();
            if (ids.isEmpty()) prose(g, "No pages found yet. Look beside the travelers, or right-click " +
                "the papers on abandoned desks within the smaller ruins. The Journal keeps each account, " +
                "even if the book is lost.", x, y, w / 2 - 2 * margin(), bottom);
            else {
                // Clamps a stored page that is now past the end of the list.
                page = Math.min(page, ids.size() - 1);
                var p = lore(ids.get(page));
                x = left + w / 2 + margin();
                int tw = w / 2 - 2 * margin();
                String prefix = ""; // on small pages the title and author become part of the prose
                // Title and author get their own lines only on pages at least 280 tall with a
                // column at least 150 wide.
                if (h >= 280 && tw >= 150) {
                    y = text(g, p.title(), x, y, tw, 0xFF402F28) + 9;
                    y = text(g, p.author(), x, y, tw, 0xFF82664D) + 13;
                } else prefix = p.title() + "\n" + p.author() + "\n\n";
                String observation = "";
                int id = ids.get(page);
                // Only echo entries can carry a journal observation, which is appended after the
                // quoted text.
                if (id >= VoyageLore.PAGES.length) {
                    String note = journal.getListOrEmpty("Echoes")
                        .getCompoundOrEmpty(id - VoyageLore.PAGES.length).getStringOr("Observation", "");
                    if (!note.isEmpty()) observation = "\n\nJOURNAL OBSERVATION\n" + note;
                }
                prose(g, prefix + (p.restoration() ? "RECOVERED RECORD" : "SURVIVOR TESTIMONY")
                    + "\n\n“" + p.text() + "”" + observation, x, y, tw, bottom);
            }
        } else if (tab == 2) {
            int allowed = availableSketches();
            // An unavailable plate index jumps to the lowest available one; this is skipped when
            // none exist, since numberOfTrailingZeros(0) is 32.
            if ((allowed & (1 << page)) == 0 && allowed != 0) page = Integer.numberOfTrailingZeros(allowed);
            if (allowed == 0) prose(g, "The margins are still empty. Look for the drawings kept with " +
                "the survivors' books.", x, y, w / 2 - 43, bottom);
            else drawSketchPage(g);
        } else if (tab == 4) {
            // Lore bit 20 selects which of the two return texts is shown.
            boolean crossed = (journal.getLongOr("Lore", 0L) & (1L << 20)) != 0L;
            prose(g, crossed
                ? "THE WAY BACK\n\nThe sky no longer closes around us. At the far edge of the summit, a blue seam has opened in the dark: the same passage the receivers once answered, a way back to the body that was prepared for you.\n\nYou crossed it once without remembering. This time, carry the Journal.\n\nWalk into the Return Rift on its stone landing at the rear center of the arena, opposite the throne, or let these pages open the way from anywhere in the liberated realm.\n\nYou arrive at your remembered Overworld departure point. If that is lost, the light seeks your bed, then the world spawn.\n\nCarry the Scorched Solar System to return here. Neither journey consumes it or this Journal."
                : "THE WAY HOME\n\nThe sky no longer closes around us. At the far edge of the summit, a blue seam has opened in the dark: a way back to the world we left.\n\nWalk into the Return Rift on its stone landing at the rear center of the arena, opposite the throne, or let these pages open a way home from anywhere in the liberated realm.\n\nYou return to your remembered Overworld departure point. If that is lost, the light seeks your bed, then the world spawn.\n\nCarry the Scorched Solar System to return here. Neither journey consumes it or this Journal.",
                x, y, w / 2 - 44, bottom);
            // The ellipse is centred in the right half and drawn smaller and higher on pages under
            // 300 tall.
            int cx = left + w * 3 / 4, cy = top + (h < 300 ? 98 : 175),
                rx = h < 300 ? 15 : Math.min(42, w / 8), ry = h < 300 ? 20 : 65;
            // 100 evenly spaced 3-pixel dots trace the outline.
            for (int i = 0; i < 100; i++) { double a = i * Math.PI * 2 / 100;
                int xx = cx + (int) (Math.cos(a) * rx), yy = cy + (int) (Math.sin(a) * ry);
                g.fill(xx - 1, yy - 1, xx + 2, yy + 2, 0xFF376381); }
            // 17 smaller dots are placed inside the outline at 63% of the horizontal radius and
            // 70% of the vertical radius.
            for (int i = 0; i < 17; i++) { double a = i * 2.399;
                int xx = cx + (int) (Math.cos(a) * rx * .63), yy = cy + (int) (Math.sin(a) * ry * .7);
                g.fill(xx, yy, xx + 2, yy + 2, 0xFF789FB1); }
            // ReturnAvailable takes precedence over HomeUnlocked when choosing the status line.
            String status = journal.getBooleanOr("ReturnAvailable", false)
                ? "Open the Journal. Follow the stars home."
                : journal.getBooleanOr("HomeUnlocked", false)
                ? "The return opens in the liberated realm, while the Architect is absent."
                : "This page awakens after the Architect has fallen.";
            text(g, status, left + w / 2 + 20, top + h - 112, w / 2 - 42, 0xFF65513A);
        } else {
            CompoundTag shared = shared();
            // Once the sanctuary exists this page only labels the two columns; the selection
            // buttons come from init.
            if (shared.getBooleanOr("Sanctuary", false)) {
                text(g, "THE RESTORED SKY", x, y, w / 2 - 44, 0xFF47372E);
                text(g, "Select a constellation", x, y + 24, w / 2 - 44, 0xFF806C50);
                text(g, "Select a recording", left + w / 2 + 24, y + 24, w / 2 - 48, 0xFF806C50);
                String feedback = journal.getStringOr("ActionResult", "");
                text(g, feedback.isEmpty() ? "Selections are shared with everyone at the observatory. " +
                    "Visit it to change them." : feedback, left + margin(), top + h - 56,
                    w / 2 - 2 * margin(), 0xFF65513A);
            } else {
                // Progress 1.0 draws the art at once, without the reveal animation.
                sketch(g, ART, left + 20, y, w / 2 - 42, (w / 2 - 42) * 2 / 3, 1.0);
                prose(g, "The Forgotten Galaxy\n\nJoin the five different stars in a crafting grid. " +
                    "Carry the Galaxy into the Melted Observatory and rebuild a shared home beneath the stars.\n\n" +
                    "Its dedicated constellation chamber will remember the explorers who returned light to this place. " +
                    "Restored buildings deliver their recovered manuscripts directly to you.\n\n" +
                    "Ruins restored: " + shared.getIntOr("RestoredCount", 0), left + w / 2 + 20, y,
                    w / 2 - 42, bottom);
            }
        }
        // The tooltip hotspot is a strip in the lower right corner, active only on the Sketchbook
        // tab.
        if (mouseX > left + w - 105 && mouseX < left + w - 25 && mouseY > top + h - 20
            && mouseY < top + h - 4 && tab == 2)
            g.setTooltipForNextFrame(font.split(Component.literal(
                "Sixteen witnesses. One absence. A small mouth can hold an endless hunger."), 240), mouseX, mouseY);
        // A shorter hint is used on narrow pages so it fits beside the corners.
        PortGui.text(g, font, w < 410 ? "Scroll / Esc" : "Scroll to read  •  Esc to close",
            left + margin() + 32, top + h - 26, 0xFF806D51, false);
        super.extractRenderState(g, mouseX, mouseY, partial);
    }

    /** Draws the current sketch plate, revealing it gradually the first time it is seen. */
    private void drawSketchPage(GuiGraphicsExtractor g) {
        // page must be a valid plate index; the constructor, selectSketch and the tab-2 draw path
        // choose it from the available bits.
        com.dorrolia.scorchedarchitect.core.AtlasSketches.Plate plate =
            com.dorrolia.scorchedarchitect.core.AtlasSketches.PLATES[page];
        int allowed = availableSketches();
        // Position among available plates, counting bits up to and including page; allowed 0b1011
        // with page 3 gives 3, shown as "3 / 3".
        int ordinal = Integer.bitCount(allowed & ((1 << (page + 1)) - 1));
        int titleY = top + (expandedSketch ? 18 : 68);
        int titleBottom = text(g, plate.title(), left + 22, titleY, w - 94, 0xFF47372E);
        PortGui.text(g, font, ordinal + " / " + Integer.bitCount(allowed), left + w - 61, titleY,
            0xFF806D51, false);
        // The art fills the space between the title and the caption.
        int captionHeight = font.split(Component.literal(plate.caption()), w - 44).size() * 12;
        int captionY = top + h - 58 - captionHeight;
        int artTop = titleBottom + 5, artBottom = captionY - 5;
        // The width is 3/2 of the free height, capped by the page width, and the height is 2/3 of
        // that width, giving a 3:2 plate; 180 free pixels at w 760 give 270 by 180.
        int sw = Math.max(3, Math.min(w - 44, Math.max(2, artBottom - artTop) * 3 / 2)), sh = sw * 2 / 3;
        // Plates already seen draw fully; unseen ones reveal over 3.8 seconds from sketchAt.
        double progress = (journal.getIntOr("SketchesSeen", 0) & (1 << page)) != 0 ? 1 : Math.min(1,
            (System.currentTimeMillis() - sketchAt) / 3800.0);
        sketch(g, Identifier.fromNamespaceAndPath("scorchedarchitect",
            "textures/gui/" + plate.texture() + ".png"), left + (w - sw) / 2,
            artTop + Math.max(0, (artBottom - artTop - sh) / 2), sw, sh, progress);
        text(g, plate.caption(), left + 22, captionY, w - 44, 0xFF786247);
        // After a full reveal, the plate is reported once with action 4 and marked locally, so it
        // does not animate again or count as pending before the server's next record arrives.
        if (progress >= 1 && !sketchAcknowledged) {
            sketchAcknowledged = true;
            if ((journal.getIntOr("SketchesSeen", 0) & (1 << page)) == 0) {
                action(4, 1 << page);
                journal.putInt("SketchesSeen", journal.getIntOr("SketchesSeen", 0) | 1 << page);
            }
        }
        // pencil hatching in the lower corner
        for (int i = 0; i < 7; i++)
            line(g, left + w - 77 + i * 7, top + h - 26,
                left + w - 85 + i * 8, top + h - 18, 0x5551473A);
    }

    private void selectSketch(int direction) {
        // AtlasSketches.next picks the next available plate in the given direction; the timer
        // restarts so an unseen plate animates.
        page = com.dorrolia.scorchedarchitect.core.AtlasSketches.next(availableSketches(), page, direction);
        sketchAt = System.currentTimeMillis(); sketchAcknowledged = false; rebuildWidgets();
    }

    /** Reveals the texture top-down in 32 unevenly advancing vertical strips as progress grows. */
    private void sketch(GuiGraphicsExtractor g, Identifier texture, int x, int y,
                               int sw, int sh, double progress) {
        // A finished reveal draws the whole texture with UVs 0 to 1.
        if (progress >= 1) g.blit(texture, x, y, x + sw, y + sh, 0, 1, 0, 1);
        else for (int strip = 0; strip < 32; strip++) {
            // Strip edges come from integer division, so the 32 strips cover the full width
            // without gaps.
            int x0 = x + sw * strip / 32, x1 = x + sw * (strip + 1) / 32;
            // Later strips need more progress, with a small sine offset of up to 0.11 either way.
            // At progress 0 nothing shows; strip 0 is full at about 0.48, and every strip is full
            // by progress 0.49, since the largest offset is 31 / 34 + 0.11.
            double reveal = Math.max(0, Math.min(1,
                    progress * 2.1 - strip / 34.0 + Math.sin(strip * 2.31) * .11));
            int shown = (int) (sh * reveal);
            if (shown > 0) {
                // The whole texture is drawn but clipped to the revealed top part of this strip,
                // so the image does not stretch.
                g.enableScissor(x0, y, x1, y + shown);
                g.blit(texture, x, y, x + sw, y + sh, 0, 1, 0, 1);
                g.disableScissor();
            }
        }
    }

    private static void line(GuiGraphicsExtractor g, int x, int y, int a, int b, int color) {
        // Steps along the longer axis one pixel at a time and draws 1-pixel squares; Math.max(1,
        // n) avoids division by zero when both ends coincide, drawing a single pixel.
        for (int n = Math.max(Math.abs(a - x), Math.abs(b - y)), i = 0; i <= n; i++)
            g.fill(x + (a - x) * i / Math.max(1, n), y + (b - y) * i / Math.max(1, n),
                x + (a - x) * i / Math.max(1, n) + 1, y + (b - y) * i / Math.max(1, n) + 1, color);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double delta) {
        // Each wheel step of 1 moves 24 pixels, two lines, clamped to the limit from the last
        // prose draw; returning true consumes the event.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (delta * 24)));
        return true;
    }
}
