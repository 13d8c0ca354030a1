package com.dorrolia.scorchedarchitect.world;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.core.CustomRuinSettings;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * The custom ruins: folders inside config/scorchedarchitect/ruins, each holding
 * ruined.nbt and restored.nbt and the settings beside them, and ruins from data
 * packs. Read again when the server's resources change or after "reload".
 */
public final class CustomRuinLibrary {

    /** Whether anything is ready to place. */
    public boolean anyEnabled() {
        for (Entry e : ruins.values()) {
            // An enabled entry counts until one of its files has failed to load, even before
            // anything has been read.
            if (e.settings.enabled() && e.broken == null) return true;
        }
        return false;
    }

    /**
     * The ids of the ruin folders that are switched on, read straight from the
     * folder: a folder without ruin.toml counts when it holds .nbt files, and one
     * whose ruin.toml cannot be read is left out.
     */
    public static List<String> enabledNames() {
        ArrayList<String> out = new ArrayList<>();
        try {
            for (Path dir : folders()) {
                Path file = dir.resolve("ruin.toml");
                if (!Files.exists(file)) {
                    // Unlike load(), this writes no settings file; a folder with .nbt files simply
                    // counts as on.
                    if (structures(dir)) out.add(id(dir));
                    continue;
                }
                try {
                    Object on = parse(file).get("enabled");
                    // Only a value whose text is "false", in any case, switches a ruin off; a
                    // missing key, true, or any other value counts as on.
                    if (on == null || !on.toString().equalsIgnoreCase("false")) out.add(id(dir));
                } catch (IOException | RuntimeException ignored) {}
            }
        } catch (IOException ignored) {}
        return out;
    }

    /** Everything that was found. */
    public Collection<Entry> ruins() { return ruins.values(); }

    public Entry get(String id) { return ruins.get(id); }

    /** Problems found by the last reading, for "/architect ruins list". */
    public List<String> problems() { return problems; }

    /** The ruin taking the place of this structure, by its identifier; null unless
     *  an enabled ruin names it under where.replaces. */
    public Entry replacing(String structure) { return replacing.get(structure); }

    // ------------------------------------------------------------------ state

    public static final class Entry {
        private final String id;
        private final CustomRuinTemplate.Source source;
        private final CustomRuinSettings settings;
        private final boolean restorable;
        /** A ruin from a data pack has no folder, so no ruin.toml to write or read again. */
        private final boolean pack;
        private CompletableFuture<CustomRuinTemplate> ruined;
        private CompletableFuture<CustomRuinTemplate> restored;
        /** Set when the files cannot be read: the ruin then does nothing. */
        private String broken;

        private Entry(String id, CustomRuinTemplate.Source source, CustomRuinSettings settings,
                      boolean restorable, boolean pack) {
            this.id = id; this.source = source; this.settings = settings;
            this.restorable = restorable; this.pack = pack;
        }

        /** From a data pack rather than a folder here: there is no file to edit. */
        public boolean datapack() { return pack; }

        public String id() { return id; }
        public CustomRuinSettings settings() { return settings; }

        /** Whether a restored version exists to be built, and is switched on. */
        public boolean restorable() { return restorable && settings.restorable(); }

        public String broken() { return broken; }

        /** The chosen file, starting to read it the first time it is asked for. Files
         *  are read off the game's thread; null is returned until reading is done. */
        CustomRuinTemplate template(ServerLevel level, boolean restored) {
            if (broken != null) return null;
            CompletableFuture<CustomRuinTemplate> future = restored ? this.restored : this.ruined;
            if (future == null) {
                var pieces = restored ? this.settings.restored() : this.settings.ruined();
                // Each version is loaded at most once per entry, off the game's thread. Unreadable
                // is wrapped so that join() below throws it as the cause of a CompletionException,
                // the same way supplyAsync already wraps any other runtime exception.
                future = CompletableFuture.supplyAsync(() -> {
                    try {
                        return CustomRuinTemplate.load(level, source, pieces);
                    } catch (CustomRuinTemplate.Unreadable e) {
                        throw new CompletionException(e);
                    }
                });
                if (restored) this.restored = future; else this.ruined = future;
            }
            // While loading is still running the caller gets null and must ask again later; only
            // join() on a finished future is done here, so the game's thread never waits.
            if (!future.isDone()) return null;
            try {
                CustomRuinTemplate template = future.join();
                // What was skipped or matched wrong is said once per version,
                // rather than each time it is built.
                if (!template.notes.isEmpty() && this.reported.add(restored)) {
                    for (String note : template.notes) {
                        ScorchedArchitectMod.LOGGER.warn("Custom ruin {}: {}", this.id, note);
                        // Notes go to whichever library is current when loading finishes; with
                        // none current they are only logged.
                        if (CustomRuinLibrary.current != null) {
                            CustomRuinLibrary.current.problems.add(this.id + ": " + note);
                        }
                    }
                }
                return template;
            } catch (CompletionException e) {
                // Falls back to the wrapper itself if it carries no cause, so there is always a
                // message to store.
                Throwable cause = (e.getCause() != null) ? e.getCause() : e;
                // Once set, broken makes template() return null at once and takes the entry out of
                // anyEnabled(), until the library is read again.
                this.broken = cause.getMessage();
                ScorchedArchitectMod.LOGGER.error(
                        "Custom ruin {} cannot be used: {}", this.id, this.broken,
                        cause instanceof CustomRuinTemplate.Unreadable ? null : cause);
                if (current != null) current.problems.add(this.id + ": " + this.broken + ".");
                return null;
            }
        }

        private final Set<Boolean> reported = new HashSet<>();
    }

    private final Map<String, Entry> ruins = new LinkedHashMap<>();
    /** Structures an enabled ruin takes the place of, by structure identifier. */
    private final Map<String, Entry> replacing = new HashMap<>();
    private final List<String> problems = new ArrayList<>();

    // ------------------------------------------------------------------- paths

    /** config/scorchedarchitect/ruins. */
    public static Path folder() {
        return CustomRuinPort.config().resolve("scorchedarchitect").resolve("ruins");
    }

    /** The library for a running server, read again when the server or its
     *  resource manager changes, and otherwise read once. */
    public static synchronized CustomRuinLibrary of(MinecraftServer server) {
        // The library is read again when there is none yet, when a different server (or none, once
        // the old one is collected) owns it, or when the server's resource manager is another
        // object than the one it was read from. Reloading data packs replaces that object, so data
        // pack ruins are read again without a command.
        if (current == null || owner.get() != server || current.resources != server.getResourceManager()) {
            owner = new WeakReference<>(server);
            current = load(server);
        }
        return current;
    }

    /** Read the folder again, as "/architect ruins reload" asks. */
    public static synchronized CustomRuinLibrary reload(MinecraftServer server) {
        // Clearing the library forces of() to read everything again, even with the same server and
        // resource manager.
        current = null;
        return of(server);
    }

    private static CustomRuinLibrary current;
    /**
     * Held weakly so the static field never keeps a stopped server in memory; a collected server
     * gives null, which matches no running server.
     */
    private static WeakReference<MinecraftServer> owner = new WeakReference<>(null);
    /** The resource manager this library was read from; a different one means
     *  the library is read again. */
    private Object resources;

    // --------------------------------------------------------------- settings

    private static final String README = "THE SCORCHED ARCHITECT - CUSTOM RUINS\n\nAdd your own ruins to any world and any dimension, and restore them with the Forgotten Galaxy.\nNothing has to be set up in game. Each ruin is a folder here with three files:\n\n      ruined.nbt      the broken version, which spawns in the world\n      restored.nbt    the finished version, which the Forgotten Galaxy rebuilds it into\n      ruin.toml       its settings: biomes or coordinates, how often, which dimensions, and more\n\nSTART FROM THE EXAMPLE\n   example_old_watchtower  is a complete ruin, switched off. Open its ruin.toml to see every setting explained.\n      To try it:          set  enabled = true  in its ruin.toml, then open a new world.\n      To make your own:   copy the folder, rename it, replace the two .nbt files, and set  enabled = true.\n   Or make an empty folder with just your .nbt files: the game writes a ruin.toml into it the next time it starts.\n   _guide/settings  has short settings to copy from: rare, like villages, one per world, at coordinates, in the Nether,\n   on the ocean floor, buried, floating, and builds made of several files.\n\nHOW TO SAVE A RUIN        (with pictures: open  _guide/how_to_save.html)\n   You need creative mode and commands.\n   1. Build the finished version.\n   2. /give @s minecraft:structure_block\n      Put it one block outside a bottom corner of your build, on the side of the lowest X and lowest Z (north-west),\n      level with the lowest layer you want to save.\n   3. Right-click it and press the button at the bottom left until it says  Save.\n         Structure Name      old_watchtower_restored\n         Relative Position   1  0  1\n         Structure Size      the width, height and depth of your build, such as  19  27  19   (48 at most)\n      Press  Done : a white outline shows what will be saved. If it holds the whole build, open it again and press  SAVE.\n   4. Now break it: knock it down, crack it, let it grow over. Leave the structure block where it is.\n      Open it again, change the name to  old_watchtower_ruined  and press  SAVE. The same corner and size keep them in line.\n   5. Find both files in your world folder:\n         saves/<world>/generated/minecraft/structures/        (the folder is called structure in the newest versions)\n      Copy them into a folder here and name them  ruined.nbt  and  restored.nbt.\n   6. Start the game, edit ruin.toml, and open your world.\n   If your build includes the layer of ground it stands on, set  offset_y = -1.\n   Empty corners are saved as air. Set  air = false, or fill them with structure voids (/give @s minecraft:structure_void),\n   if your build should not cut a box out of a hill.\n   For a chest with loot:  /data merge block <x> <y> <z> {LootTable:\"minecraft:chests/simple_dungeon\"}  before saving.\n   Larger than 48 blocks: save it in pieces with several structure blocks, and list them under [files] in ruin.toml.\n\nIN A DATA PACK, AND IN PLACE OF ANOTHER STRUCTURE\n   A data pack can hold custom ruins beside its other world generation:\n      data/<namespace>/scorchedarchitect/ruin/<name>.json     its settings: the same as ruin.toml, written in JSON\n      data/<namespace>/structure/<name>/ruined.nbt            (structures in 1.20.1 and older; either is read)\n      data/<namespace>/structure/<name>/restored.nbt\n   The ruin is then called <namespace>:<name>. Name another structure under where.replaces and the ruin is built wherever\n   that structure would have been, instead of it, for example jungle temples:\n      { \"where\": { \"replaces\": [\"minecraft:jungle_temple\"] } }\n   The structure keeps its place and how often it appears, and /locate still finds it there. Only land generated after\n   that changes; structures already built stay as they are. ruin.toml can use replaces too.\n   _guide/example_data_pack is a whole data pack that works as it is: copy it into saves/<world>/datapacks to try it,\n   or as the start of your own (its HOW_TO_USE.txt says how). _guide/settings/in_a_data_pack.json shows every setting.\n\nFINDING THEM   /locate structure scorchedarchitect:<name>      beside the game's own structures  (/locate scorchedarchitect:<name> in 1.18.2)\n   /locate structure <namespace>:<name>            for a ruin from a data pack\n   /locate ruin <name>                             only custom ruins\n\nGOOD TO KNOW\n- Ruins set to biomes spawn in land nobody has spent time in yet. Ruins set to coordinates are built as soon as a\n  player comes near, whatever is there.\n- A ruin that has spawned stays where it is if you change its settings later.\n- Files from older Minecraft versions work. Blocks from mods you do not have are left out.\n- Chests in your files can have loot tables. A chest that is the same in both files keeps what is in it.\n- On a server, this folder is the server's. Players need nothing extra.\n- A folder whose name starts with _ is ignored.\n- Problems are written to the log and told to operators; see them with  /architect ruins list\n\nCommands for operators (none are needed)\n   /architect ruins list            what was found, and anything wrong with it\n   /architect ruins reload          read this folder again\n   /architect ruins place <name>    build one where you stand, also one that is switched off\n";

    /** Writes the guide and the example, and a settings file for each folder
     *  that holds .nbt files but has none. */
    public static void prepare() {
        try {
            Files.createDirectories(folder());
            Path readme = folder().resolve("README.txt");
            // An older guide is replaced with the current one.
            if (!Files.exists(readme) || !Files.readString(readme).equals(README)) {
                Files.writeString(readme, README);
            }
            guide();
            example();
            for (Path dir : folders()) settingsFile(dir);
        } catch (IOException | RuntimeException e) {
            // Explaining the ruins must not keep a world from opening.
            ScorchedArchitectMod.LOGGER.warn("The custom ruin folder could not be prepared", e);
        }
    }

    /** The files copied into the _guide folder. The _ keeps its contents out of the
     *  library, and a copy that has changed is written again. */
    private static final List<String> GUIDE = List.of(
            "how_to_save.html",
            "settings/rare_in_deserts.toml", "settings/like_villages.toml",
            "settings/one_per_world.toml", "settings/at_coordinates.toml",
            "settings/nether_floor.toml", "settings/on_the_ocean_floor.toml",
            "settings/buried.toml", "settings/floating_in_the_sky.toml",
            "settings/large_build_in_pieces.toml", "settings/in_a_data_pack.json",
            "example_data_pack/HOW_TO_USE.txt", "example_data_pack/pack.mcmeta",
            "example_data_pack/data/modpack/scorchedarchitect/ruin/the_old_temple.json",
            // Each structure file under both folder names, structure and the older structures.
            "example_data_pack/data/modpack/structure/the_old_temple/ruined.nbt",
            "example_data_pack/data/modpack/structure/the_old_temple/restored.nbt",
            "example_data_pack/data/modpack/structures/the_old_temple/ruined.nbt",
            "example_data_pack/data/modpack/structures/the_old_temple/restored.nbt");

    private static void guide() throws IOException {
        for (String path : GUIDE) {
            byte[] bytes = resource("guide/" + path);
            if (bytes == null) continue;
            Path to = folder().resolve("_guide").resolve(path);
            // Written only when missing or different; a guide file not packaged with the mod is
            // skipped.
            if (Files.exists(to) && Arrays.equals(Files.readAllBytes(to), bytes)) continue;
            Files.createDirectories(to.getParent());
            Files.write(to, bytes);
        }
    }

    /** Creates the example ruin once; a marker file in _guide records that it was made. */
    private static void example() throws IOException {
        Path readme = folder().resolve("_guide").resolve("example_created.txt");
        // Once the marker exists, a deleted example folder is not made again until the marker is
        // deleted too.
        if (Files.exists(readme)) return;
        Path made = folder().resolve("example_old_watchtower");
        // A folder already named like the example is left as it is, and the marker is still
        // written.
        if (!Files.exists(made)) {
            byte[] ruined  = resource("example/ruined.nbt");
            byte[] restored = resource("example/restored.nbt");
            // Without the packaged files no marker is written, so the next start tries again.
            if (ruined == null || restored == null) return;
            Files.createDirectories(made);
            Files.write(made.resolve("ruined.nbt"),  ruined);
            Files.write(made.resolve("restored.nbt"), restored);
            Files.writeString(made.resolve("ruin.toml"), CustomRuinText.example());
        }
        Files.createDirectories(readme.getParent());
        Files.writeString(readme,
                "The example ruin was created. Delete this file to have it created again.\n");
    }

    private static byte[] resource(String path) throws IOException {
        try (InputStream in = CustomRuinLibrary.class.getResourceAsStream("/custom_ruins/" + path)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static String id(Path dir) {
        // Lowercases the folder name and turns every character outside a-z, 0-9, _, . and - into
        // _. For example "Old Tower!" becomes "old_tower_", so two folders can share an id.
        return dir.getFileName().toString().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }
    /** Reads a TOML file, skipping a byte order mark at its start. */
    private static UnmodifiableConfig parse(Path file) throws IOException {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        if (text.startsWith("\ufeff")) text = text.substring(1);
        return new TomlParser().parse(text);
    }


    /** Every folder here, with a hidden or underscored folder left out. */
    private static List<Path> folders() throws IOException {
        if (!Files.isDirectory(folder())) return List.of();
        try (Stream<Path> stream = Files.list(folder())) {
            return stream.filter(Files::isDirectory)
                    .filter(dir -> !dir.getFileName().toString().startsWith("_")
                            && !dir.getFileName().toString().startsWith("."))
                    .sorted().toList();
        }
    }

    /** Whether a folder holds at least one .nbt file, which makes it a ruin. */
    private static boolean structures(Path dir) throws IOException {
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.anyMatch(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".nbt"));
        }
    }

    /** The folder's settings file, written when it is missing and the folder
     *  holds .nbt files. */
    private static Path settingsFile(Path dir) throws IOException {
        Path file = dir.resolve("ruin.toml");
        if (!Files.exists(file) && structures(dir)) {
            // The settings text gets the folder's raw name, not its id.
            Files.writeString(file, CustomRuinText.settings(dir.getFileName().toString()));
        }
        return file;
    }

    private static CustomRuinLibrary load(MinecraftServer server) {
        CustomRuinLibrary library = new CustomRuinLibrary();
        library.resources = server.getResourceManager();
        // prepare() writes missing ruin.toml files first, so the loop below finds a settings file
        // in every folder that holds .nbt files.
        prepare();
        try {
            for (Path dir : folders()) {
                String id = id(dir);
                Path file = settingsFile(dir);
                // A folder with .nbt files gets a settings file above; one still
                // without it holds nothing to read.
                if (!Files.exists(file)) {
                    library.problems.add(id + ": the folder has no .nbt files.");
                    continue;
                }
                // The first folder in sorted order keeps the id, and any later one with the same
                // id is skipped and reported.
                if (library.ruins.containsKey(id)) {
                    library.problems.add(id + ": two folders have this name.");
                    continue;
                }
                UnmodifiableConfig toml;
                try {
                    toml = parse(file);
                } catch (IOException | RuntimeException e) {
                    library.problems.add(id + ": ruin.toml could not be read: " + e.getMessage());
                    continue;
                }
                ArrayList<String> notes = new ArrayList<>();
                // The folder's name labels a ruin that names none of its own.
                CustomRuinSettings settings =
                        CustomRuinSettings.read(key -> toml.get(List.of(key.split("\\."))), pretty(dir.getFileName().toString()), notes);
                // Restorable only when at least one restored piece is listed and every listed file
                // exists as a regular file in the folder; an empty list gives false.
                boolean restorable = !settings.restored().isEmpty();
                for (CustomRuinSettings.Piece piece : settings.restored()) {
                    restorable &= Files.isRegularFile(dir.resolve(piece.file()));
                }
                // Problems are reported only for ruins that are switched on.
                if (settings.enabled()) {
                    report(library, server, id, settings, notes, restorable);
                }
                library.ruins.put(id, new Entry(id, CustomRuinTemplate.folder(dir), settings, restorable, false));
            }
        } catch (IOException e) {
            library.problems.add("The custom ruin folder could not be read: " + e.getMessage());
        }

        // Then the ruins from data packs.
        CustomRuinPort.datapackRuins(server).forEach((id, text) -> {
            ArrayList<String> notes = new ArrayList<>();
            Function<String, Object> read;
            try {
                JsonElement json = JsonParser.parseString(text);
                if (!json.isJsonObject()) throw new IllegalStateException("it is not a JSON object");
                read = key -> json(json, key);
            } catch (RuntimeException e) {
                library.problems.add(id + ": "
                        + id.replace(":", "/data/") + ".json could not be read: " + e.getMessage());
                return;
            }
            // The text after the namespace, and then after its last '/', becomes the label:
            // "modpack:ruins/the_old_temple" gives "The Old Temple".
            String path = id.substring(id.indexOf(':') + 1);
            String label = pretty(path.substring(path.lastIndexOf('/') + 1));
            CustomRuinSettings settings = CustomRuinSettings.read(read, label, notes);
            // A file named without a namespace is looked up beside the ruin's own id.
            CustomRuinTemplate.Source source = name -> CustomRuinPort.template(
                    server, name.contains(":") ? name : id + "/" + name.replaceAll("\\.nbt$", ""));
            boolean restorable = !settings.restored().isEmpty();
            for (CustomRuinSettings.Piece piece : settings.restored()) {
                String name = piece.file();
                // Uses the same name rule as the source above, so the check matches what would be
                // loaded.
                restorable &= CustomRuinPort.templateExists(server,
                        name.contains(":") ? name : id + "/" + name.replaceAll("\\.nbt$", ""));
            }
            if (settings.enabled()) {
                report(library, server, id, settings, notes, restorable);
            }
            library.ruins.put(id, new Entry(id, source, settings, restorable, true));
        });
        // The structures enabled ruins take the place of; the first ruin to name
        // a structure keeps it, and a second one is reported.
        for (Entry entry : library.ruins.values()) {
            if (!entry.settings.enabled()) continue;
            for (String structure : entry.settings.replaces()) {
                Entry overlap = library.replacing.putIfAbsent(structure, entry);
                // A ruin naming the same structure twice finds itself already there and is not
                // reported.
                if (overlap != null && overlap != entry) {
                    library.problems.add(entry.id + ": " + overlap.id
                            + " already takes the place of " + structure + ".");
                }
            }
        }
        // Nothing is logged when no ruin is enabled and nothing went wrong.
        if (library.anyEnabled() || !library.problems.isEmpty()) {
            ScorchedArchitectMod.LOGGER.info("Custom ruins: {} found{}", library.ruins.size(),
                    library.problems.isEmpty() ? "" : "; " + String.join(" | ", library.problems));
        }
        return library;
    }

    /** What is wrong with a ruin that will place. */
    private static void report(CustomRuinLibrary library, MinecraftServer server, String id,
            CustomRuinSettings settings, List<String> notes, boolean restorable) {
        for (String note : notes) library.problems.add(id + ": " + note);
        for (String dimension : settings.dimensions()) {
            // "*" stands for every dimension and is not checked.
            if (!dimension.equals("*") && !CustomRuinPort.dimensionExists(server, dimension)) {
                library.problems.add(id + ": there is no dimension " + dimension + " in this world.");
            }
        }
        for (String biome : settings.biomes()) {
            // A name starting with # is a tag and is not checked against the biomes.
            if (!biome.startsWith("#") && !CustomRuinPort.biomeExists(server, biome)) {
                library.problems.add(id + ": there is no biome " + biome + ".");
            }
        }
        for (String structure : settings.replaces()) {
            if (!CustomRuinPort.structureExists(server, structure)) {
                library.problems.add(id + ": there is no structure " + structure + " to take the place of.");
            }
        }
        for (String reward : settings.rewards()) {
            if (CustomRuinPort.reward(reward).isEmpty()) {
                library.problems.add(id + ": there is no item " + reward + ".");
            }
        }
        // The settings ask for restoring but files are missing: the message names the first listed
        // file, or a restored structure in general when none is listed.
        if (settings.restorable() && !restorable) {
            library.problems.add(id + ": there is no "
                    + (settings.restored().isEmpty() ? "restored structure"
                            : settings.restored().get(0).file())
                    + ", so it spawns but cannot be restored.");
        }
    }

    /** A dot-separated key read out of the tree a data pack's json becomes; a value
     *  that is not there is null, not an error. */
    private static Object json(JsonElement root, String key) {
        JsonElement at = root;
        for (String part : key.split("\\.")) {
            // A missing key or a step through a value that is not an object gives null, as an
            // unset setting.
            if (at == null || !at.isJsonObject()) return null;
            at = at.getAsJsonObject().get(part);
        }
        return plain(at);
    }
    /** A JSON value turned into the plain values the settings are read as: lists,
     *  booleans, numbers and strings. */
    private static Object plain(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonArray()) {
            ArrayList<Object> out = new ArrayList<>();
            for (JsonElement e : element.getAsJsonArray()) out.add(plain(e));
            return out;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive p = element.getAsJsonPrimitive();
            // Numbers stay Number objects, so the settings reader has to convert them to the type
            // it wants.
            return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsNumber() : p.getAsString();
        }
        // A nested object is passed on as its JSON text.
        return element.toString();
    }

    /** A readable name for a ruin whose settings give none. */
    private static String pretty(String id) {
        StringBuilder out = new StringBuilder();
        // "old_watchtower" gives "Old Watchtower". Only the first letter of each word is raised,
        // so "OLD_tower" gives "OLD Tower"; repeated separators make one space, and an empty name
        // gives "".
        for (String part : id.replace('_', ' ').replace('-', ' ').trim().split("\\s+")) {
            if (part.isEmpty()) continue;
            out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }
}
