/*
 * Settings screen with two tabs, personal settings and world/server rules, each kept as a baseline
 * map and a draft map of string values keyed by option key. Personal values are read when the
 * screen is built. Server values arrive later: reload and save send a SettingsRequestPacket tagged
 * with a fresh request id, and the static receive method checks the returned snapshot's id before
 * replacing the baseline and the draft. Switching tab, category, search or page calls rebuild,
 * which discards and recreates every widget from the fields. rebuild then runs validate to decide
 * whether Save is enabled.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.config.ConfigOptions;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.SettingsRequestPacket;
import com.dorrolia.scorchedarchitect.network.SettingsSnapshotPacket;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class ArchitectSettingsScreen extends Screen {
	private final Screen parent;
	/**
	 * Keyed by tab, with false for personal and true for server. The true entry exists only after
	 * receive has stored a server snapshot, so lookups on it use getOrDefault or are guarded.
	 */
	private final Map<Boolean, Map<String, String>> baselines = new HashMap<>();
	private final Map<Boolean, Map<String, String>> drafts = new HashMap<>();
	/**
	 * server selects the tab, loaded means a server snapshot has arrived, editable comes from that
	 * snapshot, and waiting stays set while a request is outstanding, which blocks editing.
	 */
	private boolean server, editable, loaded, waiting;
	private String category = "", query = "", message = "Hover over a setting for its range and explanation.";
	/**
	 * requestId is the id of the latest request this screen sent. sequence is static, so ids keep
	 * rising across screen instances and receive can tell replies to older requests apart.
	 */
	private int page, left, panelWidth, rows, requestId;
	private static int sequence;
	private EditBox search;
	private Button save;
	private List<ConfigOptions.Option> visible = List.of();
	/**
	 * Text boxes for the options on the current page, kept so validate can recolour them. The map
	 * is cleared on every rebuild.
	 */
	private final Map<String, EditBox> editors = new HashMap<>();

	public ArchitectSettingsScreen(Screen parent) {
		super(Component.literal("The Scorched Architect · Settings"));
		this.parent = parent;
		// Only the personal tab is seeded here; the server tab stays empty until a snapshot is
		// received.
		baselines.put(false, ConfigOptions.current(false));
		drafts.put(false, new LinkedHashMap<>(baselines.get(false)));
	}

	private Map<String, String> draft() {
		// Returns an empty immutable map while the current tab has no draft, which happens on the
		// server tab before its first snapshot.
		return drafts.getOrDefault(server, Map.of());
	}

	private boolean canEdit() {
		// Personal settings can be edited unless a request is pending. Server rules also need a
		// loaded snapshot that granted edit rights.
		return !waiting && (!server || loaded && editable);
	}

	private boolean dirty() {
		return !draft().equals(baselines.getOrDefault(server, Map.of()));
	}

	private boolean anyDirty() {
		// Checks both tabs, so closing warns about unsaved personal edits even while the server
		// tab is showing.
		return drafts.entrySet().stream().anyMatch(e -> !e.getValue().equals(baselines.get(e.getKey())));
	}

	@Override
	protected void init() {
		rebuild();
	}

	private void button(String text, int x, int y, int w, Runnable action) {
		addRenderableWidget(Button.builder(Component.literal(text), b -> action.run()).bounds(x, y, w, 20).build());
	}

	private void switchTab(boolean next) {
		server = next;
		page = 0;
		category = "";
		query = "";
		// The server tab is fetched only once. Later switches reuse the stored snapshot until
		// Reload is pressed.
		if (server && !loaded) reload();
		else rebuild();
	}

	private void reload() {
		// Without a player there is no connection to send on, so only the message changes and the
		// tab stays unloaded.
		if (minecraft.player == null) {
			message = "Join a world to view or edit its shared rules.";
			rebuild();
			return;
		}
		waiting = true;
		requestId = ++sequence;
		message = "Loading shared rules…";
		// Empty expected and change maps make this a read-only request. The reply's id must equal
		// requestId for receive to accept it.
		ArchitectNetwork.sendToServer(new SettingsRequestPacket(requestId, Map.of(), Map.of()));
		rebuild();
	}

	private void rebuild() {
		clearWidgets();
		editors.clear();
		// The panel is at most 760 wide with 12px margins. Each option row takes 43px, and 145px
		// is kept for header and footer, so a height of 480 gives (480-145)/43 = 7 rows.
		panelWidth = Math.min(760, width - 24);
		left = (width - panelWidth) / 2;
		rows = Math.max(1, (height - 145) / 43);
		button(server ? "Personal settings" : "● Personal settings", left, 31, 150, () -> switchTab(false));
		button(server ? "● World / server rules" : "World / server rules", left + 156, 31, 165, () -> switchTab(true));
		button("Reload", left + panelWidth - 76, 31, 76, () -> {
			if (server) reload();
			else {
				baselines.put(false, ConfigOptions.current(false));
				drafts.put(false, new LinkedHashMap<>(baselines.get(false)));
				rebuild();
			}
		});
		// The TreeMap copy sorts options by key, and one key can be removed from it without
		// touching the source map.
		var opts = new TreeMap<String, ConfigOptions.Option>(ConfigOptions.options(server));
		opts.remove("armor.missingArmorPenalty");
		var categories = opts.values().stream().map(ConfigOptions.Option::category).distinct().sorted().toList();
		button(category.isEmpty() ? "Categories" : "< " + category, left, 57, 170, () -> {
			category = "";
			query = "";
			page = 0;
			rebuild();
		});
		search = new EditBox(font, left + 178, 57, Math.max(70, panelWidth - 242), 20,
				Component.literal("Find a setting"));
		search.setHint(Component.literal("Search settings"));
		search.setMaxLength(80);
		search.setValue(query);
		addRenderableWidget(search);
		button("Find", left + panelWidth - 58, 57, 58, () -> {
			query = search.getValue();
			page = 0;
			rebuild();
		});
		// The search is case-insensitive over key, title and description. An empty query matches
		// every option.
		var f = query.toLowerCase(Locale.ROOT);
		var filtered = opts.values().stream()
				.filter(o -> category.isEmpty() || o.category().equals(category))
				.filter(o -> (o.key() + " " + o.title() + " " + o.description()).toLowerCase(Locale.ROOT).contains(f))
				.toList();
		// With no category chosen and no search text, the page lists category buttons instead of
		// options.
		boolean folders = category.isEmpty() && query.isBlank();
		// Category buttons are 22px tall in two columns, so a page holds twice as many as fit
		// vertically. pages is a ceiling division, so 15 options at 7 per page gives (15+6)/7 = 3.
		int perPage = folders ? Math.max(1, (height - 145) / 22) * 2 : rows;
		int count = folders ? categories.size() : filtered.size();
		int pages = Math.max(1, (count + perPage - 1) / perPage);
		// Pulls page back when filtering shrinks the list, for example after a new search that
		// yields a single page.
		page = Math.min(page, pages - 1);
		// Both bounds are clamped to the list size, so subList works even for an empty result.
		visible = folders ? List.of() : filtered.subList(Math.min(page * rows, filtered.size()),
				Math.min((page + 1) * rows, filtered.size()));
		if (folders) {
			int w = (panelWidth - 10) / 2;
			for (int i = page * perPage; i < Math.min(count, (page + 1) * perPage); i++) {
				String name = categories.get(i);
				// The position within the page picks the column (even indexes left, odd right) and
				// the row. Index 3 lands in the right column at y 85+1*22 = 107.
				int index = i - page * perPage;
				long entries = opts.values().stream().filter(o -> o.category().equals(name)).count();
				button("> " + name + " (" + entries + ")", left + index % 2 * (w + 10), 85 + index / 2 * 22, w,
						() -> { category = name; page = 0; rebuild(); });
			}
		}
		int y = 85;
		int valueWidth = 105;
		for (var o1 : visible) {
			// Options missing from the draft fall back to their default text.
			String value = draft().getOrDefault(o1.key(), o1.defaultText());
			int valueX = left + panelWidth - 172;
			String tip = o1.description() + "\n\n" + o1.key() + "\nAllowed: " + o1.bounds() + "\nDefault: " + o1.defaultText();
			// The widget follows the type of the option's default: a Boolean gets a toggle, a List
			// opens the list editor, and anything else gets a text box.
			if (o1.spec().getDefault() instanceof Boolean) {
				// The toggle flips the stored draft value and rebuilds so the label and Save state
				// refresh. A missing entry parses as false and so becomes true.
				Button b = Button.builder(Component.literal(value.equals("true") ? "Enabled" : "Disabled"),
						pressed -> { drafts.get(server).put(o1.key(),
								Boolean.toString(!Boolean.parseBoolean(draft().get(o1.key())))); rebuild(); })
						.bounds(valueX, y + 3, valueWidth, 20).build();
				b.active = canEdit();
				b.setTooltip(Tooltip.create(Component.literal(tip)));
				addRenderableWidget(b);
			} else if (o1.spec().getDefault() instanceof List<?>) {
				// The list editor is a separate screen that returns here. Its callback writes the
				// edited text into the draft and rebuilds.
				Button edit = Button.builder(Component.literal("Edit item list…"), b -> minecraft.gui.setScreen(
						new ArmorListScreen(this, o1, value, text -> { drafts.get(server).put(o1.key(), text); rebuild(); })))
						.bounds(valueX, y + 3, valueWidth, 20).build();
				edit.active = canEdit();
				edit.setTooltip(Tooltip.create(Component.literal(tip + "\nCurrent: " + value)));
				addRenderableWidget(edit);
			} else {
				var edit = new EditBox(font, valueX, y + 3, valueWidth, 20,
						Component.literal(o1.title()));
				edit.setMaxLength(40);
				edit.setValue(value);
				edit.setEditable(canEdit());
				// Typing updates the draft and revalidates without a rebuild, which would replace
				// this box while the user is typing.
				edit.setResponder(text -> { drafts.get(server).put(o1.key(), text); validate(); });
				edit.setTooltip(Tooltip.create(Component.literal(tip)));
				editors.put(o1.key(), edit);
				addRenderableWidget(edit);
			}
			// Reset changes only the draft; nothing takes effect until Save.
			Button reset = Button.builder(Component.literal("Reset"),
					b -> { drafts.get(server).put(o1.key(), o1.defaultText()); rebuild(); })
					.bounds(left + panelWidth - 60, y + 3, 60, 20).build();
			reset.active = canEdit();
			reset.setTooltip(Tooltip.create(Component.literal("Set this draft to " + o1.defaultText() + ". Use Save to apply.")));
			addRenderableWidget(reset);
			y += 43;
		}
		int navigation = height - 63;
		Button previous = Button.builder(Component.literal("<"), b -> { page--; rebuild(); })
				.bounds(left, navigation, 30, 20).build();
		previous.active = page > 0;
		addRenderableWidget(previous);
		// The page counter is a button with an empty action that only shows the page count.
		button((page + 1) + " / " + pages, left + 36, navigation, 68, () -> { });
		Button next = Button.builder(Component.literal(">"), b -> { page++; rebuild(); })
				.bounds(left + 110, navigation, 30, 20).build();
		next.active = page + 1 < pages;
		addRenderableWidget(next);
		save = Button.builder(Component.literal("Save changes"), b -> save())
				.bounds(left + panelWidth - 214, navigation, 120, 20).build();
		addRenderableWidget(save);
		button("Done", left + panelWidth - 86, navigation, 86, this::onClose);
		// Runs last, so the Save button exists and the editor colours match the draft.
		validate();
	}

	/**
	 * Parses every draft value with its option. A failure turns that editor's text red and puts
	 * the exception message in the status line; when several fail, the last one's message stays.
	 * Save is enabled only when editing is allowed, the draft differs from the baseline and every
	 * value parses.
	 */
	private void validate() {
		boolean valid = true;
		var options = ConfigOptions.options(server);
		for (var entry : draft().entrySet()) {
			try {
				options.get(entry.getKey()).parse(entry.getValue());
				if (editors.containsKey(entry.getKey())) editors.get(entry.getKey()).setTextColor(0xFFFFFFFF);
			} catch (IllegalArgumentException ex) {
				valid = false;
				message = ex.getMessage();
				if (editors.containsKey(entry.getKey())) editors.get(entry.getKey()).setTextColor(0xFFFF7777);
			}
		}
		// Guards calls made before rebuild has created the Save button.
		if (save != null) save.active = canEdit() && dirty() && valid;
	}

	/**
	 * Collects only keys whose draft differs from the baseline, each paired with its baseline
	 * value. A draft {a=2,b=1} over a baseline {a=1,b=1} gives changes {a=2} and expected {a=1}. A
	 * server save then waits for a snapshot reply. A personal save applies at once and reloads
	 * both maps from the stored values.
	 */
	private void save() {
		var changes = new LinkedHashMap<String, String>();
		var expected = new LinkedHashMap<String, String>();
		draft().forEach((key, value) -> {
			String old = baselines.get(server).get(key);
			if (!value.equals(old)) {
				changes.put(key, value);
				expected.put(key, old);
			}
		});
		try {
			ConfigOptions.validate(server, changes);
			if (server) {
				waiting = true;
				requestId = ++sequence;
				message = "Saving shared rules…";
				ArchitectNetwork.sendToServer(new SettingsRequestPacket(requestId, expected, changes));
				rebuild();
			} else {
				ConfigOptions.apply(false, changes, true);
				baselines.put(false, ConfigOptions.current(false));
				drafts.put(false, new LinkedHashMap<>(baselines.get(false)));
				message = "Personal settings saved.";
				rebuild();
			}
		} catch (RuntimeException ex) {
			message = Objects.toString(ex.getMessage(), "Could not save settings.");
			validate();
		}
	}

	/**
	 * Handles every settings snapshot. When connected to a remote server whose config is loaded,
	 * the values are applied locally first. An open screen accepts a reply only if its id matches
	 * its latest request. Id -1 is not tied to a request and is ignored while a request is
	 * pending. Such a snapshot replaces the server draft only if that draft has no unsaved edits,
	 * so an update from the server does not overwrite the user's pending changes.
	 */
	public static void receive(SettingsSnapshotPacket packet) {
		var mc = Minecraft.getInstance();
		if (!mc.isLocalServer() && ArchitectConfig.SERVER.isLoaded()) ConfigOptions.apply(true, packet.values(), false);
		if (mc.gui.screen() instanceof ArchitectSettingsScreen screen) {
			if (packet.id() != -1 && packet.id() != screen.requestId) return;
			if (packet.id() == -1 && screen.waiting) return;
			screen.waiting = false;
			screen.editable = packet.editable();
			screen.loaded = true;
			screen.message = packet.message();
			if (packet.id() != -1 || !screen.drafts.containsKey(true)
					|| screen.drafts.get(true).equals(screen.baselines.get(true))) {
				screen.baselines.put(true, new LinkedHashMap<>(packet.values()));
				screen.drafts.put(true, new LinkedHashMap<>(packet.values()));
			}
			screen.rebuild();
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
		g.fill(left - 6, 7, left + panelWidth + 6, height - 8, 0xED111923);
		g.fill(left - 6, 7, left + panelWidth + 6, 9, 0xFFB6A27A);
		PortGui.centered(g, font, title, width / 2, 16, 0xFFF2DD);
		int y = 85;
		for (var o : visible) {
			g.fill(left, y - 1, left + panelWidth, y + 38, 0xAA202B38);
			// A row whose draft differs from the baseline gets a "* " prefix and a different title
			// colour.
			boolean changed = !Objects.equals(draft().get(o.key()),
					baselines.getOrDefault(server, Map.of()).get(o.key()));
			PortGui.text(g, font, font.plainSubstrByWidth((changed ? "* " : "") + o.title(), Math.max(70, panelWidth - 184)), left + 6, y + 5,
					changed ? 0xFFD894 : 0xE5EBF0, false);
			PortGui.text(g, font, font.plainSubstrByWidth(o.description(), Math.max(70, panelWidth - 184)), left + 6, y + 20, 0x9AACBD, false);
			y += 43;
		}
		super.extractRenderState(g, mouseX, mouseY, partial);
		String scope = server ? (minecraft.player == null ? "World rules require an open world."
				: editable ? "Shared rules · Owner/operator access" : "Shared rules · Read only; contact your server owner")
				: "Personal preferences · Only your view, sound and camera";
		PortGui.text(g, font, font.plainSubstrByWidth(scope, panelWidth), left, height - 35, 0xB8C9D8, false);
		PortGui.text(g, font, font.plainSubstrByWidth(message, panelWidth), left, height - 21, 0xD6C59D, false);
		y = 85;
		for (var o : visible) {
			// The hover area stops 180px short of the right edge, so the value and Reset widgets
			// keep their own tooltips.
			if (mouseX >= left && mouseX < left + panelWidth - 180 && mouseY >= y && mouseY < y + 38) {
				String tip = o.description() + "\n\n" + o.key() + "\nAllowed: " + o.bounds() + "\nDefault: " + o.defaultText();
				g.setTooltipForNextFrame(font.split(Component.literal(tip), Math.min(360, width - 40)), mouseX, mouseY);
			}
			y += 43;
		}
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Enter in the focused search box runs the same search as the Find button.
		if (event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER && search.isFocused()) {
			query = search.getValue();
			page = 0;
			rebuild();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public void onClose() {
		// Unsaved edits on either tab need confirmation. Choosing to keep editing returns to this
		// same instance, so the drafts stay intact.
		if (anyDirty()) minecraft.gui.setScreen(new ConfirmScreen(discard -> {
			minecraft.gui.setScreen(discard ? parent : this);
		}, Component.literal("Discard unsaved settings?"), Component.literal("Only changes saved with Save changes are applied.")));
		else minecraft.gui.setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		return true;
	}
}
