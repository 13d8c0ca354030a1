/*
 * Keeps the saved custom-ruin state of one dimension and drives every ruin from the server tick.
 * World generation reports structures that a ruin replaces through a thread-safe queue, and the
 * static tick moves them into each level's waiting map. The per-level tick then does one kind of
 * work: it runs the current Job, or checks the current Candidate, or advances a locate search, or
 * looks for a new candidate around players. A candidate that passes its rules becomes a Site in
 * state PLACING, and its Job writes blocks until the site is RUINED. A player's begin call moves a
 * RUINED site to RESTORING, and its Job then rebuilds it with a camera scene and rewards until it
 * is RESTORED.
 */
package com.dorrolia.scorchedarchitect.world;

import com.mojang.brigadier.CommandDispatcher;
import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.CameraShots;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.CustomRuinRules;
import com.dorrolia.scorchedarchitect.core.CustomRuinSettings;
import com.dorrolia.scorchedarchitect.core.RestorationMotion;
import com.dorrolia.scorchedarchitect.core.VoyageLayout;
import com.dorrolia.scorchedarchitect.event.CustomRuinCommands;
import com.dorrolia.scorchedarchitect.item.ForgottenGalaxyItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Saved state of custom ruins in one dimension: where they stand, how far
 * each one has come, and the placement or restoration currently under way.
 *
 * <p>Candidates are looked for around players, their chunks are asked to
 * load, and only then are the rules checked and blocks written. Laying and
 * restoring run within a time budget per server tick.</p>
 */
public final class CustomRuins extends CustomRuinPort.Data {
    /** The states a ruin walks through, in order. */
    private static final int PLACING = 0, RUINED = 1, RESTORING = 2, RESTORED = 3;

    /** Tag on every entity a ruin places, so a restoration can clear them. */
    private static final String FIGURE = "architect_custom_ruin";

    /** Inhabited ticks after which a chunk counts as lived in. */
    private static final int EXPLORED = 1200;

    /** Time allowed per server tick for laying a ruin (millis). */
    private static final int PLACE_BUDGET_MS = 6;

    /** Distance within which a player keeps a ruin's work going. */
    private static final int SCENE_RANGE = 320;

    /**
     * One placed ruin. x and z are the minimum corner of the turned footprint and y is the base
     * height. mx, my and mz are the template's minimum cell coordinates, and sx and sz are its
     * unturned size. cursor is the index of the next template cell to write. box holds the
     * inclusive world bounds as {minX, minY, minZ, maxX, maxY, maxZ}.
     */
    private static final class Site {
        String id = "";
        int x, y, z;
        int turn, mx, my, mz, sx = 1, sz = 1;
        int state;
        int cursor;
        int[] box = new int[6];
        UUID owner;
        boolean keepTrees;

        /**
         * Tests a point against the box widened by side horizontally, below downward and above
         * upward. The maximum edges get +1 because a block at coordinate 20 covers positions up to
         * 21. Example: with box[0]=10, box[3]=20 and side 6, px from 4 to 27 passes.
         */
        boolean near(double px, double py, double pz, int side, int below, int above) {
            return px >= box[0] - side && px <= box[3] + 1 + side
                && pz >= box[2] - side && pz <= box[5] + 1 + side
                && py >= box[1] - below && py <= box[4] + 1 + above;
        }

        /**
         * Midpoint of the inclusive block span. Example: box 10..20 gives (10 + 21) / 2 = 15.5,
         * the middle of the 11 blocks.
         */
        double centerX() { return (box[0] + box[3] + 1) / 2.0; }

        double centerZ() { return (box[2] + box[5] + 1) / 2.0; }

        /**
         * Converts a template-local column to world X by adding the offset that
         * CustomRuinRules.turnX returns for this turn and size to the footprint corner x. worldZ
         * works the same way for Z.
         */
        int worldX(int lx, int lz) { return x + CustomRuinRules.turnX(lx, lz, sx, sz, turn); }
        int worldZ(int lx, int lz) { return z + CustomRuinRules.turnZ(lx, lz, sx, sz, turn); }
    }

    /**
     * Saved in insertion order. The scan in tick resumes the first unfinished site in this order,
     * so earlier sites take priority.
     */
    private final List<Site> sites = new ArrayList<>();
    /**
     * Keys of grid cells, listed spots and replacements that have produced a site. A settled key
     * is never turned into a candidate again.
     */
    private final Set<String> settled = new HashSet<>();
    /**
     * Maps a tryKey (cell key plus "#" plus terrain key) to the next attempt index that place
     * should try. Failures raise it through a max-merge, so it never goes down.
     */
    private final Map<String, Integer> attempts = new HashMap<>();
    /** Structure-replacement sites waiting, by key -> ruin id, fixed X and Z. */
    private final Map<String, String[]> waiting = new LinkedHashMap<>();

    /**
     * Caches place results by cell key, including empty arrays for cells that get nothing. The
     * cache is cleared when the library object changes, and an entry is dropped once its cell
     * settles or fails.
     */
    private final transient Map<String, int[]> places = new HashMap<>();
    /** Coordinate entries already refused, so the same failure is not tried again. */
    private final transient Set<String> refused = new HashSet<>();
    /**
     * The library this level last ticked with. It is compared by identity, so any reload counts as
     * a change.
     */
    private transient CustomRuinLibrary seen;
    /**
     * At most one candidate exists per level. While it is set, search and hunt do not run.
     */
    private transient Candidate candidate;
    /**
     * Set when a job or candidate ends, so the next tick scans for work at once instead of waiting
     * for the tick where game time modulo 20 is 11.
     */
    private transient boolean eager;
    /**
     * Rotating start index into the library's ruins. Each search begins after the ruin that last
     * produced a candidate, so one ruin cannot take every pass.
     */
    private transient int first;
    /**
     * At most one Job runs per level. While it is set, nothing else in the level's tick runs.
     */
    private transient Job job;
    /**
     * Locate searches in arrival order. Only the head is worked on, and locate caps the queue at
     * 8.
     */
    private final transient ArrayDeque<Hunt> hunts = new ArrayDeque<>();

    /**
     * Rebuilds the saved lists. Only the saved fields are restored; every transient cache starts
     * empty and is filled by later ticks.
     */
    public static CustomRuins load(CompoundTag tag) {
        CustomRuins data = new CustomRuins();
        for (CompoundTag entry : CustomRuinPort.list(tag, "Sites")) {
            Site site = new Site();
            site.id = CustomRuinPort.text(entry, "Ruin");
            site.x = CustomRuinPort.number(entry, "X");
            site.y = CustomRuinPort.number(entry, "Y");
            site.z = CustomRuinPort.number(entry, "Z");
            site.turn = CustomRuinPort.number(entry, "Turn");
            site.mx = CustomRuinPort.number(entry, "MinX");
            site.my = CustomRuinPort.number(entry, "MinY");
            site.mz = CustomRuinPort.number(entry, "MinZ");
            // Sizes are kept at least 1 because worldX and worldZ pass them to the turn maths.
            site.sx = Math.max(1, CustomRuinPort.number(entry, "SizeX"));
            site.sz = Math.max(1, CustomRuinPort.number(entry, "SizeZ"));
            // Clamps a stored state into 0..3. For example, 7 loads as RESTORED and -2 loads as
            // PLACING.
            site.state = Math.max(PLACING, Math.min(RESTORED, CustomRuinPort.number(entry, "State")));
            site.cursor = Math.max(0, CustomRuinPort.number(entry, "Cursor"));
            site.keepTrees = CustomRuinPort.number(entry, "KeepTrees") != 0;
            int[] box = CustomRuinPort.array(entry, "Box");
            // A box of any other length keeps the default six zeros, so code that indexes
            // box[0..5] can still run.
            if (box.length == 6) {
                site.box = box;
            }
            // UUID.fromString throws IllegalArgumentException on malformed text, and that is
            // caught below.
            try {
                String owner = CustomRuinPort.text(entry, "Owner");
                if (!owner.isEmpty()) {
                    site.owner = UUID.fromString(owner);
                }
            } catch (IllegalArgumentException ignored) {
                // An unreadable owner leaves the site unowned.
            }
            data.sites.add(site);
        }
        for (CompoundTag entry : CustomRuinPort.list(tag, "Settled")) {
            data.settled.add(CustomRuinPort.text(entry, "K"));
        }
        for (CompoundTag entry : CustomRuinPort.list(tag, "Attempts")) {
            data.attempts.put(CustomRuinPort.text(entry, "K"), CustomRuinPort.number(entry, "N"));
        }
        // X and Z are held as strings because the runtime map keeps ruin id, X and Z together in
        // one String array.
        for (CompoundTag entry : CustomRuinPort.list(tag, "Waiting")) {
            data.waiting.put(CustomRuinPort.text(entry, "K"), new String[]{CustomRuinPort.text(entry, "Ruin"),
                String.valueOf(CustomRuinPort.number(entry, "X")), String.valueOf(CustomRuinPort.number(entry, "Z"))});
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Site site : sites) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Ruin", site.id);
            entry.putInt("X", site.x);
            entry.putInt("Y", site.y);
            entry.putInt("Z", site.z);
            entry.putInt("Turn", site.turn);
            entry.putInt("MinX", site.mx);
            entry.putInt("MinY", site.my);
            entry.putInt("MinZ", site.mz);
            entry.putInt("SizeX", site.sx);
            entry.putInt("SizeZ", site.sz);
            entry.putInt("State", site.state);
            entry.putInt("Cursor", site.cursor);
            entry.putInt("KeepTrees", site.keepTrees ? 1 : 0);
            // The box is cloned so the saved tag does not share its array with the live site,
            // whose box start may grow during a restoration.
            entry.putIntArray("Box", site.box.clone());
            if (site.owner != null) {
                entry.putString("Owner", site.owner.toString());
            }
            list.add(entry);
        }
        tag.put("Sites", list);
        ListTag keys = new ListTag();
        // Sorting gives the settled list a stable order from one save to the next.
        settled.stream().sorted().forEach(key -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("K", key);
            keys.add(entry);
        });
        tag.put("Settled", keys);
        ListTag tries = new ListTag();
        attempts.forEach((key, count) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("K", key);
            entry.putInt("N", count);
            tries.add(entry);
        });
        tag.put("Attempts", tries);
        ListTag held = new ListTag();
        waiting.forEach((key, value) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("K", key);
            entry.putString("Ruin", value[0]);
            // The X and Z strings always come from String.valueOf of an int, in replaces or in
            // load, so parsing them back cannot fail on those values.
            entry.putInt("X", Integer.parseInt(value[1]));
            entry.putInt("Z", Integer.parseInt(value[2]));
            held.add(entry);
        });
        tag.put("Waiting", held);
        return tag;
    }

    /** How many library problems each player has been told about. */
    private static final Map<UUID, Integer> TOLD = new HashMap<>();
    /**
     * The library object that TOLD belongs to. When a different library appears, the counts are
     * reset so the new problems are shown from the start.
     */
    private static CustomRuinLibrary toldOf;
    /** Replacements found during world generation: dimension, key, ruin id, x, z. */
    private static final ConcurrentLinkedQueue<String[]> HELD = new ConcurrentLinkedQueue<>();
    /**
     * Holds "dimension|key" for every queued replacement, so a structure that is reported many
     * times is queued only once. It is a concurrent set because replaces can be called off the
     * server thread.
     */
    private static final Set<String> HELD_KEYS = ConcurrentHashMap.newKeySet();
    /**
     * The library the locate command names were last built from. It is compared by identity.
     */
    private static CustomRuinLibrary commandsFor;
    /** Candidates a single search may try before answering. */
    private static final int HUNT_TRIES = 48;
    /** Ticks a single search may take before answering. */
    private static final int HUNT_TICKS = 2400;

    /**
     * Called while a structure generates: if a custom ruin replaces it, the
     * place is queued for the server thread and the structure is suppressed.
     */
    public static boolean replaces(WorldGenLevel level, Object structure, int x0, int z0, int x1, int z1, int chunkX,
            int chunkZ) {
        // Without a server nothing can be queued, so the structure is allowed to generate.
        MinecraftServer server = level.getServer();
        if (server == null) {
            return false;
        }
        String id = CustomRuinPort.structureId(level, structure);
        if (id == null) {
            return false;
        }
        CustomRuinLibrary.Entry ruin = CustomRuinLibrary.of(server).replacing(id);
        String dimension = CustomRuinPort.dimension(level);
        if (ruin == null || ruin.broken() != null || !ruin.settings().inDimension(dimension)) {
            return false;
        }
        // The key ties the ruin to the structure and chunk. For example, ruin tower replacing
        // minecraft:village_plains in chunk 3,-2 gives
        // "tower@replaces:minecraft:village_plains:3,-2".
        String key = ruin.id() + "@replaces:" + id + ":" + chunkX + "," + chunkZ;
        // The fixed position is the integer midpoint of the given bounds. For example, x0=100 and
        // x1=131 give 115.
        if (HELD_KEYS.add(dimension + "|" + key)) {
            HELD.add(new String[]{dimension, key, ruin.id(), String.valueOf((x0 + x1) / 2),
                String.valueOf((z0 + z1) / 2)});
            // The set is cleared to bound its memory. A structure reported again afterwards is
            // queued again, and tick then drops it if it is settled, while putIfAbsent ignores it
            // if it is already waiting.
            if (HELD_KEYS.size() > 100000) {
                HELD_KEYS.clear();
            }
        }
        // true is returned even when the key was already held, so every report of this structure
        // is suppressed.
        return true;
    }

    /** Server tick: hands over queued replacements, refreshes commands, reports problems and runs each level. */
    public static void tick(MinecraftServer server) {
        // Runs four steps in order: hand over queued replacements, refresh the locate command,
        // report library problems, then tick each level.
        CustomRuinLibrary library = CustomRuinLibrary.of(server);
        String[] held;
        // Each queued entry goes to every level whose dimension string matches. Keys that are
        // already settled are skipped, and putIfAbsent keeps the first fixed position ever
        // recorded for a key.
        while ((held = HELD.poll()) != null) {
            for (ServerLevel level : server.getAllLevels()) {
                if (!CustomRuinPort.dimension(level).equals(held[0])) {
                    continue;
                }
                CustomRuins data = CustomRuinPort.data(level);
                if (!data.settled.contains(held[1])
                    && data.waiting.putIfAbsent(held[1], new String[]{held[2], held[3], held[4]}) == null) {
                    data.setDirty();
                }
            }
        }
        // A new library object rebuilds the locate command's ruin names. Data-pack ruins keep
        // their own id, while the rest get the scorchedarchitect namespace. The command tree is
        // then resent to every player so their completion matches.
        if (commandsFor != library) {
            commandsFor = library;
            ArrayList<String> names = new ArrayList<>();
            for (CustomRuinLibrary.Entry ruin : library.ruins()) {
                if (ruin.settings().enabled()) {
                    names.add(ruin.datapack() ? ruin.id() : "scorchedarchitect:" + ruin.id());
                }
            }
            CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
            CustomRuinCommands.locate(dispatcher, names);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                server.getCommands().sendCommands(player);
            }
        }
        // Runs every 100 ticks while problems exist. Only players online for more than 200 ticks
        // are told, and only operators or players on a non-dedicated server.
        if (server.getTickCount() % 100 == 0 && !library.problems().isEmpty()) {
            if (toldOf != library) {
                toldOf = library;
                TOLD.clear();
            }
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.tickCount <= 200 || !(CustomRuinPort.operator(player) || !server.isDedicatedServer())) {
                    continue;
                }
                int from = TOLD.getOrDefault(player.getUUID(), 0);
                List<String> problems = library.problems();
                // At most six problems are shown per player.
                for (int i = from; i < Math.min(problems.size(), from + 6); ++i) {
                    CustomRuinPort.tell(player, "Custom ruin " + problems.get(i));
                }
                // TOLD jumps to the full count, so problems past the first six are never shown
                // later. Example: with 10 problems and from=0, entries 0..5 are shown, TOLD
                // becomes 10, and the next pass shows nothing.
                if (from < problems.size()) {
                    TOLD.put(player.getUUID(), problems.size());
                }
            }
        }
        // With no ruins in the library, no level has any work.
        if (library.ruins().isEmpty()) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            CustomRuins data = CustomRuinPort.data(level);
            // A level is idle when it has no players, or when nothing is enabled and it holds no
            // sites, waiting entries, candidate or job. The && terms bind before ||. A level with
            // pending searches still ticks.
            boolean idle = level.players().isEmpty()
                || !library.anyEnabled() && data.sites.isEmpty() && data.waiting.isEmpty()
                && data.candidate == null && data.job == null;
            if (data.hunts.isEmpty() && idle) {
                continue;
            }
            data.tick(level, library);
        }
    }

    /** One level's tick: runs the job, the candidate or a search, in that order. */
    private void tick(ServerLevel level, CustomRuinLibrary library) {
        // On a library change the place and refusal caches are cleared. Only on a reload, not on
        // first sight, is the candidate dropped and every pending search answered with null. A
        // running job is kept.
        if (seen != library) {
            // A reloaded library invalidates cached places and pending searches.
            boolean reread = seen != null;
            seen = library;
            places.clear();
            refused.clear();
            if (reread) candidate = null;
            while (reread && !hunts.isEmpty()) {
                hunts.poll().answer.accept(null);
            }
        }
        // Game time 3 modulo 20 spreads the hint to once a second.
        if (level.getGameTime() % 20L == 3L) {
            hint(level, library);
        }
        // A running job takes the whole tick. When it ends, eager lets the next tick look for work
        // at once.
        if (job != null) {
            run(level, library);
            if (job == null) {
                eager = true;
            }
            return;
        }
        if (candidate != null) {
            consider(level);
            if (candidate == null) {
                eager = true;
            }
            return;
        }
        if (!hunts.isEmpty()) {
            hunt(level);
            return;
        }
        // Without eager, scanning and searching happen once per second, on the tick where game
        // time modulo 20 is 11.
        if (!eager && level.getGameTime() % 20L != 11L) {
            return;
        }
        eager = false;
        // Resumes the first unfinished site whose ruin is usable and that has a player within
        // range. Only when no such site exists does search look for a new candidate.
        for (Site site : sites) {
            if (site.state != PLACING && site.state != RESTORING) {
                continue;
            }
            CustomRuinLibrary.Entry ruin = library.get(site.id);
            if (ruin == null || ruin.broken() != null || !watched(level, site)) {
                continue;
            }
            job = new Job(site);
            return;
        }
        search(level, library);
    }

    /** Whether any player is within range of the site, horizontally. */
    private static boolean watched(ServerLevel level, Site site) {
        // The player's own Y is passed as the target height, so the distance is horizontal. It is
        // compared with 320 squared, which is 102400.
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(site.centerX(), player.getY(), site.centerZ())
                < (double) SCENE_RANGE * SCENE_RANGE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns NOT_HERE when the library is empty or the player stands at no site. The checks run
     * in order, and the first refusal is shown on the player's bar and gives REFUSED. Since
     * PLACING, RESTORING and RESTORED are all refused, only a RUINED site can start.
     */
    public static Answer begin(ServerPlayer player) {
        ServerLevel level = CustomRuinPort.level(player);
        CustomRuinLibrary library = CustomRuinLibrary.of(level.getServer());
        if (library.ruins().isEmpty()) {
            return Answer.NOT_HERE;
        }
        CustomRuins data = CustomRuinPort.data(level);
        Site site = data.at(player);
        if (site == null) {
            return Answer.NOT_HERE;
        }
        CustomRuinLibrary.Entry ruin = library.get(site.id);
        String refusal = null;
        if (ruin == null || ruin.broken() != null) {
            refusal = "The plan of this ruin is not here any more.";
        } else if (site.state == RESTORED) {
            refusal = "This ruin is already whole.";
        } else if (site.state == RESTORING) {
            refusal = "This ruin is already remembering. It continues while someone is near.";
        } else if (site.state == PLACING) {
            refusal = "This ruin is still settling. Try again in a moment.";
        } else if (!ruin.restorable()) {
            refusal = "This ruin has nothing left to remember.";
        } else if (level.dimension().equals(WorldContent.ARENA) && !ArenaAftermath.liberated(level)) {
            refusal = "The Galaxy is silent until this realm is liberated.";
        } else if (ruin.settings().allLights() && VoyageJournal.found(player) != 31) {
            // 31: one bit for each of the five lights.
            refusal = "Remember all five lights before restoring this ruin.";
        }
        if (refusal != null) {
            CustomRuinPort.bar(player, refusal);
            return Answer.REFUSED;
        }
        // The cursor restarts at 0 because it now walks the restored template. The caller becomes
        // the owner who sees the camera and gets the rewards.
        site.state = RESTORING;
        site.cursor = 0;
        site.owner = player.getUUID();
        data.setDirty();
        // If another job is running, no job is made here. The site stays RESTORING, and the scan
        // in tick starts it once the level's job slot is free.
        if (data.job == null) {
            data.job = new Job(site);
        }
        CustomRuinPort.tell(player, "Preparing the ruin. Its restoration begins once the surrounding stone is ready.");
        return Answer.STARTED;
    }

    /** @return the site around this player, if any. */
    private Site at(ServerPlayer player) {
        // Returns the first site, in list order, whose box widened by 6 sideways, 5 below and 10
        // above contains the player.
        for (Site site : sites) {
            if (site.near(player.getX(), player.getY(), player.getZ(), 6, 5, 10)) {
                return site;
            }
        }
        return null;
    }

    /** Shows the restoration prompt to players holding a Galaxy at a ruined site. */
    private void hint(ServerLevel level, CustomRuinLibrary library) {
        // Runs once a second. The prompt appears only for a player holding a Galaxy in either hand
        // at a RUINED site whose ruin is restorable.
        for (ServerPlayer player : level.players()) {
            boolean galaxy = player.getMainHandItem().getItem() instanceof ForgottenGalaxyItem
                || player.getOffhandItem().getItem() instanceof ForgottenGalaxyItem;
            if (!galaxy) {
                continue;
            }
            Site site = at(player);
            if (site == null || site.state != RUINED) {
                continue;
            }
            CustomRuinLibrary.Entry ruin = library.get(site.id);
            if (ruin != null && ruin.restorable()) {
                CustomRuinPort.bar(player, "The Galaxy remembers " + ruin.settings().name()
                    + ". Use it here to restore it.");
            }
        }
    }

    public enum Answer { NOT_HERE, STARTED, REFUSED }

    /** One accepted candidate, waiting for its columns to load. */
    private static final class Candidate {
        final CustomRuinLibrary.Entry ruin;
        /** Settlement key: ruin id plus which place or the grid cell it came from. */
        final String key;
        /** Key under which failed attempts are counted, per terrain settings. */
        final String tryKey;
        /**
         * x and z are the centre of the footprint, and turn is the number of quarter turns.
         */
        final int x, z, turn;
        /** Exact height for coordinate-listed places, null to compute it. */
        final Integer y;
        /** Listed places skip the spacing, slope, biome, structure and exploration checks. */
        final boolean listed;
        /**
         * The player who asked for this placement, or null for automatic ones. That player is told
         * about refusals and becomes the site's owner.
         */
        final UUID by;
        /**
         * Ticks this candidate has waited for its template or chunks. Past 1200 it is dropped.
         */
        int age;
        /** Chunks already asked to load. */
        final Set<Long> asked = new HashSet<>();

        Candidate(CustomRuinLibrary.Entry ruin, String key, String tryKey, int x, Integer y, int z, int turn, boolean listed, UUID by) {
            this.ruin = ruin;
            this.key = key;
            this.tryKey = tryKey;
            this.x = x;
            this.y = y;
            this.z = z;
            this.turn = turn;
            this.listed = listed;
            this.by = by;
        }
    }

    /** Ruins of this id already placed in this dimension. */
    private int standing(String id) {
        // Counts sites of every state, restored ones included, against the ruin's limit.
        int count = 0;
        for (Site site : sites) {
            if (site.id.equals(id)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * The spacing is part of the key, so changing a ruin's distance gives fresh cells. Example:
     * tower with distance 512 in cell 2,-1 gives "tower@512:2,-1".
     */
    private static String cell(CustomRuinLibrary.Entry ruin, int cellX, int cellZ) {
        return ruin.id() + "@" + ruin.settings().distance() + ":" + cellX + "," + cellZ;
    }

    /**
     * A spot without a height writes "~". Example: spot 100, no y, -50 gives
     * "tower@listed:100,~,-50".
     */
    private static String listed(CustomRuinLibrary.Entry ruin, CustomRuinSettings.Spot spot) {
        return ruin.id() + "@listed:" + spot.x() + "," + (spot.y() == null ? "~" : spot.y().toString()) + "," + spot.z();
    }

    /** A turn drawn at placement time, unless the settings pin one. */
    private static int turn(CustomRuinSettings settings, int drawn) {
        // A negative rotation in the settings means none is pinned, so the drawn turn is used.
        return settings.rotation() < 0 ? drawn : settings.rotation();
    }

    /** Hands out at most one placement to begin this pass. */
    private void search(ServerLevel level, CustomRuinLibrary library) {
        // Reach is one chunk past the server view distance, in blocks. A view distance of 10 gives
        // 176. Every reach test uses the larger of the X and Z distances.
        String dimension = CustomRuinPort.dimension(level);
        int reach = (level.getServer().getPlayerList().getViewDistance() + 1) * 16;

        Iterator<Map.Entry<String, String[]>> known = waiting.entrySet().iterator();
        while (known.hasNext()) {
            Map.Entry<String, String[]> entry = known.next();
            CustomRuinLibrary.Entry ruin = library.get(entry.getValue()[0]);
            // Entries whose ruin is gone or broken, or whose key already settled, are removed for
            // good.
            if (ruin == null || ruin.broken() != null || settled.contains(entry.getKey())) {
                known.remove();
                setDirty();
                continue;
            }
            int wantedX = Integer.parseInt(entry.getValue()[1]);
            int wantedZ = Integer.parseInt(entry.getValue()[2]);
            for (ServerPlayer player : level.players()) {
                if (Math.max(Math.abs(player.getX() - wantedX), Math.abs(player.getZ() - wantedZ)) > reach) {
                    continue;
                }
                // Only once the replaced structure's chunk is loaded.
                if (CustomRuinPort.now(level, wantedX >> 4, wantedZ >> 4) == null) {
                    continue;
                }
                // The turn comes from the seeded roll for salt 7 scaled by 4 and truncated, unless
                // the settings pin one. listed=true makes consider skip the spacing, slope, biome,
                // structure and exploration checks.
                candidate = new Candidate(ruin, entry.getKey(), null, wantedX, null, wantedZ,
                    turn(ruin.settings(), (int) (CustomRuinRules.roll(level.getSeed(), ruin.id(), wantedX, wantedZ, 7) * 4)), true, null);
                return;
            }
        }

        ArrayList<CustomRuinLibrary.Entry> ruins = new ArrayList<>(library.ruins());
        for (int offset = 0; offset < ruins.size(); ++offset) {
            CustomRuinLibrary.Entry ruin = ruins.get((first + offset) % ruins.size());
            CustomRuinSettings settings = ruin.settings();
            if (!settings.enabled() || ruin.broken() != null || !settings.inDimension(dimension)) {
                continue;
            }

            // Listed coordinates are not bound by the ruin's limit.
            if (settings.byCoordinates()) {
            // A spot only needs a player within reach. Its chunks are loaded later by consider,
            // and a refused spot is not retried until the caches are cleared.
            for (CustomRuinSettings.Spot spot : settings.coordinates()) {
                String key = listed(ruin, spot);
                if (settled.contains(key) || refused.contains(key)) {
                    continue;
                }
                for (ServerPlayer player : level.players()) {
                    if (Math.max(Math.abs(player.getX() - spot.x()), Math.abs(player.getZ() - spot.z())) > reach) {
                        continue;
                    }
                    candidate = new Candidate(ruin, key, null, spot.x(), spot.y(), spot.z(),
                        turn(settings, (int) (CustomRuinRules.roll(level.getSeed(), ruin.id(), spot.x(), spot.z(), 7) * 4)), true, null);
                    // The next search starts with the ruin after this one.
                    first = (first + offset + 1) % ruins.size();
                    return;
                }
            }
            }

            // A limit of 0 means unlimited. Only grid placement counts against the limit.
            if (!settings.byBiome() || (settings.limit() > 0 && standing(ruin.id()) >= settings.limit())) {
                continue;
            }
            for (ServerPlayer player : level.players()) {
                int playerX = player.blockPosition().getX();
                int playerZ = player.blockPosition().getZ();
                int distance = settings.distance();
                // Covers every cell touching the square of reach around the player. Example: with
                // distance 256, X 300 and reach 176, floorDiv(124,256)=0 to floorDiv(476,256)=1,
                // so cells 0 and 1.
                for (int cellX = Math.floorDiv(playerX - reach, distance); cellX <= Math.floorDiv(playerX + reach, distance); ++cellX) {
                    for (int cellZ = Math.floorDiv(playerZ - reach, distance); cellZ <= Math.floorDiv(playerZ + reach, distance); ++cellZ) {
                        String key = cell(ruin, cellX, cellZ);
                        if (settled.contains(key)) {
                            continue;
                        }
                        int[] at = place(level, ruin, cellX, cellZ, key);
                        if (at.length == 0) {
                            continue;
                        }
                        // A cell's place can lie anywhere in the cell, so it is rechecked against
                        // reach and its chunk must be loaded.
                        if (Math.max(Math.abs(playerX - at[0]), Math.abs(playerZ - at[1])) > reach) {
                            continue;
                        }
                        if (CustomRuinPort.now(level, at[0] >> 4, at[1] >> 4) == null) {
                            continue;
                        }
                        // The tryKey is set so that a refusal advances this cell's attempt
                        // counter.
                        candidate = new Candidate(ruin, key, key + "#" + settings.terrainKey(), at[0], null, at[1],
                            turn(settings, at[2]), false, null);
                        first = (first + offset + 1) % ruins.size();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Where the ruin of this grid cell would stand, cached per key.
     *
     * @return {@code {x, z, turn, attempt}}, or an empty array if the cell
     *         gets no ruin
     */
    private int[] place(ServerLevel level, CustomRuinLibrary.Entry ruin, int cellX, int cellZ, String key) {
        // Runs only on the first lookup of a key. CustomRuinRules.chosen decides whether the cell
        // gets a ruin at all. Attempts then run from the saved counter up to 15, each giving a
        // position and turn, and the first whose noise biome at the sample height passes is kept.
        // The >> 2 converts block coordinates to biome quarter coordinates. Example: a saved
        // counter of 3 tries attempts 3..15.
        return places.computeIfAbsent(key, unused -> {
            CustomRuinSettings settings = ruin.settings();
            long seed = level.getSeed();
            if (!CustomRuinRules.chosen(seed, ruin.id(), cellX, cellZ, settings.chance())) {
                return new int[0];
            }
            // Attempts that already failed on this terrain are skipped.
            for (int attempt = attempts.getOrDefault(key + "#" + settings.terrainKey(), 0); attempt < 16; ++attempt) {
                int[] at = CustomRuinRules.place(seed, ruin.id(), settings.distance(), cellX, cellZ, attempt);
                if (CustomRuinPort.inBiome(level.getUncachedNoiseBiome(at[0] >> 2, sample(level, settings) >> 2, at[1] >> 2),
                    settings)) {
                    return new int[]{at[0], at[1], at[2], attempt};
                }
            }
            return new int[0];
        });
    }

    /** Height at which the biome of a possible place is sampled. */
    private static int sample(ServerLevel level, CustomRuinSettings settings) {
        // Cave and range ruins sample at the middle of their band; for example, minY 10 and maxY
        // 50 give 30.
        if (settings.height() == CustomRuinSettings.Height.CAVE || settings.height() == CustomRuinSettings.Height.RANGE) {
            return (settings.minY() + settings.maxY()) / 2;
        }
        // Dimensions with a ceiling sample at 64. Otherwise sea level plus 128 is used, capped one
        // below the world top; sea level 63 gives 191.
        return level.dimensionType().hasCeiling() ? 64
            : Math.min(CustomRuinPort.maxY(level) - 1, level.getSeaLevel() + 128);
    }

    /** @return the turned template's columns around x, z: {x0, z0, x1, z1}. */
    private static int[] footprint(CustomRuinTemplate t, int x, int z, int turn) {
        // Odd turns swap width and depth, and the footprint is centred on x, z. Example: sizeX 9,
        // sizeZ 6, turn 1 at 100,200 gives w=6, d=9 and {97, 196, 102, 204}.
        int w = (turn & 1) == 0 ? t.sizeX : t.sizeZ;
        int d = (turn & 1) == 0 ? t.sizeZ : t.sizeX;
        return new int[]{x - w / 2, z - d / 2, x - w / 2 + w - 1, z - d / 2 + d - 1};
    }

    /**
     * Keeps the chunks of an area loaded and asks for a few missing ones each
     * tick. Fills {@code progress} with ready and total chunks.
     *
     * @return whether every chunk of the area is loaded
     */
    private static boolean loaded(ServerLevel level, int x0, int z0, int x1, int z1, Set<Long> asked, int[] progress) {
        // The refresh tick, where game time modulo 20 is 0, holds every chunk already asked for
        // once per second.
        boolean refresh = level.getGameTime() % 20L == 0L;
        int ready = 0;
        int total = 0;
        int budget = 4;
        for (int chunkX = x0 >> 4; chunkX <= x1 >> 4; ++chunkX) {
            for (int chunkZ = z0 >> 4; chunkZ <= z1 >> 4; ++chunkZ) {
                ++total;
                // chunkX fills the high 32 bits and chunkZ the low 32 bits; the mask stops a
                // negative chunkZ from filling the high bits.
                long key = (long) chunkX << 32 | chunkZ & 0xffffffffL;
                boolean here = CustomRuinPort.now(level, chunkX, chunkZ) != null;
                if (here) {
                    ++ready;
                }
                // An asked chunk is held only on a refresh tick. A new one is held and recorded
                // while budget lasts. Only chunks that are not loaded are requested and cost
                // budget, so at most 4 loads start per tick.
                if (asked.contains(key) ? refresh : budget > 0) {
                    CustomRuinPort.hold(level, chunkX, chunkZ);
                    if (asked.add(key) && !here) {
                        CustomRuinPort.request(level, chunkX, chunkZ);
                        --budget;
                    }
                }
            }
        }
        progress[0] = ready;
        progress[1] = total;
        return ready == total;
    }

    /** Checks the candidate once its chunks are loaded, and either lays it out or records why not. */
    private void consider(ServerLevel level) {
        // The template may not be ready yet, and null is waited out for up to 1200 ticks unless
        // the ruin reports itself broken.
        Candidate c = candidate;
        CustomRuinTemplate t = c.ruin.template(level, false);
        if (t == null) {
            if (c.ruin.broken() != null || ++c.age > 1200) {
                candidate = null;
            }
            return;
        }
        int[] f = footprint(t, c.x, c.z, c.turn);
        // The footprint is rounded to chunks. For example, x and z 0..40 each span chunks 0..2, so
        // 9 chunks must load before any rule is checked.
        if (!loaded(level, f[0], f[1], f[2], f[3], c.asked, new int[2])) {
            if (++c.age > 1200) {
                candidate = null;
            }
            return;
        }
        // The candidate is cleared before the checks, so any outcome ends it. The checks then run
        // in order, and the first refusal wins.
        candidate = null;
        CustomRuinSettings settings = c.ruin.settings();
        String refusal = null;
        Integer y = null;
        boolean livedIn = false;
        // The footprint counts as lived in when any of its chunks has more than 1200 inhabited
        // ticks.
        for (int chunkX = f[0] >> 4; chunkX <= f[2] >> 4; ++chunkX) {
            for (int chunkZ = f[1] >> 4; chunkZ <= f[3] >> 4; ++chunkZ) {
                LevelChunk chunk = CustomRuinPort.now(level, chunkX, chunkZ);
                if (chunk != null && chunk.getInhabitedTime() > EXPLORED) {
                    livedIn = true;
                }
            }
        }
        for (Site other : sites) {
            // Refuses overlap with any site, of any ruin, within a 4-block margin on X and Z.
            // Height is ignored.
            if (other.box[0] - 4 <= f[2] && other.box[3] + 4 >= f[0] && other.box[2] - 4 <= f[3] && other.box[5] + 4 >= f[1]) {
                refusal = "another custom ruin stands there";
            }
        }
        if (refusal == null && !c.listed) {
            for (Site other : sites) {
                // Refuses a centre closer than a quarter of the spacing to a site of the same
                // ruin; a distance of 512 requires 128 blocks.
                if (other.id.equals(c.ruin.id())
                    && Math.hypot(other.centerX() - c.x, other.centerZ() - c.z) < settings.distance() / 4.0) {
                    refusal = "too close to another one";
                }
            }
        }
        if (refusal == null && builtIn(level, f)) {
            refusal = "the realm keeps that ground for itself";
        }
        if (refusal == null && !c.listed && settings.unexplored() && livedIn) {
            refusal = "someone has lived there";
        }
        if (refusal == null) {
            y = stand(level, c, t, f);
            if (y == null) {
                refusal = "the ground does not suit it";
            }
        }
        // Rejects a ruin that would reach below the world bottom or past its top.
        if (refusal == null && (y < CustomRuinPort.minY(level) || y + t.sizeY > CustomRuinPort.maxY(level))) {
            refusal = "it would reach outside the world";
        }
        // The biome is checked one block above the chosen base at the centre. Range heights skip
        // this check.
        if (refusal == null && !c.listed && settings.height() != CustomRuinSettings.Height.RANGE
            && !CustomRuinPort.inBiome(level.getBiome(new BlockPos(c.x, y + 1, c.z)), settings)) {
            refusal = "another biome";
        }
        if (refusal == null && !c.listed && settings.avoidStructures()) {
            // Structure search box in {minX, minY, minZ, maxX, maxY, maxZ} order, widened by 4 on
            // every side.
            int[] box = {f[0] - 4, y - 4, f[1] - 4, f[2] + 4, y + t.sizeY + 4, f[3] + 4};
            for (int chunkX = f[0] >> 4; chunkX <= f[2] >> 4 && refusal == null; ++chunkX) {
                for (int chunkZ = f[1] >> 4; chunkZ <= f[3] >> 4; ++chunkZ) {
                    if (CustomRuinPort.structureIn(level, chunkX, chunkZ, box)) {
                        refusal = "a generated structure stands there";
                        break;
                    }
                }
            }
        }
        if (refusal != null) {
            // A refused listed place is added to refused, which is transient, so it is retried
            // only after a restart or a library change. It is also dropped from waiting, logged,
            // and reported to the player who asked for it.
            if (c.listed) {
                refused.add(c.key);
                if (waiting.remove(c.key) != null) {
                    setDirty();
                }
                String why = "Custom ruin " + c.ruin.id() + " was not built at " + c.x + " " + c.z + ": " + refusal + ".";
                ScorchedArchitectMod.LOGGER.warn(why);
                ServerPlayer requester = c.by == null ? null : level.getServer().getPlayerList().getPlayer(c.by);
                if (requester != null) {
                    CustomRuinPort.tell(requester, why);
                }
            } else {
                // The next attempt in this cell starts after the one that failed.
                int[] place = places.remove(c.key);
                // The counter moves past the failed attempt. For example, attempt 5 stores 6, and
                // a missing cache entry stores 1. Math::max keeps a higher saved count.
                attempts.merge(c.tryKey, place != null && place.length > 3 ? place[3] + 1 : 1, Math::max);
                setDirty();
                ScorchedArchitectMod.LOGGER.debug("Custom ruin {} passes over {} {}: {}", c.ruin.id(), c.x, c.z, refusal);
            }
            return;
        }
        // Builds the new site: x and z take the footprint corner and the box takes the full
        // template height above y.
        Site site = new Site();
        site.id = c.ruin.id();
        site.x = f[0];
        site.y = y;
        site.z = f[1];
        site.turn = c.turn;
        site.mx = t.minX;
        site.my = t.minY;
        site.mz = t.minZ;
        site.sx = t.sizeX;
        site.sz = t.sizeZ;
        site.state = PLACING;
        site.owner = c.by;
        // A listed ruin on lived-in ground keeps its trees, because prepare then skips tree
        // clearing.
        site.keepTrees = c.listed && livedIn;
        site.box = new int[]{f[0], y, f[1], f[2], y + t.sizeY - 1, f[3]};
        sites.add(site);
        // Settling the key stops it from being tried again, and the cached place and waiting entry
        // are dropped. The Job starts at once in PLACING.
        settled.add(c.key);
        places.remove(c.key);
        waiting.remove(c.key);
        setDirty();
        ScorchedArchitectMod.LOGGER.info("Custom ruin {} spawns at {} {} {} in {}",
            site.id, c.x, y, c.z, CustomRuinPort.dimension(level));
        job = new Job(site);
    }

    /** Whether the footprint touches ground the arena keeps for its own content. */
    private static boolean builtIn(ServerLevel level, int[] f) {
        // Only the arena dimension keeps ground for itself.
        if (!level.dimension().equals(WorldContent.ARENA)) {
            return false;
        }
        // Samples every 8 blocks from 8 outside the footprint to 8 beyond it, with the last step
        // clamped to the far edge. Example: with f[0]=100 and f[2]=115, X takes 92, 100, 108, 116
        // and 123. A sample within 470 blocks of the world origin, or on a column that
        // VoyageLayout gives a ruin, refuses the place.
        for (int x = f[0] - 8; ; x = Math.min(x + 8, f[2] + 8)) {
            for (int z = f[1] - 8; ; z = Math.min(z + 8, f[3] + 8)) {
                if (Math.hypot(x, z) < 470.0 || VoyageLayout.column(x, z).ruin() != null) {
                    return true;
                }
                if (z >= f[3] + 8) {
                    break;
                }
            }
            if (x >= f[2] + 8) {
                return false;
            }
        }
    }

    /** Blocks that do not count as ground: air, plants, trees and anything without collision. */
    private static boolean soft(ServerLevel level, BlockPos at, BlockState state) {
        // Snow here is the snow layer block. The empty collision shape test catches grass, flowers
        // and other walk-through blocks.
        return state.isAir() || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.is(Blocks.BAMBOO)
            || state.is(Blocks.CACTUS) || state.is(Blocks.MUSHROOM_STEM) || state.is(Blocks.RED_MUSHROOM_BLOCK)
            || state.is(Blocks.BROWN_MUSHROOM_BLOCK) || state.is(Blocks.SNOW) || state.is(Blocks.PUMPKIN)
            || state.is(Blocks.MELON) || state.is(Blocks.BEE_NEST) || state.is(Blocks.COCOA)
            || state.getCollisionShape(level, at).isEmpty();
    }

    /** @return {ground y, 1 if it is water or ice}, or null when no ground lies within 64 blocks. */
    private static int[] ground(ServerLevel level, int x, int z, boolean floor) {
        // The scan starts one below the heightmap: the ocean floor heightmap in floor mode,
        // otherwise motion-blocking without leaves. It goes down at most 64 blocks and stops at
        // the world bottom.
        int top = level.getHeight(floor ? Heightmap.Types.OCEAN_FLOOR : Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        int low = CustomRuinPort.minY(level);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = top; y >= low && y > top - 64; --y) {
            BlockState state = level.getBlockState(at.set(x, y, z));
            // Outside floor mode, a fluid block without collision, or ice, counts as wet ground,
            // and the search stops there with flag 1.
            if (!floor && (!state.getFluidState().isEmpty() && state.getCollisionShape(level, at).isEmpty()
                || state.is(Blocks.ICE))) {
                return new int[]{y, 1};
            }
            if (!soft(level, at, state)) {
                return new int[]{y, 0};
            }
        }
        return null;
    }

    /** A grid of at most 7 by 7 columns spread over the footprint. */
    private static List<int[]> samples(int[] f) {
        // Each axis gets between 1 and 6 intervals, one per 4 blocks of span, giving 2 to 7
        // points. Example: span 9 gives 2 intervals at offsets 0, 4 and 9, while span 40 is capped
        // at 6 intervals.
        ArrayList<int[]> points = new ArrayList<>();
        int countX = Math.max(1, Math.min(6, (f[2] - f[0]) / 4));
        int countZ = Math.max(1, Math.min(6, (f[3] - f[1]) / 4));
        for (int i = 0; i <= countX; ++i) {
            for (int k = 0; k <= countZ; ++k) {
                points.add(new int[]{f[0] + (f[2] - f[0]) * i / countX, f[1] + (f[3] - f[1]) * k / countZ});
            }
        }
        return points;
    }

    /** Height at which the candidate stands, or null when the ground does not suit it. */
    private static Integer stand(ServerLevel level, Candidate c, CustomRuinTemplate t, int[] f) {
        // A height fixed by a listed spot is used as is, without checking the ground.
        CustomRuinSettings settings = c.ruin.settings();
        if (c.y != null) {
            return c.y;
        }
        CustomRuinSettings.Height height = settings.height();
        // Range ruins draw a seeded height from low to high, then add the offset. Example: minY
        // 20, maxY 60, sizeY 10 and a world top of 320 give 41 possible heights.
        if (height == CustomRuinSettings.Height.RANGE) {
            int low = Math.max(CustomRuinPort.minY(level), settings.minY());
            int high = Math.max(low, Math.min(CustomRuinPort.maxY(level) - t.sizeY, settings.maxY()));
            return low + (int) (CustomRuinRules.roll(level.getSeed(), c.ruin.id(), c.x, c.z, 1) * (high - low + 1))
                + settings.offsetY();
        }
        // Cave ruins search their own band. Other ruins in a dimension with a ceiling search the
        // whole height instead.
        if (height == CustomRuinSettings.Height.CAVE || level.dimensionType().hasCeiling()) {
            return cave(level, c, t, f, height != CustomRuinSettings.Height.CAVE);
        }
        boolean floor = height == CustomRuinSettings.Height.OCEAN_FLOOR;
        List<int[]> points = samples(f);
        int[] heights = new int[points.size()];
        int count = 0;
        int wet = 0;
        for (int[] point : points) {
            int[] ground = ground(level, point[0], point[1], floor);
            if (ground == null) {
                // A listed place ignores sample columns without ground. An unlisted one is refused
                // by the first such column.
                if (c.listed) {
                    continue;
                }
                return null;
            }
            heights[count++] = ground[0];
            wet += ground[1];
        }
        if (count == 0) {
            return null;
        }
        // lie: {resting height, slope}
        int[] lie = CustomRuinRules.lie(Arrays.copyOf(heights, count));
        // Unlisted places are refused when the slope exceeds the setting, where a negative value
        // disables the check. Without the water setting, more than a tenth of wet samples is also
        // refused; for example, 5 wet out of 49 gives 50 > 49 and is refused.
        if (!c.listed && (settings.slope() >= 0 && lie[1] > settings.slope()
            || !settings.water() && !floor && wet * 10 > count)) {
            return null;
        }
        // The ruin stands one block above the resting height, plus the configured offset.
        return lie[0] + 1 + settings.offsetY();
    }

    /**
     * A cell is open when it holds no fluid and has no collision.
     */
    private static boolean open(ServerLevel level, BlockPos at) {
        BlockState state = level.getBlockState(at);
        return state.getFluidState().isEmpty() && state.getCollisionShape(level, at).isEmpty();
    }

    /**
     * Leaves are excluded even when their top face is sturdy.
     */
    private static boolean firm(ServerLevel level, BlockPos at) {
        BlockState state = level.getBlockState(at);
        return !state.is(BlockTags.LEAVES) && state.isFaceSturdy(level, at, Direction.UP);
    }

    /**
     * Picks one of the open floors in the candidate's column, for cave ruins
     * and dimensions with a ceiling. {@code whole} searches the full height.
     */
    private static Integer cave(ServerLevel level, Candidate c, CustomRuinTemplate t, int[] f, boolean whole) {
        // Scans the candidate's centre column from high down to low. A firm block with at least
        // min(6, sizeY) open cells directly above it is a floor. The band stays 4 above the bottom
        // and 6 below the roof, and the roof is limited by the logical height; for example, bottom
        // 0 and logical height 128 give a highest start of 122.
        CustomRuinSettings settings = c.ruin.settings();
        int bottom = CustomRuinPort.minY(level);
        int roof = Math.min(CustomRuinPort.maxY(level), bottom + level.dimensionType().logicalHeight());
        int low = Math.max(bottom + 4, whole ? bottom + 4 : settings.minY());
        int high = Math.min(roof - 6, whole ? roof - 6 : settings.maxY());
        int need = Math.min(6, t.sizeY);
        ArrayList<Integer> floors = new ArrayList<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int clear = 0;
        for (int y = high; y >= low; --y) {
            if (open(level, at.set(c.x, y, c.z))) {
                ++clear;
                continue;
            }
            if (clear >= need && firm(level, at)) {
                floors.add(y);
            }
            clear = 0;
        }
        if (floors.isEmpty()) {
            return null;
        }
        // A seeded roll with salt 2 picks one floor, so the same place always picks the same
        // floor.
        int y = floors.get((int) (CustomRuinRules.roll(level.getSeed(), c.ruin.id(), c.x, c.z, 2) * floors.size()));
        if (!c.listed && settings.slope() >= 0) {
            // At least 60 percent of the footprint needs a floor within the slope.
            int good = 0;
            List<int[]> points = samples(f);
            for (int[] point : points) {
                for (int q = y + settings.slope(); q >= y - settings.slope(); --q) {
                    if (firm(level, at.set(point[0], q, point[1])) && open(level, at.set(point[0], q + 1, point[1]))) {
                        ++good;
                        break;
                    }
                }
            }
            // Integer form of the 60 percent rule: with 49 sample points, good * 10 must reach
            // 294, so 30 points.
            if (good * 10 < points.size() * 6) {
                return null;
            }
        }
        return y + 1 + settings.offsetY();
    }

    /**
     * Transient progress of one placement or restoration. restoring is fixed when the job is made,
     * from the site's state.
     */
    private static final class Job {
        final Site site;
        final boolean restoring;
        CustomRuinTemplate t;
        /**
         * Template palette turned to the site's rotation, indexed by each cell's palette index.
         */
        BlockState[] palette;
        /**
         * Offsets added to template cell coordinates to get site-local ones. They subtract the
         * site's template minimum, and a restoration also adds the restored-plan shift.
         */
        int ox, oy, oz;
        /**
         * Next footprint column for prepare. It persists across ticks, so preparation resumes
         * where its budget ran out.
         */
        int column;
        /** Shares of the restoration completed so far. */
        int ticks;
        final Set<Long> asked = new HashSet<>();
        /** Footprint columns that get a foundation. */
        BitSet base;
        BlockState foundation;
        /** Cells the ruined template fills. */
        Set<Long> fallen;
        /**
         * Identifies the camera scene. It stays null until the first restoration tick that passes
         * loading and sets it.
         */
        UUID token;
        /**
         * camera is whether aim found a clear enough heading. released is set once the camera has
         * let go of the player.
         */
        boolean camera, released;
        /** Heading of the camera, chosen once per restoration. */
        float yaw;
        long began;

        Job(Site site) {
            this.site = site;
            this.restoring = site.state == RESTORING;
        }
    }

    /** Runs the current job for one server tick, within its time budget. */
    private void run(ServerLevel level, CustomRuinLibrary library) {
        // Each tick goes through these steps: stop if the ruin is unusable, pause if nobody is
        // near, wait for the template and chunks, prepare a placement, then write cells until the
        // due count or the deadline.
        Job job = this.job;
        Site s = job.site;
        CustomRuinLibrary.Entry ruin = library.get(s.id);
        if (ruin == null || ruin.broken() != null || (job.restoring && !ruin.restorable())) {
            // A restoration that cannot continue is put back as a ruin; a
            // placement that never wrote anything is forgotten.
            if (job.restoring) {
                stopScene(level, job);
                s.state = RUINED;
            } else if (ruin != null && s.cursor == 0) {
                sites.remove(s);
            }
            this.job = null;
            setDirty();
            return;
        }

        // Work pauses while nobody is near; the site resumes later.
        if (!watched(level, s)) {
            // The site keeps its state and cursor, so the scan in tick makes a new Job for it once
            // a player is within range again. The camera scene is ended first.
            stopScene(level, job);
            this.job = null;
            setDirty();
            return;
        }

        // The restored template is used for a restoration and the ruined one otherwise. null means
        // it is not ready yet, so the tick waits.
        CustomRuinTemplate t = ruin.template(level, job.restoring);
        if (t == null) {
            return;
        }
        // Compared by identity, so a first run or a reloaded template rebuilds the palette,
        // offsets and pace.
        if (job.t != t) {
            start(level, ruin, job, t);
        }

        int[] progress = new int[2];
        // The site's box decides which chunks must stay loaded. The bar shows, for example, 3 of 8
        // ready as 37%.
        if (!loaded(level, s.box[0], s.box[2], s.box[3], s.box[5], job.asked, progress)) {
            // The restoring player sees how many chunks are ready.
            if (job.restoring && level.getGameTime() % 40L == 0L && s.owner != null) {
                ServerPlayer waiter = level.getServer().getPlayerList().getPlayer(s.owner);
                if (waiter != null) {
                    CustomRuinPort.bar(waiter, "Preparing ruin: " + (100 * progress[0]
                        / Math.max(1, progress[1])) + "%");
                }
            }
            return;
        }
        CustomRuinSettings settings = ruin.settings();
        // Without the air setting, air in the restored plan only clears
        // cells the ruin itself fills.
        if (job.restoring && !settings.air() && job.fallen == null) {
            CustomRuinTemplate ruined = ruin.template(level, false);
            if (ruined == null) {
                return;
            }
            job.fallen = new HashSet<>();
            // Positions are made relative to the site's template minimum, which is the same frame
            // that lx, ly and lz use in the loop below.
            for (int i = 0; i < ruined.count(); ++i) {
                long cell = ruined.cell(i);
                if (!ruined.state(cell).isAir()) {
                    job.fallen.add(local(CustomRuinTemplate.x(cell) - s.mx,
                        CustomRuinTemplate.y(cell) - s.my,
                        CustomRuinTemplate.z(cell) - s.mz));
                }
            }
        }
        // A restoration gets its budget from the config, and a placement gets 6 ms.
        long deadline = System.nanoTime() + 1_000_000L * (job.restoring
            ? ArchitectConfig.REPAIR_BUDGET_MS.get() : PLACE_BUDGET_MS);

        // Tree clearing and foundations must finish before the first cell is written.
        if (!job.restoring && !prepare(level, settings, job, deadline)) {
            return;
        }

        // Runs once per Job. The heading must be chosen here, before any block changes, and the
        // first scene frame is sent.
        if (job.restoring && job.token == null) {
            job.token = UUID.randomUUID();
            job.began = level.getGameTime();
            aim(level, settings, job);
            scene(level, job, false);
        }

        int total = t.count();
        int work = settings.seconds() * 20;
        // A restoration is spread evenly over its configured time; a placement goes as fast as the budget allows.
        int due = job.restoring ? (int) Math.min(total, (long) total * (job.ticks + 1) / work) : total;

        int scanned = 0;
        int wrote = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (s.cursor < due) {
            // The clock is read every 128 cells rather than every cell.
            boolean clock = (scanned++ & 127) == 0;
            if (clock && System.nanoTime() > deadline) {
                break;
            }
            long cell = t.cell(s.cursor);
            // The palette is already turned, so each cell only needs its index looked up.
            BlockState state = job.palette[CustomRuinTemplate.index(cell)];
            // A placement writes no air unless the air setting is on, so existing terrain stays
            // inside the ruin.
            if (!job.restoring && !settings.air() && state.isAir()) {
                ++s.cursor;
                continue;
            }
            int lx = CustomRuinTemplate.x(cell) + job.ox;
            int ly = CustomRuinTemplate.y(cell) + job.oy;
            int lz = CustomRuinTemplate.z(cell) + job.oz;
            // Air is only written where the ruin had a block.
            if (job.fallen != null && state.isAir() && !job.fallen.contains(local(lx, ly, lz))) {
                ++s.cursor;
                continue;
            }
            // Turns the site-local column and adds the base height.
            pos.set(s.worldX(lx, lz), s.y + ly, s.worldZ(lx, lz));
            // Cells outside the world height are skipped but still count as done.
            if (pos.getY() < CustomRuinPort.minY(level) || pos.getY() >= CustomRuinPort.maxY(level)) {
                ++s.cursor;
                continue;
            }
            if (CustomRuinPort.now(level, pos.getX() >> 4, pos.getZ() >> 4) == null) {
                // A chunk was unloaded: ask for all of them again and wait.
                job.asked.clear();
                break;
            }
            // Only changed cells are written, and wrote counts them to space out the particles.
            if (!level.getBlockState(pos).equals(state)) {
                BlockPos placed = pos.immutable();
                // 18: send to clients, skip neighbour shape updates.
                level.setBlock(placed, state, 18);
                ++wrote;
                // Block-entity data is applied after the block is set, so the block entity exists.
                if (state.hasBlockEntity()) {
                    CompoundTag data = t.data(cell);
                    if (data != null) {
                        CustomRuinPort.blockEntity(level, placed, state, data);
                    }
                }
                // Every 96th changed block of a restoration gives a small particle burst.
                if (job.restoring && wrote % 96 == 0) {
                    level.sendParticles(ParticleTypes.END_ROD, placed.getX() + 0.5,
                        placed.getY() + 0.6, placed.getZ() + 0.5, 2, 0.4, 0.6, 0.4, 0.025);
                }
            }
            ++s.cursor;
        }
        // The share count only grows when this tick's quota was finished. A tick cut short by the
        // deadline does not advance the pace.
        if (s.cursor >= due) {
            ++job.ticks;
        }
        setDirty();

        // Every 10 ticks, players caught inside new blocks are lifted out.
        if (level.getGameTime() % 10L == 0L) {
            lift(level, s);
        }
        if (job.restoring && level.getGameTime() % 10L == 0L) {
            scene(level, job, false);
        }
        // The camera lets go of the player if the restoration runs far past its time.
        if (job.restoring && !job.released && level.getGameTime() - job.began > 3L * work + 100L) {
            stopScene(level, job);
            job.released = true;
        }

        // A placement is done once every cell is written. A restoration also needs all shares
        // completed, so it never finishes before its configured time.
        if (s.cursor >= total && (!job.restoring || job.ticks >= work)) {
            figures(level, job, t);
            lift(level, s);
            if (job.restoring) {
                scene(level, job, true);
                s.state = RESTORED;
                finish(level, ruin, s);
            } else {
                s.state = RUINED;
            }
            // The cursor is reset so a later restoration starts from the first cell.
            s.cursor = 0;
            this.job = null;
            setDirty();
        }
    }

    /** Packs a template-local position into one key. */
    private static long local(int x, int y, int z) {
        // Offsetting by 4096 keeps negative coordinates non-negative. x goes in from bit 32, y
        // from bit 16, and z in the low bits. Example: local(1, 2, 3) is 4097 << 32 | 4098 << 16 |
        // 4099.
        return (long) (x + 4096) << 32 | (long) (y + 4096) << 16 | z + 4096;
    }

    /** Moves players up out of blocks the ruin has placed around them. */
    private static void lift(ServerLevel level, Site s) {
        // Only living, colliding, non-spectator players within 1 block sideways, 2 below and 1
        // above the box are moved.
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || player.noPhysics || !player.isAlive()
                || !s.near(player.getX(), player.getY(), player.getZ(), 1, 2, 1)
                || level.noCollision(player, player.getBoundingBox().deflate(0.05))) {
                continue;
            }
            // Raises the bounding box one block at a time, up to the ruin's height plus 4. The
            // player is teleported to the first height where it no longer collides.
            for (int step = 1; step <= s.box[4] - s.box[1] + 4; ++step) {
                net.minecraft.world.phys.AABB box = player.getBoundingBox().move(0, step, 0);
                if (level.noCollision(player, box)) {
                    player.teleportTo(player.getX(), Math.floor(player.getY()) + step, player.getZ());
                    break;
                }
            }
        }
    }

    /** Prepares the turned palette and offsets for a template. */
    private static void start(ServerLevel level, CustomRuinLibrary.Entry ruin, Job job, CustomRuinTemplate t) {
        // The cursor is clamped to the template count, and the share count is recomputed from it
        // so a resumed restoration keeps its pace. Example: cursor 5000 of 10000 over 30 seconds
        // gives 300 shares done.
        Site s = job.site;
        CustomRuinSettings settings = ruin.settings();
        job.t = t;
        job.palette = new BlockState[t.palette().length];
        Rotation turn = Rotation.values()[s.turn & 3];
        for (int i = 0; i < job.palette.length; ++i) {
            job.palette[i] = t.palette()[i].rotate(turn);
        }
        job.ox = -s.mx + (job.restoring ? settings.restoredX() : 0);
        job.oy = -s.my + (job.restoring ? settings.restoredY() : 0);
        job.oz = -s.mz + (job.restoring ? settings.restoredZ() : 0);
        s.cursor = Math.min(s.cursor, t.count());
        job.ticks = (int) ((long) s.cursor * settings.seconds() * 20L / Math.max(1, t.count()));

        // Marks footprint columns under solid cells of the template's bottom layer. The loop stops
        // at the first cell above minY, so it depends on the template listing its bottom-layer
        // cells first. The bit index runs X fastest, row by row, in the same order as prepare's
        // column.
        if (!job.restoring) {
            // Footprint columns whose bottom layer holds a solid block; only
            // these get a foundation.
            job.base = new java.util.BitSet();
            int w = s.box[3] - s.box[0] + 1;
            for (int i = 0; i < t.count(); ++i) {
                long cell = t.cell(i);
                if (CustomRuinTemplate.y(cell) != t.minY) {
                    break;
                }
                BlockState state = t.state(cell);
                if (state.isAir() || !state.getFluidState().isEmpty()) {
                    continue;
                }
                int lx = CustomRuinTemplate.x(cell) + job.ox;
                int lz = CustomRuinTemplate.z(cell) + job.oz;
                job.base.set(s.worldX(lx, lz) - s.box[0] + (s.worldZ(lx, lz) - s.box[2]) * w);
            }
            // A foundation other than auto or none names a fixed block to fill with. Otherwise the
            // fill material is chosen per column from the ground.
            if (!settings.foundation().equalsIgnoreCase("auto")
                && !settings.foundation().equalsIgnoreCase("none")) {
                job.foundation = CustomRuinPort.block(settings.foundation());
            }
            return;
        }

        // The restored plan may reach past the ruin; the box grows to hold it.
        int x0 = t.minX + job.ox, z0 = t.minZ + job.oz;
        int x1 = x0 + t.sizeX - 1, z1 = z0 + t.sizeZ - 1;
        int y0 = s.y + t.minY + job.oy;
        for (int x : new int[]{x0, x1})
            for (int z : new int[]{z0, z1}) {
                int wx = s.worldX(x, z), wz = s.worldZ(x, z);
                s.box[0] = Math.min(s.box[0], wx);
                s.box[3] = Math.max(s.box[3], wx);
                s.box[2] = Math.min(s.box[2], wz);
                s.box[5] = Math.max(s.box[5], wz);
            }
        s.box[1] = Math.max(CustomRuinPort.minY(level), Math.min(s.box[1], y0));
        s.box[4] = Math.min(CustomRuinPort.maxY(level) - 1, Math.max(s.box[4], y0 + t.sizeY - 1));
    }

    /** Clears trees and fills foundations. @return false when the budget ran out. */
    private static boolean prepare(ServerLevel level, CustomRuinSettings settings, Job job, long deadline) {
        // Preparation runs only before the first cell is written. A resumed placement with cursor
        // above 0 skips it. Columns run X fastest, and the deadline is checked every 32 columns.
        Site s = job.site;
        if (s.cursor > 0) {
            return true;
        }
        int w = s.box[3] - s.box[0] + 1;
        int d = s.box[5] - s.box[2] + 1;
        // Ruins placed in a height range are left as they are, with nothing cleared or filled.
        boolean under = settings.height() != CustomRuinSettings.Height.RANGE;
        boolean trees = settings.clearTrees() && under && !s.keepTrees;
        boolean fill = under && !settings.foundation().equalsIgnoreCase("none");
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        while (job.column < w * d) {
            if ((job.column & 31) == 0 && System.nanoTime() > deadline) {
                return false;
            }
            int x = s.box[0] + job.column % w;
            int z = s.box[2] + job.column / w;
            if (trees) {
                // From the base to 24 above the box, logs, non-persistent leaves, vines, bee nests
                // and mushroom blocks are set to air with flag 3.
                for (int y = s.y, top = Math.min(CustomRuinPort.maxY(level) - 1, s.box[4] + 24); y <= top; ++y) {
                    BlockState state = level.getBlockState(at.set(x, y, z));
                    boolean tree = state.is(BlockTags.LOGS)
                        || (state.is(BlockTags.LEAVES) && (!state.hasProperty(LeavesBlock.PERSISTENT)
                            || !state.getValue(LeavesBlock.PERSISTENT)))
                        || state.is(Blocks.VINE) || state.is(Blocks.BEE_NEST)
                        || state.is(Blocks.MUSHROOM_STEM) || state.is(Blocks.RED_MUSHROOM_BLOCK) || state.is(Blocks.BROWN_MUSHROOM_BLOCK);
                    if (tree) {
                        level.setBlock(at.immutable(), Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
            if (fill && job.base.get(job.column)) {
                // Looks down up to 24 blocks for the first solid ground. Example: base 70 with
                // ground at 66 fills 67 to 69.
                int y = s.y - 1, bottom = Math.max(CustomRuinPort.minY(level), s.y - 24);
                while (y >= bottom && soft(level, at.set(x, y, z), level.getBlockState(at))) {
                    --y;
                }
                // No ground within reach, or ground right below: nothing to fill.
                if (y >= bottom && y != s.y - 1) {
                    BlockState found = level.getBlockState(at.set(x, y, z));
                    // Material choice: the fixed foundation block if one is set, dirt for
                    // dirt-tagged ground, the ground block itself when it is a full cube without a
                    // block entity, and stone otherwise.
                    BlockState with = job.foundation != null ? job.foundation
                        : found.is(BlockTags.DIRT) ? Blocks.DIRT.defaultBlockState()
                        : found.isCollisionShapeFullBlock(level, at) && !found.hasBlockEntity() ? found
                        : Blocks.STONE.defaultBlockState();
                    for (int q = y + 1; q < s.y; ++q) {
                        level.setBlock(new BlockPos(x, q, z), with, 18);
                    }
                }
            }
            ++job.column;
        }
        return true;
    }

    /** Summons figures, clearing the ruin's own first on a restoration. */
    private static void figures(ServerLevel level, Job job, CustomRuinTemplate t) {
        // Each figure is placed with the site's rotation and the FIGURE tag, so a later
        // restoration can find and discard it.
        Site site = job.site;
        Rotation turn = Rotation.values()[site.turn & 3];
        if (job.restoring) {
            // The ruin's tagged entities give way to the restored ones.
            for (Entity e : level.getEntities((Entity) null,
                new AABB(site.box[0] - 2, site.box[1] - 2, site.box[2] - 2,
                    site.box[3] + 3, site.box[4] + 3, site.box[5] + 3),
                entity -> CustomRuinPort.tagged(entity, FIGURE))) {
                e.discard();
            }
        }
        for (CustomRuinTemplate.Figure figure : t.figures) {
            double lx = figure.x() + job.ox, lz = figure.z() + job.oz;
            double wx, wz;
            // Turns a figure's site-local position using the unturned sizes. Example: turn 1 with
            // sz 10, lx 2 and lz 3 gives wx 7 and wz 2.
            switch (site.turn & 3) {
                case 1 -> {
                    wx = site.sz - lz;
                    wz = lx;
                }
                case 2 -> {
                    wx = site.sx - lx;
                    wz = site.sz - lz;
                }
                case 3 -> {
                    wx = lz;
                    wz = site.sx - lx;
                }
                default -> {
                    wx = lx;
                    wz = lz;
                }
            }
            // A figure that throws is logged and skipped, so the rest are still placed.
            try {
                CustomRuinPort.figure(level, figure.data(),
                    new Vec3(site.x + wx, site.y + figure.y() + job.oy, site.z + wz), turn, FIGURE);
            } catch (RuntimeException exception) {
                ScorchedArchitectMod.LOGGER.warn("Custom ruin {}: an entity could not be placed ({})",
                    site.id, exception.getMessage());
            }
        }
    }

    /** Announces the restoration and delivers its rewards to whoever finished it. */
    private static void finish(ServerLevel level, CustomRuinLibrary.Entry ruin, Site s) {
        // Players within 128 blocks of the box hear the message. An empty message falls back to
        // the ruin name plus "is whole again.".
        CustomRuinSettings settings = ruin.settings();
        String message = settings.message().isEmpty() ? settings.name() + " is whole again." : settings.message();
        for (ServerPlayer player : level.players()) {
            if (s.near(player.getX(), player.getY(), player.getZ(), 128, 128, 128)) {
                CustomRuinPort.tell(player, message);
            }
        }
        level.playSound(null, new BlockPos((int) Math.floor(s.centerX()), s.box[1] + 1, (int) Math.floor(s.centerZ())),
            SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 2.0F, 1.0F);

        ServerPlayer owner = s.owner == null ? null : level.getServer().getPlayerList().getPlayer(s.owner);
        for (String reward : settings.rewards()) {
            for (ItemStack stack : CustomRuinPort.reward(reward)) {
                // Rewards go into the owner's inventory only when the owner is online, alive and
                // in this level. Inventory.add shrinks the stack by what it stored, so any
                // remainder is dropped at the owner, or above the ruin if the owner is absent.
                boolean near = owner != null && owner.isAlive() && CustomRuinPort.level(owner) == level;
                if (near) {
                    owner.getInventory().add(stack);
                }
                // Whatever did not fit is dropped.
                if (!stack.isEmpty()) {
                    level.addFreshEntity(new ItemEntity(level,
                        near ? owner.getX() : s.centerX(), near ? owner.getY() + 0.3 : s.box[4] + 1.5,
                        near ? owner.getZ() : s.centerZ(), stack));
                }
            }
        }
    }

    /**
     * Centre of the box at its bottom layer.
     */
    private static Vec3 center(Site s) {
        return new Vec3(s.centerX(), s.box[1], s.centerZ());
    }

    /**
     * The first value is half the larger horizontal span plus 1, and the second is the full
     * height. Example: a box 20 wide, 12 deep and 15 tall gives (11, 15, -1).
     */
    private static CinematicMath.Point shape(Site s) {
        double balance = Math.max(s.box[3] - s.box[0], s.box[5] - s.box[2]) / 2.0 + 1.0;
        return new CinematicMath.Point(balance, s.box[4] - s.box[1] + 1, -1);
    }

    /**
     * Chooses the camera heading once, before any block changes: eight
     * headings around the one facing the owner are scored by how many points
     * of the motion have a clear view. The camera is used only if one scores
     * at least four.
     */
    private static void aim(ServerLevel level, CustomRuinSettings settings, Job job) {
        // The camera needs the setting on and an owner who is online in this level.
        Site s = job.site;
        if (!settings.camera() || s.owner == null) {
            return;
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(s.owner);
        if (owner == null || CustomRuinPort.level(owner) != level) {
            return;
        }
        Vec3 center = center(s);
        CinematicMath.Point origin = new CinematicMath.Point(center.x, center.y, center.z);
        int bestClear = 0;
        double toPlayer = Math.toDegrees(Math.atan2(owner.getZ() - center.z, owner.getX() - center.x)) + 90.0;
        // Headings are tried in the order 0, +45, -45, +90, -90, +135, -135 and +180 degrees from
        // the one facing the owner. Only a strictly higher score replaces the best, so a tie keeps
        // the heading nearer the owner.
        for (int k = 0; k < 8; ++k) {
            float yaw = (float) (toPlayer + ((k & 1) == 0 ? -1 : 1) * ((k + 1) / 2) * 45);
            int clear = 0;
            for (int step = 0; step <= 4; ++step) {
                // Five points of the 400-step motion are checked, at 0, 100, 200, 300 and 400.
                CameraShots.Shot shot = RestorationMotion.camera(step * 400 / 4.0, shape(s));
                CinematicMath.Point eye = CinematicMath.localToWorld(shot.eye(), origin, Math.toRadians(yaw));
                CinematicMath.Point look = CinematicMath.localToWorld(shot.look(), origin, Math.toRadians(yaw));
                if (sees(level, owner, s, eye, look)) {
                    ++clear;
                }
            }
            if (clear > bestClear) {
                bestClear = clear;
                job.yaw = yaw;
            }
        }
        job.camera = bestClear >= 4;
    }

    /**
     * Checks 17 evenly spaced points from eye to look for loaded chunks. The eye block and the
     * blocks above and below it must be open. The view counts as clear when the collider ray
     * misses, or when it stops within 3 blocks sideways, 3 below or 4 above the ruin.
     */
    private static boolean sees(ServerLevel level, ServerPlayer viewer, Site s, CinematicMath.Point eye, CinematicMath.Point look) {
        Vec3 from = new Vec3(eye.x(), eye.y(), eye.z());
        Vec3 to = new Vec3(look.x(), look.y(), look.z());
        // Every point along the shot must lie in a loaded chunk.
        for (int i = 0; i <= 16; ++i) {
            Vec3 point = from.lerp(to, i / 16.0);
            if (CustomRuinPort.now(level, (int) Math.floor(point.x) >> 4, (int) Math.floor(point.z) >> 4) == null) {
                return false;
            }
        }
        BlockPos standing = new BlockPos((int) Math.floor(from.x), (int) Math.floor(from.y), (int) Math.floor(from.z));
        if (!open(level, standing) || !open(level, standing.above()) || !open(level, standing.below())) {
            return false;
        }
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, viewer));
        return hit.getType() == HitResult.Type.MISS || s.near(hit.getLocation().x, hit.getLocation().y, hit.getLocation().z, 3, 3, 4);
    }

    /**
     * Sends the owner the camera scene, timed by how far the restoration has
     * come rather than by how long it has run.
     */
    private static void scene(ServerLevel level, Job job, boolean finale) {
        // Sends nothing unless aim chose the camera, the camera has not been released, and the
        // owner is online in this level.
        Site s = job.site;
        if (!job.camera || job.released || s.owner == null) {
            return;
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(s.owner);
        if (owner == null || CustomRuinPort.level(owner) != level) {
            return;
        }
        // Progress runs 0..400 from the share of cells written. The start time is backdated by it.
        // Example: cursor 2500 of 10000 gives 100, so the scene began 100 ticks ago.
        int progress = finale ? 400 : (int) (s.cursor * 400L / Math.max(1, job.t.count()));
        long began = Math.max(0L, level.getGameTime() - progress);
        Vec3 center = center(s);
        CinematicMath.Point far = CinematicMath.localToWorld(shape(s),
            new CinematicMath.Point(center.x, center.y, center.z), Math.toRadians(job.yaw));
        CustomRuinPort.scene(level, owner, job.token, center,
            new Vec3(far.x(), far.y(), far.z()), job.yaw, began, finale, false);
        if (!finale) {
            CustomRuinPort.shield(owner);
        }
    }

    /** Ends the owner's camera scene before the restoration is done. */
    private static void stopScene(ServerLevel level, Job job) {
        // Does nothing when no scene was started. Otherwise it sends one more scene at the owner's
        // own position with its last flag set.
        Site s = job.site;
        if (!job.camera || job.token == null || s.owner == null) {
            return;
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(s.owner);
        if (owner == null || CustomRuinPort.level(owner) != level) {
            return;
        }
        CustomRuinPort.scene(level, owner, job.token, owner.position(),
            owner.position(), 0, level.getGameTime(), false, true);
    }

    /** One line per site: id, position and state. */
    public List<String> describe() {
        // Each line shows the floored centre and base height. Any state past RESTORING is named
        // restored.
        ArrayList<String> lines = new ArrayList<>();
        for (Site s : sites) {
            String id = s.id;
            int cx = (int) Math.floor(s.centerX());
            int y = s.y;
            int cz = (int) Math.floor(s.centerZ());
            String stateName = switch (s.state) {
                case PLACING -> "being laid";
                case RUINED -> "ruined";
                case RESTORING -> "being restored";
                default -> "restored";
            };
            lines.add(id + " at " + cx + " " + y + " " + cz + ": " + stateName);
        }
        return lines;
    }

    /**
     * A search under way for one ruin. It may try a bounded number of
     * candidates within a bounded time before it answers.
     */
    private static final class Hunt {
        /**
         * from is the search origin. waiting runs once, when the first cell is tried. answer
         * receives the result. until is the game time at which the search stops trying cells.
         * tries counts the cells tried so far.
         */
        final CustomRuinLibrary.Entry ruin;
        final BlockPos from;
        final Runnable waiting;
        final java.util.function.Consumer<int[]> answer;
        final long until;
        int tries;

        Hunt(CustomRuinLibrary.Entry ruin, BlockPos from, Runnable waiting,
             java.util.function.Consumer<int[]> answer, long until) {
            this.ruin = ruin;
            this.from = from;
            this.waiting = waiting;
            this.answer = answer;
            this.until = until;
        }
    }

    /** A place found for a search - already settled, or still to be decided. */
    private record Due(String key, int x, Integer y, int z, int turn, boolean listed) {}

    /** Whether a ruin of this id stands or waits within 48 blocks of x, z. */
    private boolean near(int x, int z, String id) {
        // Uses the larger axis distance from site centres and from waiting replacement positions,
        // with a limit of 48 blocks.
        for (Site site : sites) {
            if (site.id.equals(id) && Math.abs(site.centerX() - x) < 48.0 && Math.abs(site.centerZ() - z) < 48.0) {
                return true;
            }
        }
        for (String[] value : waiting.values()) {
            if (value[0].equals(id) && Math.abs(Integer.parseInt(value[1]) - x) < 48
                && Math.abs(Integer.parseInt(value[2]) - z) < 48) {
                return true;
            }
        }
        return false;
    }

    /**
     * Horizontal straight-line distance.
     */
    private static double far(BlockPos from, double x, double z) {
        return Math.hypot(x - from.getX(), z - from.getZ());
    }

    /**
     * Queues a search for the nearest place of a ruin. {@code answer} gets
     * {x, y, z, top y, 1 if y is known}, or null when nothing is found.
     */
    public void locate(ServerLevel level, CustomRuinLibrary.Entry ruin, BlockPos from, Runnable waiting,
            Consumer<int[]> answer) {
        // More than 8 pending searches are refused at once with null.
        if (hunts.size() >= 8) {
            answer.accept(null);
            return;
        }
        hunts.add(new Hunt(ruin, from, waiting, answer, level.getGameTime() + HUNT_TICKS));
    }

    /** Works on the oldest search: tries an undecided cell, or answers. */
    private void hunt(ServerLevel level) {
        // Finds the nearest standing site of the ruin. While tries and time remain, it also asks
        // due for a nearer undecided place.
        Hunt h = hunts.peek();
        Site nearest = null;
        double best = Double.MAX_VALUE;
        for (Site site : sites) {
            if (!site.id.equals(h.ruin.id())) {
                continue;
            }
            double distance = far(h.from, site.centerX(), site.centerZ());
            if (distance < best) {
                best = distance;
                nearest = site;
            }
        }
        Due due = h.tries < HUNT_TRIES && level.getGameTime() < h.until ? due(level, h.ruin, h.from) : null;
        if (due != null && far(h.from, due.x(), due.z()) < best) {
            // A grid cell becomes a candidate. Because hunt only runs when no job or candidate
            // exists, the search resumes after the cell is refused, or after its placement job
            // ends. The cell is then settled or moved on to its next attempt.
            if (!due.listed()) {
                // The cell is tried as a candidate; the search resumes once it is decided.
                if (h.tries++ == 0) {
                    h.waiting.run();
                }
                candidate = new Candidate(h.ruin, due.key(), due.key() + "#" + h.ruin.settings().terrainKey(),
                    due.x(), null, due.z(), due.turn(), false, null);
                return;
            }
            // A listed, waiting or structure place answers at once. The last value is 1 only when
            // the height is known.
            hunts.poll();
            int y = due.y() == null ? 0 : due.y();
            h.answer.accept(new int[]{due.x(), y, due.z(), y, due.y() == null ? 0 : 1});
            return;
        }
        // Otherwise the nearest site answers with its floored centre, base, and top plus one, or
        // the answer is null when none stands.
        hunts.poll();
        h.answer.accept(nearest == null ? null
            : new int[]{(int) Math.floor(nearest.centerX()), nearest.y, (int) Math.floor(nearest.centerZ()),
                nearest.box[4] + 1, 1});
    }

    /** The nearest place where this ruin could still appear, or null. */
    private Due due(ServerLevel level, CustomRuinLibrary.Entry ruin, BlockPos from) {
        // A disabled, broken or out-of-dimension ruin has no possible place.
        CustomRuinSettings settings = ruin.settings();
        if (!settings.enabled() || ruin.broken() != null || !settings.inDimension(CustomRuinPort.dimension(level))) {
            return null;
        }
        Due next = null;
        double best = Double.MAX_VALUE;
        if (settings.byCoordinates()) {
            for (CustomRuinSettings.Spot spot : settings.coordinates()) {
                String key = listed(ruin, spot);
                if (settled.contains(key) || refused.contains(key)) {
                    continue;
                }
                double distance = far(from, spot.x(), spot.z());
                if (distance < best) {
                    best = distance;
                    next = new Due(key, spot.x(), spot.y(), spot.z(), 0, true);
                }
            }
        }
        for (Map.Entry<String, String[]> entry : waiting.entrySet()) {
            if (!entry.getValue()[0].equals(ruin.id())) {
                continue;
            }
            int x = Integer.parseInt(entry.getValue()[1]);
            int z = Integer.parseInt(entry.getValue()[2]);
            double distance = far(from, x, z);
            if (distance < best) {
                best = distance;
                next = new Due(entry.getKey(), x, null, z, 0, true);
            }
        }
        // Asks for the nearest structure of each replaced type. If its chunk is loaded and no ruin
        // of this id stands or waits within 48 blocks, the structure got no ruin and is skipped.
        for (String structure : settings.replaces()) {
            int[] at = CustomRuinPort.nearestStructure(level, structure, from);
            if (at == null) {
                continue;
            }
            // A loaded structure with no such ruin near it is skipped.
            if (CustomRuinPort.now(level, at[0] >> 4, at[1] >> 4) != null && !near(at[0], at[1], ruin.id())) {
                continue;
            }
            double distance = far(from, at[0], at[1]);
            if (!(distance < best)) {
                continue;
            }
            best = distance;
            next = new Due("structure:" + structure, at[0], null, at[1], 0, true);
        }
        // Grid places count only while the ruin is under its limit, where 0 means unlimited. Rings
        // are searched up to 16000 / distance, kept between 4 and 24; a distance of 512 gives 24.
        if (settings.byBiome() && (settings.limit() == 0 || standing(ruin.id()) < settings.limit())) {
            int distance = settings.distance();
            int cellX = Math.floorDiv(from.getX(), distance);
            int cellZ = Math.floorDiv(from.getZ(), distance);
            int rings = Math.max(4, Math.min(24, 16000 / distance));
            // Rings of cells outward; stop once no farther ring can hold a nearer place.
            for (int ring = 0; ring <= rings; ++ring) {
                for (int x = -ring; x <= ring; ++x) {
                    for (int z = -ring; z <= ring; ++z) {
                        if (Math.max(Math.abs(x), Math.abs(z)) != ring) {
                            continue;
                        }
                        String key = cell(ruin, cellX + x, cellZ + z);
                        if (settled.contains(key)) {
                            continue;
                        }
                        int[] at = place(level, ruin, cellX + x, cellZ + z, key);
                        if (at.length == 0) {
                            continue;
                        }
                        double q = far(from, at[0], at[1]);
                        if (q < best) {
                            best = q;
                            next = new Due(key, at[0], null, at[1], turn(settings, at[2]), false);
                        }
                    }
                }
                // Once the best place lies nearer than ring × distance, no farther ring can beat
                // it. For example, with distance 512, a place under 1024 blocks away ends the
                // search at ring 2.
                if (next != null && best < (double) ring * distance) {
                    return next;
                }
            }
        }
        return next;
    }

    /** Places the ruin at the player, facing the player's direction, unless other work is under way. */
    public boolean placeHere(ServerLevel level, CustomRuinLibrary.Entry ruin, ServerPlayer player) {
        // The key includes the game time, so every call makes a fresh key. listed=true skips the
        // spacing, slope, biome, structure and exploration checks, and the player is told about
        // any refusal and becomes the owner. The player's horizontal facing gives the turn unless
        // the settings pin one.
        if (job != null || candidate != null) {
            return false;
        }
        candidate = new Candidate(ruin, ruin.id() + "@placed:" + level.getGameTime(), null,
            player.blockPosition().getX(), null, player.blockPosition().getZ(),
            turn(ruin.settings(), Math.floorMod(player.getDirection().get2DDataValue(), 4)), true, player.getUUID());
        return true;
    }
}
