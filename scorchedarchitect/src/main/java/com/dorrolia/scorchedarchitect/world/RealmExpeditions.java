package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.combat.SafePositions;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.RealmPlan;
import com.dorrolia.scorchedarchitect.core.VoyageLayout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Assigns each adventurer to an expedition: a set of five great ruins and their lights, so
 * newcomers can restore ruins of their own. The chosen expedition is saved in the adventurer's
 * Journal memory.
 *
 * <p>The realm's layout, including every opened expedition, is recorded in a file kept with the
 * world and read back on every start.
 */
public final class RealmExpeditions {
    /** The file that records the realm's layout with the world it was generated for. */
    public static final String FILE = "scorchedarchitect_realm_layout.txt";
    /** The Journal memory key holding an adventurer's expedition. */
    static final String KEY = "RealmExpedition";
    private static final String NOTE =
            "# Scorched Architect: where this world's realm (the Sovereign Summit) puts its great ruins and expeditions.\n"
            + "# The realm's land was generated from the line above. Do not edit or delete this file; keep it with the world.\n";
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");

    /** Incremented on every (re)load so a search started for another world or time is discarded. */
    private static int epoch;
    private static CompletableFuture<RealmPlan> opening;
    private static long retryAt;
    /** Adventurers waiting for a new expedition's land, assigned once it is opened. */
    private static final Set<UUID> WAITING = new LinkedHashSet<>();
    /** Adventurers told this session that their expedition is running with others. */
    private static final Set<UUID> TOLD = new HashSet<>();

    private RealmExpeditions() {
    }

    /** Setting up or reloading a world: read ITS layout, or record the one in use as its layout. */
    public static void load(MinecraftServer server) {
        epoch++;
        opening = null;
        retryAt = 0L;
        WAITING.clear();
        TOLD.clear();
        Path file = RealmPort.worldData(server).resolve(FILE);
        RealmPlan plan;
        String why;
        try {
            if (Files.isRegularFile(file)) {
                plan = parse(Files.readAllLines(file, StandardCharsets.UTF_8), file);
                why = "recorded with this world";
            } else {
                boolean realm = generated(RealmPort.realmFolder(server));
                boolean played = realm || played(root(server));
                // A world that was already played keeps the classic layout.
                boolean classic = played || setting(() -> ArchitectConfig.CLASSIC_REALM_LAYOUT.get(), false);
                plan = classic ? RealmPlan.classic() : RealmPlan.seeded(seed(server));
                why = realm ? "its realm was generated before layouts were recorded"
                        : played ? "this world was played before layouts were recorded"
                        : classic ? "classicRealmLayout is set" : "drawn from the world seed";
                save(server, plan);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read or record the realm layout " + file, e);
        }
        VoyageLayout.use(plan);
        ScorchedArchitectMod.LOGGER.info("Realm layout {} ({}); {} set(s) of five great ruins",
                plan.definition(), why, plan.groups());
    }

    private static long seed(MinecraftServer server) {
        try {
            return RealmPort.seed(server);
        } catch (RuntimeException e) {
            // Without a readable seed, the realm is drawn from the world folder's name.
            ScorchedArchitectMod.LOGGER.warn("Could not read the world seed; the realm's layout is drawn from the world folder's name instead", e);
            return String.valueOf(root(server).getFileName()).hashCode();
        }
    }

    /** Leaving the world. */
    public static void unload() {
        epoch++;
        opening = null;
        WAITING.clear();
        TOLD.clear();
        VoyageLayout.use(null);
    }

    /** Reads the recorded definition; anything else in the file is rejected rather than guessed around. */
    private static RealmPlan parse(List<String> lines, Path file) {
        String text = null;
        for (String line : lines) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                text = line;
                break;
            }
        }
        if (text == null || !(text.equals("classic") || text.startsWith("classic;")
                || text.matches("seeded:-?\\d+(;.*)?"))) {
            throw new IllegalStateException("The realm layout " + file + " is damaged (" + text
                    + "). Restore it from a backup of this world. Delete it only if this world's"
                    + " realm has never been generated: the realm would otherwise be built from a"
                    + " different layout.");
        }
        RealmPlan plan = RealmPlan.parse(text);
        if (!plan.definition().equals(text)) {
            throw new IllegalStateException("The realm layout " + file + " is damaged (" + text
                    + "). Restore it from a backup of this world. Delete it only if this world's"
                    + " realm has never been generated: the realm would otherwise be built from a"
                    + " different layout.");
        }
        return plan;
    }

    /** Records the layout, atomically where the file system allows. */
    private static void save(MinecraftServer server, RealmPlan plan) throws IOException {
        Path dir = RealmPort.worldData(server);
        Files.createDirectories(dir);
        Path file = dir.resolve(FILE);
        Path temp = dir.resolve(FILE + ".tmp");
        Files.writeString(temp, plan.definition() + "\n" + NOTE, StandardCharsets.UTF_8);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path root(MinecraftServer server) {
        return RealmPort.worldData(server).getParent().toAbsolutePath().normalize();
    }

    /** Whether this world already has chunk storage of its own. */
    private static boolean played(Path root) throws IOException {
        for (String folder : new String[] {"region", "entities"}) {
            Path dir = root.resolve(folder);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> files = Files.list(dir)) {
                if (files.anyMatch(f -> f.getFileName().toString().endsWith(".mca"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether this world's realm has ever been generated. */
    private static boolean generated(Path realm) throws IOException {
        for (String folder : new String[] {"region", "entities"}) {
            Path dir = realm.resolve(folder);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> files = Files.list(dir)) {
                if (files.anyMatch(f -> f.getFileName().toString().endsWith(".mca"))) {
                    return true;
                }
            }
        }
        Path data = realm.resolve("data");
        if (!Files.isDirectory(data)) {
            return false;
        }
        try (Stream<Path> files = Files.walk(data, 2)) {
            return files.anyMatch(f -> f.getFileName().toString().equals("scorchedarchitect_voyage.dat"));
        }
    }

    static boolean expeditions() {
        return setting(() -> ArchitectConfig.EXPEDITIONS.get(), true);
    }

    private static boolean setting(Supplier<Boolean> value, boolean fallback) {
        try {
            return value.get();
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The adventurer's expedition, or {@code 0} for the realm's own five great ruins. */
    public static int set(Player p) {
        int s = RealmPort.getInt(VoyageJournal.memory(p), KEY);
        return s > 0 && s < VoyageLayout.sets() ? s : 0;
    }

    /**
     * Assigns a newcomer: the first set nobody has begun restoring, and once they are all under
     * way, land of their own.
     */
    static void assign(ServerPlayer p) {
        if (VoyageJournal.memory(p).contains(KEY)) {
            remind(p);
            return;
        }
        if (!expeditions()) {
            return;
        }
        VoyageArchive archive = VoyageArchive.get(RealmPort.level(p));
        // A returning explorer keeps the realm's own five; expeditions are for newcomers.
        if (VoyageJournal.found(p) == 0 && !archive.explorer(p.getUUID())) {
            for (int s = 0; s < VoyageLayout.sets(); s++) {
                if (archive.restoredCount(s) == 0) {
                    choose(p, s);
                    return;
                }
            }
            // Every expedition is under way: queue for the next land opened.
            WAITING.add(p.getUUID());
            open(RealmPort.level(p));
            return;
        }
        choose(p, 0);
    }

    private static void choose(ServerPlayer p, int set) {
        VoyageJournal.memory(p).putInt(KEY, set);
        WAITING.remove(p.getUUID());
        if (set > 0) {
            CustomRuinPort.tell(p, "Others reached this realm before you and have begun restoring its"
                    + " five great ruins. " + describe(set));
        }
        VoyageJournal.sync(p, false);
    }

    /** Tells a player whose expedition others are already running, once per session. */
    private static void remind(ServerPlayer p) {
        if (!expeditions() || VoyageJournal.found(p) != 0 || TOLD.contains(p.getUUID())) {
            return;
        }
        if (VoyageArchive.get(RealmPort.level(p)).restoredCount(set(p)) == 0) {
            return;
        }
        TOLD.add(p.getUUID());
        CustomRuinPort.tell(p, "Others have already begun restoring the five great ruins you follow."
                + " To find and restore five of your own instead, use /architect expedition new.");
    }

    /** Where an expedition's land lies, for the player who is following it. */
    static String describe(int set) {
        RealmPlan.Group g = VoyageLayout.plan().group(set);
        return "Your expedition's five great ruins, with their own lights, lie around X " + g.x
                + ", Z " + g.z + ", about " + Math.round(Math.hypot(g.x, g.z) / 100.0) * 100
                + " blocks " + direction(g.x, g.z) + " of the summit. Your Journal follows their"
                + " lights. /architect expedition travel takes you to the edge of their land.";
    }

    private static String direction(int x, int z) {
        String[] names = {"east", "south-east", "south", "south-west", "west", "north-west", "north", "north-east"};
        return names[Math.floorMod((int) Math.round(Math.atan2(z, x) / (Math.PI / 4)), 8)];
    }

    /** What already exists in the realm, gathered on the server thread for the search to use. */
    private record Land(boolean readable, Set<Long> regions, List<double[]> players) {
        boolean fresh(int x, int z) {
            if (!readable) {
                return false;
            }
            int r = 3400;
            for (double[] p : players) {
                if (Math.hypot(p[0] - x, p[1] - z) < r + 512) {
                    return false;
                }
            }
            for (int a = Math.floorDiv(x - r, 512); a <= Math.floorDiv(x + r, 512); a++) {
                for (int b = Math.floorDiv(z - r, 512); b <= Math.floorDiv(z + r, 512); b++) {
                    if (regions.contains(((long) a << 32) ^ (b & 0xFFFFFFFFL))) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Land already trodden includes what the realm has generated, which lives on disk rather than
     * in the loaded world.
     */
    private static Land land(ServerLevel level) {
        HashSet<Long> regions = new HashSet<>();
        Path realm = RealmPort.realmFolder(level.getServer());
        if (!Files.isDirectory(realm)) {
            // No record of where anything stands: no land counts as untouched.
            ScorchedArchitectMod.LOGGER.warn("The realm's save folder {} is missing; expeditions"
                    + " need it to find untouched land, so none opens", realm);
            return new Land(false, Set.of(), List.of());
        }
        for (String folder : new String[] {"region", "entities", "poi"}) {
            Path dir = realm.resolve(folder);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> files = Files.list(dir)) {
                files.forEach(f -> {
                    Matcher m = REGION.matcher(f.getFileName().toString());
                    if (m.matches()) {
                        regions.add(((long) Integer.parseInt(m.group(1)) << 32)
                                ^ (Integer.parseInt(m.group(2)) & 0xFFFFFFFFL));
                    }
                });
            } catch (IOException | RuntimeException e) {
                // A file that cannot be listed must not look like empty land.
                ScorchedArchitectMod.LOGGER.warn("Cannot list the realm's {} files; no expedition"
                        + " opens until they can be read", folder, e);
                return new Land(false, Set.of(), List.of());
            }
        }
        ArrayList<double[]> players = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            players.add(new double[] {p.getX(), p.getZ()});
        }
        return new Land(true, Set.copyOf(regions), List.copyOf(players));
    }

    /**
     * Starts searching for another expedition's land; the search itself runs off the server
     * thread, and its result is applied back on it.
     *
     * @return whether a search is running
     */
    private static boolean open(ServerLevel level) {
        if (opening != null) {
            return true;
        }
        if (level.getGameTime() < retryAt) {
            return false;
        }
        MinecraftServer server = level.getServer();
        RealmPlan before = VoyageLayout.plan();
        Land land = land(level);
        int session = epoch;
        if (!land.readable()) {
            retryAt = level.getGameTime() + 12000L;
            return false;
        }
        opening = CompletableFuture.supplyAsync(() -> before.withExpedition(land::fresh));
        opening.whenComplete((next, failure) ->
                server.execute(() -> opened(server, session, before, next, failure)));
        return true;
    }

    private static void opened(MinecraftServer server, int session, RealmPlan before, RealmPlan next, Throwable failure) {
        if (session != epoch) {
            return; // a different world (or this one, reloaded) was loaded since the search began
        }
        opening = null;
        ServerLevel level = server.getLevel(WorldContent.ARENA);
        if (level == null) {
            return;
        }
        if (failure != null) {
            retryAt = level.getGameTime() + 12000L;
            ScorchedArchitectMod.LOGGER.error("Could not search for an expedition's land;"
                    + " trying again in ten minutes", failure);
            return;
        }
        if (next == null) {
            retryAt = level.getGameTime() + 12000L;
            ScorchedArchitectMod.LOGGER.warn("No untouched land for another expedition within about seventy thousand blocks of the summit");
            for (UUID id : List.copyOf(WAITING)) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p != null) {
                    choose(p, 0);
                    CustomRuinPort.tell(p, "No untouched land is left for an expedition of your own."
                            + " You follow the realm's own five.");
                }
            }
            WAITING.clear();
            return;
        }
        RealmPlan.Group g = next.group(next.groups() - 1);
        if (VoyageLayout.plan() != before || !land(level).fresh(g.x, g.z)) {
            if (!WAITING.isEmpty()) {
                open(level);
            }
            return; // the realm changed while the search ran; its result is discarded
        }
        try {
            save(server, next);
        } catch (IOException e) {
            retryAt = level.getGameTime() + 1200L;
            ScorchedArchitectMod.LOGGER.error("Could not record the realm layout; the expedition was not opened", e);
            return;
        }
        VoyageLayout.use(next);
        ScorchedArchitectMod.LOGGER.info("Opened expedition {} around {}, {}; realm layout now {}",
                g.index, g.x, g.z, next.definition());
        for (UUID id : List.copyOf(WAITING)) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) {
                choose(p, g.index);
            }
        }
        WAITING.clear();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            VoyageJournal.sync(p, false);
        }
    }

    private static ServerLevel realm(CommandSourceStack s) {
        ServerLevel level = s.getServer().getLevel(WorldContent.ARENA);
        if (level == null) {
            CustomRuinPort.say(s, "This server has no Sovereign Summit.");
        }
        return level;
    }

    public static int info(CommandSourceStack s) {
        if (s.getEntity() instanceof ServerPlayer p) {
            ServerLevel level = realm(s);
            if (level == null) {
                return 0;
            }
            int set = set(p);
            int restored = VoyageArchive.get(level).restoredCount(set);
            String text = set == 0 ? "You follow the realm's own five great ruins, near the summit."
                    : describe(set);
            CustomRuinPort.say(s, text + " Restored: " + restored + " of 5." + (VoyageJournal.memory(p).contains(KEY)
                    || !expeditions() ? ""
                    : " (Your set is chosen when you first enter the liberated realm.)"));
            return 1;
        }
        return list(s);
    }

    /** Sends a follower of an expedition to that land's edge. */
    public static int travel(ServerPlayer p) {
        ServerLevel level = RealmPort.level(p);
        if (!level.dimension().equals(WorldContent.ARENA) || !ArenaAftermath.liberated(level)) {
            CustomRuinPort.tell(p, "Expeditions set out from the liberated realm.");
            return 0;
        }
        int set = set(p);
        if (set == 0) {
            CustomRuinPort.tell(p, "You follow the realm's own five great ruins; their lights are near the summit.");
            return 0;
        }
        if (VoyageJournal.found(p) != 0) {
            CustomRuinPort.tell(p, "You have found a light of your own five. Your Journal returns you to the lights you have found.");
            return 0;
        }
        int[] at = VoyageLayout.plan().group(set).arrival();
        // Step outward from the arrival point until a player can stand.
        Vec3 landing = landing(p, level, at[0], at[1]);
        if (landing == null) {
            CustomRuinPort.tell(p, "The edge of your expedition's land has no safe footing yet."
                    + " Try again, or follow your Journal.");
            return 0;
        }
        RealmPort.teleport(p, landing);
        CustomRuinPort.tell(p, "You stand at the edge of your expedition's land. Its road leads to"
                + " all five; your Journal follows their lights.");
        return 1;
    }

    /** The nearest sound footing to a point, searched in square rings outward. */
    private static Vec3 landing(ServerPlayer p, ServerLevel level, int x, int z) {
        for (int ring = 0; ring <= 8; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    // Candidates three blocks apart.
                    int ax = x + dx * 3;
                    int az = z + dz * 3;
                    Vec3 at = new Vec3(ax + 0.5, RealmPort.surface(level, ax, az), az + 0.5);
                    if (SafePositions.canStand(p, at)) {
                        return at;
                    }
                }
            }
        }
        return null;
    }

    /** Lets an adventurer whose five others have begun restoring ask for an expedition of their own. */
    public static int request(ServerPlayer p) {
        ServerLevel level = RealmPort.level(p);
        if (!expeditions()) {
            CustomRuinPort.tell(p, "Expeditions are turned off on this server.");
            return 0;
        }
        if (!level.dimension().equals(WorldContent.ARENA) || !ArenaAftermath.liberated(level)) {
            CustomRuinPort.tell(p, "Expeditions set out from the liberated realm.");
            return 0;
        }
        if (VoyageJournal.found(p) != 0) {
            CustomRuinPort.tell(p, "You have already found lights of the five you follow. An"
                    + " operator can move you with /architect expedition assign.");
            return 0;
        }
        if (VoyageArchive.get(level).restoredCount(set(p)) == 0) {
            CustomRuinPort.tell(p, "Nobody has restored any of the five you follow yet: they are still yours to restore.");
            return 0;
        }
        int old = set(p);
        VoyageJournal.memory(p).remove(KEY);
        assign(p);
        if (WAITING.contains(p.getUUID()) && opening == null) {
            WAITING.remove(p.getUUID());
            VoyageJournal.memory(p).putInt(KEY, old);
            CustomRuinPort.tell(p, "The last search found no land; try again later.");
            return 0;
        }
        if (WAITING.contains(p.getUUID())) {
            CustomRuinPort.tell(p, "Your Journal searches for untouched land. You will be told"
                    + " where your expedition lies.");
        }
        return 1;
    }

    public static int list(CommandSourceStack s) {
        ServerLevel level = realm(s);
        if (level == null) {
            return 0;
        }
        RealmPlan plan = VoyageLayout.plan();
        VoyageArchive archive = VoyageArchive.get(level);
        CustomRuinPort.say(s, "Realm layout: " + (plan.isClassic() ? "classic" : "drawn from the world seed")
                + "; expeditions " + (expeditions() ? "on" : "off")
                + (opening != null ? "; one is being opened" : "") + ".");
        for (int set = 0; set < plan.groups(); set++) {
            RealmPlan.Group g = plan.group(set);
            ArrayList<String> names = new ArrayList<>();
            for (CompoundTag v : archive.visitors(set)) {
                names.add(RealmPort.getString(v, "Name"));
            }
            CustomRuinPort.say(s, (set == 0 ? "The realm's own five" : "Expedition " + set)
                    + " around X " + g.x + ", Z " + g.z + ": restored " + archive.restoredCount(set)
                    + " of 5; " + (names.isEmpty() ? "nobody yet"
                    : String.join(", ", names.subList(0, Math.min(12, names.size())))
                    + (names.size() > 12 ? " and " + (names.size() - 12) + " more" : "")));
        }
        return plan.groups();
    }

    /** Starts a search for another expedition's land on an operator's request. */
    public static int openCommand(CommandSourceStack s) {
        ServerLevel level = realm(s);
        if (level == null) {
            return 0;
        }
        if (!open(level)) {
            CustomRuinPort.say(s, "The last search found no land; try again later.");
            return 0;
        }
        CustomRuinPort.say(s, "Searching for untouched land for another expedition."
                + " /architect expedition list shows it once it opens.");
        return 1;
    }

    /** Moves an adventurer to another expedition's lights. */
    public static int assignCommand(CommandSourceStack s, ServerPlayer p, int set) {
        ServerLevel level = realm(s);
        if (level == null) {
            return 0;
        }
        if (set >= VoyageLayout.sets()) {
            CustomRuinPort.say(s, "There is no expedition " + set + ". /architect expedition list shows them.");
            return 0;
        }
        if (set < 0) {
            // A negative set queues the player for a new expedition's land.
            WAITING.add(p.getUUID());
            if (!open(level)) {
                WAITING.remove(p.getUUID());
                CustomRuinPort.say(s, "The last search found no land; try again later.");
                return 0;
            }
            CustomRuinPort.say(s, RealmPort.name(p) + " will follow a new expedition once its land is found.");
            return 1;
        }
        WAITING.remove(p.getUUID());
        VoyageJournal.memory(p).putInt(KEY, set);
        VoyageJournal.sync(p, false);
        CustomRuinPort.tell(p, set == 0 ? "You now follow the realm's own five great ruins."
                : describe(set));
        CustomRuinPort.say(s, RealmPort.name(p) + " now follows "
                + (set == 0 ? "the realm's own five" : "expedition " + set)
                + ". Lights they found stay found.");
        return 1;
    }
}
