/*
 * Client-side astronomy journal screen that shows the player's own chart notes, a survey ledger
 * and an exhibit gallery of notes shared by the server. It can also show one printed chart as a
 * view-only page. Static state is rebuilt by accept() when the server sends rows in modes 3 to 5:
 * the shared rows, the notes parsed from them, their credits, the baked live-sky strokes and the
 * weather index. Every open instance and the sky-check helpers read that state. Each instance
 * keeps its own section, page and layout. init() lays out widgets from that state,
 * extractRenderState() draws each frame, and the buttons send AstronomyActionPacket operations to
 * the server.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.StarCharts;
import com.dorrolia.scorchedarchitect.core.StarPatterns;
import com.dorrolia.scorchedarchitect.core.VoyageLayout;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.AstronomyActionPacket;
import com.dorrolia.scorchedarchitect.world.StarFields;
import com.dorrolia.scorchedarchitect.world.StarSurvey;
import com.dorrolia.scorchedarchitect.world.WaygateSight;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Sky-chart journal of the atlas, also opened from a scope lens. */
public final class ObservationScreen extends Screen {
    /**
     * Scope lens to hand control back to on close; when null, closing falls through to the default
     * Screen close.
     */
    private ScopeLens parent;
    private int page;
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * Width of the left page (half the book); side is the x where the right-hand column starts.
     * Both are set in init().
     */
    private int field;
    private int side;

    /**
     * Instances are only built by journal(), fromLens() and accept() mode 6, which set the fields
     * they need before opening the screen.
     */
    private ObservationScreen() {
        super(Component.literal("Astronomy journal"));
    }

    /** One star link drawn on the live sky; origin is null for strokes not anchored to a position. */
    record SkyStroke(int sky, Vec3 origin, List<Vec3> vertices, boolean exhibit) { }
    /** Credit for one shared note. */
    private record Attribution(StarCharts.Note note, String name, boolean anchored, boolean exhibit) { }
    /**
     * One entry per note parsed from the shared rows, in row order; it pages the exhibit section
     * and feeds bakeInk().
     */
    private static List<Attribution> credited = List.of();
    /** Baked sky-stroke geometry for the shared notes. */
    private static List<SkyStroke> ink = List.of();
    /**
     * Starts with no rows, so weather lookups return whatever an empty index yields until the
     * first shared-row update.
     */
    private static StarFields.Index weather = new StarFields.Index(List.of());

    /** Baked live-sky constellation geometry. */
    static List<SkyStroke> ink() {
        return ink;
    }

    /** Weather index at the local player, or -1 when it doesn't apply to this level. */
    public static int localWeather(Level level) {
        // Returns -1 unless the level is the one the client is currently in and a player exists.
        // Outside the overworld, a value is only returned while the arena chart sky is ready and
        // the player is in the arena.
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || level != mc.level || mc.player == null) return -1;
        if (!level.dimension().equals(Level.OVERWORLD)
                && !(ArenaAtmosphere.chartSkyReady() && ArenaAtmosphere.inArena())) return -1;
        BlockPos p = mc.player.blockPosition();
        return weather.weather(p.getX(), p.getZ());
    }

    /**
     * Turns every link of every credited note into a two-point stroke on a sphere around the
     * viewer. Exhibits use radius 4, others 92. A combined star index splits as index / 24 for the
     * sector and index % 24 for the star.
     */
    private static void bakeInk() {
        ArrayList<SkyStroke> baked = new ArrayList<>();
        HashSet<Integer> legacy = new HashSet<>();
        for (Attribution entry : credited) {
            StarCharts.Note n = entry.note();
            double radius = entry.exhibit() ? 4.0 : 92.0;
            // Anchored notes hang their strokes at the block centre, 1.6 above the block;
            // unanchored ones have no origin.
            Vec3 origin = entry.anchored()
                    ? new Vec3(n.x() + 0.5, n.y() + 1.6, n.z() + 0.5) : null;
            for (StarCharts.Link edge : StarCharts.links(n.sector(), n.route())) {
                int from = edge.a(), to = edge.b();
                // Unanchored strokes are deduplicated by an order-free key, so a link repeated
                // across archive notes is drawn once. Example: sky 1, link 30 to 5 gives 16384 +
                // 5*128 + 30 = 17054. Keys only stay distinct while star indices are below 128.
                if (origin == null && !legacy.add(n.sky() * 16384
                        + Math.min(from, to) * 128 + Math.max(from, to))) continue;
                Vec3 start = direction(n.sky(), from / 24, from % 24);
                Vec3 end = direction(n.sky(), to / 24, to % 24);
                List<Vec3> vertices = List.of(
                        start.scale(radius), end.scale(radius));
                baked.add(new SkyStroke(n.sky(), origin, vertices, entry.exhibit()));
            }
        }
        ink = List.copyOf(baked);
    }

    /**
     * Insertion-ordered and duplicate-free, so a row received twice appears once, and exhibit
     * order follows arrival order.
     */
    private static final Set<String> sharedRows = new LinkedHashSet<>();
    private static List<StarCharts.Note> sharedNotes = List.of();
    /** Notes parsed from the shared archive rows. */
    static List<StarCharts.Note> sharedNotes() {
        return sharedNotes;
    }

    /**
     * Mode 3 replaces the whole set, mode 5 removes the listed rows, and any other mode adds them.
     * Afterwards all derived lists are rebuilt from the full set, not only from the changed rows.
     */
    private static void updateShared(int mode, String rows) {
        if (mode == 3) sharedRows.clear();
        for (String row : rows.split("\n")) {
            if (row.isBlank()) continue;
            if (mode == 5) sharedRows.remove(row);
            else sharedRows.add(row);
        }
        ArrayList<StarCharts.Note> out = new ArrayList<>();
        ArrayList<Attribution> credits = new ArrayList<>();
        for (String row : sharedRows) {
            // Rows are "prefix;notes"; an @ or # prefix anchors the row, # marks an exhibit.
            int split = row.indexOf(';');
            // A row without ';' yields no notes but stays in sharedRows, so it still reaches the
            // weather index below.
            if (split < 0) continue;
            String prefix = row.substring(0, split);
            boolean anchored = prefix.startsWith("@") || prefix.startsWith("#");
            // Author is the text after the last ':' of the prefix, e.g. "@a:b:Mira" gives "Mira".
            // With no ':' the whole prefix, including its @ or #, is used. Unanchored rows are
            // credited to "Archive".
            String author = anchored ? prefix.substring(prefix.lastIndexOf(':') + 1) : "Archive";
            for (StarCharts.Note note : StarCharts.notes(row.substring(split + 1))) {
                out.add(note);
                credits.add(new Attribution(note, author, anchored, prefix.startsWith("#")));
            }
        }
        sharedNotes = List.copyOf(out);
        credited = List.copyOf(credits);
        // The index is built from the raw row set rather than the parsed notes.
        weather = new StarFields.Index(sharedRows);
        bakeInk();
    }

    /**
     * Last observations string parsed; notes() re-parses only when the atlas returns a different
     * string, so repeated calls within a frame are cheap.
     */
    private static String cached = "";
    private static List<StarCharts.Note> drawn = List.of();

    /**
     * 0 charts, 1 surveys, 2 exhibits; the matching bookmark index is section + 5.
     */
    private int section;
    private int exhibitPage;
    /**
     * When non-null the screen shows only this printed chart. It has no navigation, and closing
     * does not record a place.
     */
    private StarCharts.Note printed;

    public static List<StarCharts.Note> notes() {
        String current = FallenStarsAtlas.observations();
        if (!cached.equals(current)) {
            cached = current;
            drawn = StarCharts.notes(current);
        }
        return drawn;
    }

    /**
     * Only acts with no screen open, a living non-spectator player, and a crosshair that hits
     * nothing. It then asks the server for operation 11 and returns whether that packet was sent.
     */
    public static boolean useSkyWaygate() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.gui.screen() != null
                || mc.player.isSpectator() || !mc.player.isAlive() || mc.hitResult != null
                && mc.hitResult.getType() != HitResult.Type.MISS) return false;
        // The overworld sky (0) is checked before the arena sky (1); -1 means neither is visible.
        int sky = showSky(0) ? 0 : showSky(1) ? 1 : -1;
        if (sky < 0 || WaygateSight.pick(mc.player, sky, weather.gates()) == null) return false;
        ArchitectNetwork.sendToServer(new AstronomyActionPacket(BlockPos.ZERO, 11, 0, "", ""));
        return true;
    }

    public static boolean memory() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level.dimension().equals(WorldContent.STAR_MEMORY);
    }

    public static void journal() {
        Minecraft mc = Minecraft.getInstance();
        ObservationScreen book = new ObservationScreen();
        // The place packs a bookmark index and a page as index * 1024 + page. Only indices 5 to 7
        // belong to this journal. Example: 6148 gives 6148 / 1024 = 6, so section 1 with page 4.
        // Both page counters get that page.
        int place = FallenStarsAtlas.lastPlace();
        book.parent = FallenStarsAtlas.scopeReader;
        if (place / 1024 >= 5) {
            book.section = place / 1024 - 5;
            book.page = book.exhibitPage = place % 1024;
        }
        mc.gui.setScreen(book);
    }
    static void fromLens(ScopeLens lens) {
        Minecraft mc = Minecraft.getInstance();
        ObservationScreen book = new ObservationScreen();
        // Stored so a journal reopened later keeps its way back to this lens; onClose() clears it.
        FallenStarsAtlas.scopeReader = lens;
        book.parent = lens;
        mc.gui.setScreen(book);
    }

    @Override public void onClose() {
        // Stores the bookmark index and the page of the current section (exhibitPage for
        // exhibits); a printed view stores nothing.
        if (printed == null) FallenStarsAtlas.remember(section + 5, section == 2 ? exhibitPage : page);
        if (parent == null) super.onClose();
        else {
            // Returning to the lens clears the reader first, then resumes the lens instead of
            // closing the screen.
            FallenStarsAtlas.scopeReader = null;
            parent.resumeLens();
        }
    }

    /**
     * Dispatches server messages on the Mode field. Modes 7 to 9 go to the star-memory view and 3
     * to 5 update the shared rows. 13 shows feedback, 11 and 12 close the journal, and 6 opens a
     * printed chart. 0 opens a scope lens, and anything else is forwarded to an open lens at the
     * same position.
     */
    public static void accept(CompoundTag tag) {
        Minecraft mc = Minecraft.getInstance();
        int mode = tag.getIntOr("Mode", 0);
        if (mode >= 7 && mode <= 9) {
            StarMemoryView.phase(mode, tag.getIntOr("Age", 0));
            return;
        }
        if (mode >= 3 && mode <= 5) {
            updateShared(mode, tag.getStringOr("Rows", ""));
            return;
        }
        if (mode == 13) {
            if (mc.gui.screen() instanceof ObservationScreen book) {
                // Shown at the bottom of the left page on the next frame, unless a printed chart
                // is displayed.
                book.feedback = StarSurvey.getString(tag, "Message");
            }
            return;
        }
        if (mode == 11) {
            AtlasGuidance.chart(BlockPos.of(StarSurvey.getLong(tag, "Pos")));
            if (mc.gui.screen() instanceof ObservationScreen book) {
                // Saves the page under the charts bookmark (5) whatever section is showing, then
                // drops the lens link so the journal closes fully.
                FallenStarsAtlas.remember(5, book.page);
                FallenStarsAtlas.scopeReader = null;
                mc.gui.setScreen(null);
            }
            return;
        }
        if (mode == 12) {
            if (mc.gui.screen() instanceof ObservationScreen book) {
                FallenStarsAtlas.remember(5, book.page);
                FallenStarsAtlas.scopeReader = null;
                mc.gui.setScreen(null);
            }
            return;
        }
        if (mode == 6) {
            List<StarCharts.Note> charts = StarCharts.notes(tag.getStringOr("Rows", ""));
            // A printed-chart message must parse to exactly one note; anything else is ignored.
            if (charts.size() != 1) return;
            ObservationScreen book = new ObservationScreen();
            book.printed = charts.get(0);
            book.printedBy = tag.getStringOr("Message", "");
            mc.gui.setScreen(book);
            return;
        }
        BlockPos at = BlockPos.of(tag.getLongOr("Pos", 0L));
        if (mode == 0) {
            // The lens gets its secret flag only when Secret is set and Seen is not.
            mc.gui.setScreen(new ScopeLens(at, tag.getIntOr("Sky", 0),
                    tag.getBooleanOr("Secret", false) && !tag.getBooleanOr("Seen", false)));
        } else if (mc.gui.screen() instanceof ScopeLens lens && ScopeLens.at(at)) {
            lens.recorded(tag.getStringOr("Message", ""), mode == 2);
        }
    }

    @Override public boolean isPauseScreen() { return false; }
    private String printedBy = "";
    private String feedback = "";
    private int readerScroll;
    private int limitScroll;
    void refreshCharts() {
        // A printed view has no chart list to refresh.
        if (printed != null) return;
        arrange();
    }
    /**
     * Widget labels and visibility depend on section, page and notes, so every state change
     * rebuilds all widgets and resets scrolling.
     */
    private void arrange() {
        readerScroll = 0;
        clearWidgets();
        init();
    }

    private void action(int op) {
        List<StarCharts.Note> list = notes();
        // Operation 10 needs no chart, so it is sent before the empty-list check.
        if (op == 10) {
            ArchitectNetwork.sendToServer(new AstronomyActionPacket(BlockPos.ZERO, op, 0, "", ""));
            return;
        }
        if (list.isEmpty()) return;
        // The page is clamped because the notes may have shrunk since it was set.
        StarCharts.Note n = list.get(Math.min(page, list.size() - 1));
        // Sky and sector are packed as sky * 4 + sector, e.g. sky 1 sector 2 sends 6; unpacking
        // relies on sector staying below 4.
        ArchitectNetwork.sendToServer(new AstronomyActionPacket(new BlockPos(n.x(), n.y(), n.z()),
                op, n.sky() * 4 + n.sector(), n.route(), n.name()));
    }

    private void key(String text, int px, int py, int size, Runnable press) {
        this.addRenderableWidget(
                AtlasBookArt.button(text, px, py, size, 18, press));
    }

    @Override protected void init() {
        // Book size is capped at 700 by 300, then shifted down 19 and shortened 20 for the
        // bookmark strip. Example 800x400 screen: w 700, h 280, x 50, y 69, field 350, side 420,
        // controls 306.
        w = Math.min(width - 26, 700);
        h = Math.min(height - 54, 300);
        x = (width - w) / 2;
        y = (height - h) / 2 + 7;
        y += 12;
        h -= 20;
        field = w / 2;
        side = x + field + 20;
        int controls = w - field - 44;
        if (printed != null) {
            key("Close", x + w / 2 - 40, y + h - 22, 80, this::onClose);
            return;
        }
        // Survey buttons take a third of the inner width each. Bookmark i is centred at x + 12 +
        // (2i+1) * stride / 2 across eight equal slots.
        int third = (w - 24) / 3;
        int stride = (w - 24) / 8;
        for (int i = 0; i < 8; i++) {
            final int dest = i;
            // Bookmarks 0 to 4 open other atlas sections; 5 to 7 switch this screen's section in
            // place.
            String label = i < 5 ? FallenStarsAtlas.SECTIONS[i]
                    : new String[] { "Charts", "Surveys", "Exhibits" }[i - 5];
            this.addRenderableWidget(AtlasBookArt.bookmark(label, x + 12
                    + (i * 2 + 1) * stride / 2, y - 12 + 2, i, section + 5 == i, false, () -> {
                        if (dest != section + 5) AtlasBookArt.pageTurnSound();
                        if (dest < 5) FallenStarsAtlas.openSection(dest);
                        else {
                            section = dest - 5;
                            arrange();
                        }
                    }));
        }
        // The survey ledger is a single page, so it gets no page corners.
        if (section != 1) {
            this.addRenderableWidget(AtlasBookArt.pageCorner("Previous chart", false, x + 19, y + h - 31, () -> {
                int previous = section == 2 ? exhibitPage : page;
                if (section == 2) exhibitPage = Math.max(0, exhibitPage - 1);
                else page = Math.max(0, page - 1);
                // The page-turn sound plays only if the page changed; pressing previous on page 0
                // is silent.
                if (previous != (section == 2 ? exhibitPage : page)) AtlasBookArt.pageTurnSound();
                arrange();
            }));
            this.addRenderableWidget(AtlasBookArt.pageCorner("Next chart", true, x + w - 43, y + h - 31, () -> {
                int previous = section == 2 ? exhibitPage : page;
                if (section == 2) {
                    // Clamped to the last exhibit; Math.max keeps the page at 0 when there are
                    // none.
                    exhibitPage = Math.min(Math.max(0, credited.size() - 1),
                            exhibitPage + 1);
                } else page = Math.min(Math.max(0, notes().size() - 1), page + 1);
                if (previous != (section == 2 ? exhibitPage : page)) AtlasBookArt.pageTurnSound();
                arrange();
            }));
        }
        this.addRenderableWidget(AtlasBookArt.button(parent == null ? "Close" : "Return to scope",
                x + w / 2 - 46, y + h - 31, 92, 16, this::onClose));
        if (parent == null && section == 1) {
            key("Follow expedition", x + 5, y + h - 52, third, () -> action(10));
            // Starlight sight is offered only when at least one note is authored.
            if (notes().stream().anyMatch(StarCharts.Note::authored)) {
                key("Starlight sight", x + 9 + third, y + h - 52, third, () -> action(3));
            }
        }
        // Each button re-clamps the page because notes() may have changed since the page was set.
        if (section == 0 && !notes().isEmpty()) {
            key(StarSurvey.enabled(FallenStarsAtlas.survey(), notes().get(Math.min(page, notes().size() - 1)))
                    ? "Extinguish" : "Rekindle", x + 16, y + h - 52, field - 32, () -> action(6));
            key(StarPatterns.power(notes().get(Math.min(page, notes().size() - 1)))
                    == StarPatterns.Power.GATE ? "Travel to waygate" : "Show bearing",
                    side, y + h - 52, (controls - 5) / 2, () -> action(7));
            key("Print chart", side + (controls - 5) / 2 + 5, y + h - 52, (controls - 5) / 2,
                    () -> action(8));
            StarCharts.Note n = notes().get(Math.min(page, notes().size() - 1));
            // Only gate-power charts get the extra bearing button (operation 9).
            if (StarPatterns.power(n) == StarPatterns.Power.GATE) {
                key("Bearing", side, y + 9, 58, () -> action(9));
            }
            // Authored notes cannot be erased from here.
            if (!n.authored()) key("Erase", x + w - 73, y + 31, 52, () -> action(5));
        }
    }

    /**
     * Wraps text into 10-pixel lines, shifted up by readerScroll. Lines above top are skipped, and
     * drawing stops 8 pixels before bottom. Overflow is recorded in limitScroll: 30 lines in a
     * 200-pixel area raise it to 100.
     */
    private void column(GuiGraphicsExtractor g, String text, int xx, int top, int width,
            int bottom, int color) {
        List<FormattedCharSequence> lines = font.split(Component.literal(text), Math.max(1, width));
        limitScroll = Math.max(limitScroll, lines.size() * 10 - (bottom - top));
        int yy = top - readerScroll;
        for (FormattedCharSequence line : lines) {
            if (yy >= bottom - 8) break;
            if (yy >= top) PortGui.text(g, font, line, xx, yy, color, false);
            yy += 10;
        }
    }

    @Override public boolean mouseScrolled(double x, double y, double horizontal,
            double scrollY) {
        // Returning false when nothing overflows lets the scroll event go to other handlers.
        if (limitScroll <= 0) return false;
        // Each notch moves 16 pixels, clamped between 0 and the largest overflow seen this frame.
        readerScroll = Math.max(0, Math.min(limitScroll, readerScroll - (int) (scrollY * 16)));
        return true;
    }

    private void txt(GuiGraphicsExtractor g, String s, int xx, int yy, int max, int color) {
        // The width is clipped to the page half that xx starts on: the left page ends 16 before
        // the middle, the right one 24 before the edge.
        max = Math.max(1, Math.min(max, (xx < x + w / 2 ? x + w / 2 - 16 : x + w - 24) - xx));
        for (FormattedCharSequence line : font.split(Component.literal(s), max)) {
            // Unlike column(), overflow is cut off above the footer row instead of becoming
            // scrollable.
            if (yy + 9 > y + h - 31) return;
            PortGui.text(g, font, line, xx, yy, color, false);
            yy += 10;
        }
    }

    /**
     * Integer error-accumulation line drawing, filling one pixel per step and including both
     * endpoints. err is the running offset from the ideal line, with dy kept negative.
     */
    static void segment(GuiGraphicsExtractor g, int ax, int ay, int bx, int by, int color) {
        int dx = Math.abs(bx - ax), dy = -Math.abs(by - ay);
        int ix = ax < bx ? 1 : -1, iy = ay < by ? 1 : -1, err = dx + dy;
        while (true) {
            g.fill(ax, ay, ax + 1, ay + 1, color);
            if (ax == bx && ay == by) return;
            int twice = 2 * err;
            if (twice >= dy) {
                err += dy;
                ax += ix;
            }
            if (twice <= dx) {
                err += dx;
                ay += iy;
            }
        }
    }
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my,
            float partial) {
        g.fill(0, 0, width, height, 0xDF04070D);
        AtlasBookArt.paper(g, x, y - 12, w, h + 12 + 8);
        // Reset every frame so only this frame's column() calls decide whether scrolling is
        // possible.
        limitScroll = 0;
        if (printed == null) txt(g, "Stargazing  /  " + new String[] { "Charts", "Surveys", "Exhibits" }[section],
                x + 24, y + 16, w - 24, 0xFF573E32);
        CompoundTag survey = FallenStarsAtlas.survey();
        List<StarCharts.Note> list = notes();
        if (printed != null) {
            txt(g, printed.name(), x + 24, y + 16, w - 24, 0xFF523822);
            txt(g, "Charted by " + printedBy + "   /   "
                    + StarCharts.FIELDS[printed.sector()], x + 19, y + 31, w - 24,
                    0xFF634932);
            drawDiagram(g, printed, x + 19, y + 54, field - 24, Math.max(20, h - 85));
            txt(g, "Crouch-use for a bearing. Trace the pattern at a scope to make your own record.",
                    side, y + 58, x + w - side - 24, 0xFF634932);
        } else if (section == 1) {
            int stage = StarSurvey.getInt(survey, "SkyExpedition");
            int mask = StarSurvey.getInt(survey, "SkyCommissions");
            txt(g, "Survey ledger", x + 19, y + 30, w - 20, 0xFF59362A);
            String totals = "Originals " + StarSurvey.getInt(survey, "SkyOriginal")
                    + "   Historical " + StarSurvey.getInt(survey, "SkyHistorical")
                    + "   Studies " + StarSurvey.getInt(survey, "SkyStudies")
                    + "   Commissions " + Integer.bitCount(mask) + "/3";
            column(g, totals + "\n\n" + StarSurvey.expeditionHint(VoyageLayout.viewerSet(), stage),
                    x + 19, y + 46, field - 36, y + h - 55, 0xFF493528);
            column(g, "Draw a loop with a branch, cross two compass fields, or close a ten-star figure. Earn the archive lens filter (G) and project printed charts on Starlight.\n\nRare observations: a high peak (Y 160+), a full moon, and the restored observatory lens. Recorded "
                    + Integer.bitCount(StarSurvey.getInt(survey, "SkyObservations")) + "/3. Each awards prismatic masonry.",
                    side, y + 32, x + w - side - 24, y + h - 55, 0xFF634932);
        } else if (section == 2) {
            if (credited.isEmpty()) {
                txt(g, "Draw through a scope to begin this dimension's exhibition.", x + 19,
                        y + 36, field - 32, 0xFF493528);
            } else {
                // The exhibit list can shrink after a shared-row update, so the page is pulled
                // back before indexing.
                exhibitPage = Math.min(exhibitPage, credited.size() - 1);
                Attribution entry = credited.get(exhibitPage);
                txt(g, entry.note().name() + "   " + (exhibitPage + 1) + " / " + credited.size(),
                        x + 19, y + 33, w - 20, 0xFF59362A);
                txt(g, "Cartographer: " + entry.name() + "   |   "
                        + StarPatterns.power(entry.note()).title, x + 19, y + 53, field - 32,
                        0xFF493528);
                drawDiagram(g, entry.note(), x + 19, y + 76, Math.min(160, field - 20),
                        Math.max(24, Math.min(80, h - 112)));
                txt(g, "Retrace this pattern through your own scope. A printed sheet shares its bearing. Use one on a Sanctum lodestone to imprint it.",
                        side, y + 75, x + w - side - 24, 0xFF634932);
            }
        } else if (list.isEmpty()) {
            column(g, "Begin Stargazing through an Observation Scope on a clear night. Press "
                    + ScopeControls.label(ScopeControls.PLATES)
                    + " for a plate and " + ScopeControls.label(ScopeControls.FINISH)
                    + " to record. Visit Surveys for expeditions.",
                    x + 19, y + 36, field - 40, y + h - 40, 0xFF4B3829);
        } else {
            // The clamp is written back so later button actions use a valid page.
            page = Math.min(page, list.size() - 1);
            StarCharts.Note n = list.get(page);
            StarPatterns.Power power = StarPatterns.power(n);
            StarPatterns.Center center = StarPatterns.bearing(n);
            txt(g, n.name() + "   " + (page + 1) + " / " + list.size(), x + 19, y + 31,
                    field - 35, 0xFF59362A);
            txt(g, (n.sky() == 0 ? "Overworld" : "Restored realm") + "   X " + center.x()
                    + "   Z " + center.z(), x + 19, y + 53, field - 15, 0xFF493528);
            drawDiagram(g, n, x + 19, y + 74, Math.min(field - 38, 210), Math.max(18, Math.min(70, h - 125)));
            column(g, power.tier + " / " + power.title + "\n"
                    + (StarSurvey.enabled(survey, n) ? "Active" : "Extinguished") + "\n"
                    + power.description, side, y + 48, x + w - side - 24, y + h - 57,
                    0xFF523822);
        }
        if (limitScroll > 0) PortGui.text(g, font, "Scroll", x + 53, y + h - 25, 0xFF80634C, false);
        if (!feedback.isEmpty() && printed == null) {
            txt(g, feedback, x + 19, y + h - 61, field - 32, 0xFF79432A);
        }
        // Drawn last so the widgets sit on top of the page art and text.
        super.extractRenderState(g, mx, my, partial);
    }

    /**
     * Chart points are on a 0 to 100 grid scaled into the box. Example: point (50, 100) in a 200
     * by 70 box lands at x + 100, y + 70. Each link is drawn as a line with a 3-pixel dot at both
     * ends.
     */
    private void drawDiagram(GuiGraphicsExtractor g, StarCharts.Note n, int x, int y, int w, int h) {
        for (StarCharts.Link link : StarCharts.links(n.sector(), n.route())) {
            int[] startPoint = StarCharts.point(n.sky(), link.a() / 24, link.a() % 24);
            int[] endPoint = StarCharts.point(n.sky(), link.b() / 24, link.b() % 24);
            int ax = x + startPoint[0] * w / 100, ay = y + startPoint[1] * h / 100;
            int bx = x + endPoint[0] * w / 100, by = y + endPoint[1] * h / 100;
            segment(g, ax, ay, bx, by, 0xFF946637);
            g.fill(ax - 1, ay - 1, ax + 2, ay + 2, 0xFF472D22);
            g.fill(bx - 1, by - 1, bx + 2, by + 2, 0xFF472D22);
        }
    }

    static boolean scopeSky(int sky, BlockPos instrument) {
        Minecraft mc = Minecraft.getInstance();
        if (sky == 0 && mc.level != null
                && mc.level.dimension().equals(Level.OVERWORLD)) {
            // Night is day-clock ticks 13000 to 23000 inclusive.
            long hour = Math.floorMod(mc.level.getOverworldClockTime(), 24000L);
            // A weather index at the instrument decides alone: clear (0) allows viewing even in
            // rain or thunder, and local rain (1) blocks it.
            int local = weather.weather(instrument.getX(), instrument.getZ());
            // A local weather index of 0 or more decides alone, and only 0 allows viewing. A
            // negative index falls back to the level's global rain and thunder.
            return hour >= 13000 && hour <= 23000 && (local >= 0 ? local == 0
                    : !mc.level.isRaining() && !mc.level.isThundering());
        }
        return showSky(sky);
    }

    static boolean showSky(int sky) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        // The restored sky needs the player in the arena, the chart sky ready, and no devouring
        // scene running.
        if (sky == 1) return ArenaAtmosphere.inArena() && ArenaAtmosphere.chartSkyReady()
                && !DevouringScene.active();
        long hr = Math.floorMod(mc.level.getOverworldClockTime(), 24000L);
        // The overworld sky needs a clear night; unlike scopeSky(), local weather is not
        // consulted.
        return mc.level.dimension().equals(Level.OVERWORLD)
                && !mc.level.isRaining() && !mc.level.isThundering()
                && hr >= 13000 && hr <= 23000;
    }

    static Vec3 direction(int sky, int sector, int star) {
        int[] point = StarCharts.point(sky, sector, star);
        // Yaw is sector * 90 degrees plus 0.68 degrees per chart unit off centre, so x 0 to 100
        // spans 34 degrees either side. Pitch runs from 68 degrees at y 0 down to 30 at y 100.
        double yaw = Math.toRadians(sector * 90.0 + (point[0] - 50) * 0.68);
        double pitch = Math.toRadians(68.0 - point[1] * 0.38);
        // Unit vector with yaw 0 pointing toward -Z. Example: sector 1 at (50, 0) gives yaw 90 and
        // pitch 68, about (0.375, 0.927, 0).
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch),
                -Math.cos(yaw) * Math.cos(pitch));
    }

}
