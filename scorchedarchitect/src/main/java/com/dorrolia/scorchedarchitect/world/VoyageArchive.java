/*
 * Keeps one level's voyage state and drives ruin restoration. That state covers sky drawings per
 * dimension, witness names, visitors and their bays, restored and edited ruins, pending journal
 * pages and sanctuary sky and music. Every field that is not transient goes through save and load
 * as a single CompoundTag. A restoration starts in start, reached from begin, rehearseRestoration
 * or refreshRuined, and the repairing flag allows only one at a time. tick then runs it in stages:
 * an optional hillside probe, an asynchronous RuinRestorationPlan, chunk loading under
 * PortTickets, and a time-budgeted block-writing loop, before it records the result and hands out
 * pages. While no restoration runs, tick instead reconciles the receiving chamber and each set's
 * sealed stair.
 */
package com.dorrolia.scorchedarchitect.world;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.ReceivingChamber;
import com.dorrolia.scorchedarchitect.core.RuinRestorationPlan;
import com.dorrolia.scorchedarchitect.core.SanctuarySettings;
import com.dorrolia.scorchedarchitect.core.StarCharts;
import com.dorrolia.scorchedarchitect.core.TerrainProbe;
import com.dorrolia.scorchedarchitect.core.VoyageArchitecture;
import com.dorrolia.scorchedarchitect.core.VoyageLayout;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.CinematicPacket;
import com.dorrolia.scorchedarchitect.port.PortTickets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class VoyageArchive extends PortSavedData {
    /**
     * Rows keyed by dimension string. The LinkedHashSet keeps insertion order for saving and drops
     * duplicate rows.
     */
    private final Map<String, Set<String>> skyDrawings = new LinkedHashMap<>();
    /**
     * Grows by one on every add or remove that really changes a set, so callers can compare
     * starRevision values to detect changes. It is not saved and restarts at zero after load.
     */
    private long skyRevision;

    public Set<String> skyDrawings(String dimension) {
        // A dimension with no group yields an empty set. The view over an existing group follows
        // later chart calls.
        return Collections.unmodifiableSet(skyDrawings.getOrDefault(dimension, java.util.Collections.emptySet()));
    }

    long starRevision() {
        return skyRevision;
    }

    /**
     * The revision and dirty flag change only when the set really changes, so adding a row already
     * present, or removing an absent one, does nothing. Removing the last row leaves an empty
     * group in the map, and saveSkyDrawings skips it.
     */
    public void chart(String dimension, String row, boolean remove) {
        Set<String> group = skyDrawings.get(dimension);
        if (remove) {
            if (group != null && group.remove(row)){skyRevision++;
                setDirty();
            }
        } else if (skyDrawings.computeIfAbsent(dimension, dim -> new LinkedHashSet<>()).add(row)) {skyRevision++;
            setDirty();
        }
    }

    /**
     * Reads the per-dimension compound first, then merges a flat "SkyDrawings" list into the same
     * sets. A flat row has the form "prefix;notes" and is filed under the key Astronomy.skyKey
     * gives for its single note's sky. Rows without ';' or with zero or several notes are dropped.
     */
    private void loadSkyDrawings(CompoundTag root) {
        CompoundTag dimensions = root.getCompoundOrEmpty("SkyDrawingsByDimension");
        for (String key : dimensions.keySet()) {
            Set<String> rows = new LinkedHashSet<>();
            // An entry that is not a string tag is stored as an empty string.
            for (Tag value : dimensions.getListOrEmpty(key)) rows.add(value.asString().orElse(""));
            skyDrawings.put(key, rows);
        }
        for (Tag value : root.getListOrEmpty("SkyDrawings")) {
            String row = value.asString().orElse("");
            int separator = row.indexOf(';');
            if (separator < 0) continue;
            List<StarCharts.Note> notes = StarCharts.notes(row.substring(separator + 1));
            if (notes.size() != 1) continue;
            skyDrawings.computeIfAbsent(Astronomy.skyKey(notes.get(0).sky()), dim -> new LinkedHashSet<>()).add(row);
        }
    }

    /**
     * Writes only the per-dimension form; the flat "SkyDrawings" list is read by load but never
     * written here.
     */
    private void saveSkyDrawings(CompoundTag root) {
        CompoundTag dimensions = new CompoundTag();
        skyDrawings.forEach((dimension, rows) -> {
            if (!rows.isEmpty()) {
                ListTag list = new ListTag();
                for (String row : rows) list.add(StringTag.valueOf(row));
                dimensions.put(dimension, list);
            }
        });
        root.put("SkyDrawingsByDimension", dimensions);
    }

    /**
     * restored holds ids of ruins whose last finished rebuild aimed at the whole state; touched
     * holds ruins where markEdited saw an edit; echoes holds ids passed to markEcho.
     */
    private final Set<String> restored = new HashSet<>(), touched = new HashSet<>(), echoes = new HashSet<>();
    /**
     * Players who started a restoration, capped at 512 in start. Insertion order decides which 64
     * names snapshot reports.
     */
    private final LinkedHashMap<UUID, String> explorers = new LinkedHashMap<>();
    /**
     * Per-player compounds with Set, Id, Name and an optional Profile, capped at 1024 in visit.
     * Insertion order decides bay numbers.
     */
    private final LinkedHashMap<UUID, CompoundTag> visitors = new LinkedHashMap<>();
    /**
     * Pending page bits per player, bit i for chapter i, five bits in all (load masks with 0x1F).
     * deliverRecoveredPages consumes them.
     */
    private final Map<UUID, Integer> recoveredPages = new HashMap<>();
    private UUID repairOwner;
    private long musicRevision;
    private int pattern;
    private int music;
    /**
     * repairX and repairZ locate the ruin being rebuilt; tick finds it again each tick through
     * VoyageLayout.near.
     */
    private int repairX;
    private int repairZ;
    /**
     * Index of the next plan entry to write. It is saved, so a reloaded restoration resumes there
     * unless the repair version changed.
     */
    private int cursor;
    private boolean repairing;

    /**
     * Keyed by set * 8 + chapter, so set 2 chapter 3 is key 19 and key / 8 gives the set back.
     */
    private final Map<Integer, CompoundTag> witnesses = new HashMap<>();

    public CompoundTag witness(int chapter) { return witness(0, chapter); }

    /**
     * Keeps a slot's stored name unless a visitor now carries that name. Otherwise it walks
     * PUBLIC_TRAVELERS from a rotated start until it finds a name that no other slot of the same
     * set uses and no visitor carries. With ten travelers, set 0 chapter 1 tries indices 3, 4, 5
     * and so on. The chosen tag is stored as a copy and the caller gets its own copy, so neither
     * can change the other.
     */
    public CompoundTag witness(int set, int chapter) {
        int key = set * 8 + chapter;
        CompoundTag assigned = witnesses.get(key);
        if (assigned != null && !visitor(assigned.getStringOr("Name", ""))) return assigned.copy();
        HashSet<String> used = new HashSet<>();
        witnesses.forEach((site, entry) -> {
            // Names that now belong to visitors are not counted as used; comparison is
            // case-insensitive through ROOT-locale lowercasing.
            if (site != key && site / 8 == set && !visitor(entry.getStringOr("Name", ""))) {
                used.add(entry.getStringOr("Name", "").toLowerCase(Locale.ROOT));
            }
        });
        CompoundTag selected = null;
        for (int i = 0; i < TravelerEchoes.PUBLIC_TRAVELERS.length; i++) {
            // floorMod keeps the index in range even for negative set or chapter values.
            String name = TravelerEchoes.PUBLIC_TRAVELERS[Math.floorMod(chapter * 3 + set * 7 + i, TravelerEchoes.PUBLIC_TRAVELERS.length)];
            if (!used.contains(name.toLowerCase(Locale.ROOT)) && !visitor(name)) {
                selected = new CompoundTag();
                selected.putString("Name", name);
                break;
            }
        }
        // Reached only when every traveler name is taken in this set or by a visitor.
        if (selected == null) throw new IllegalStateException("No distinct witness identity");
        witnesses.put(key, selected.copy());
        setDirty();
        return selected;
    }

    /**
     * Case-insensitive linear search over all visitor names.
     */
    private boolean visitor(String name) {
        for (CompoundTag known : visitors.values()) if (known.getStringOr("Name", "").equalsIgnoreCase(name)) return true;
        return false;
    }

    public List<CompoundTag> companions(int chapter) {
        return List.of();
    }
    /**
     * Only positive ids count as sealed expeditions; set 0's seal lives in stairSealed. Sky keys
     * are decimal set numbers, and keys that fail to parse are skipped.
     */
    private void loadExpeditions(CompoundTag root) {
        for (int expedition : RealmPort.ints(root, "SealedExpeditions")) {
            if (expedition > 0) sealedExpeditions.add(expedition);
        }
        CompoundTag skies = RealmPort.child(root, "ExpeditionSkies");
        for (String key : RealmPort.keys(skies)) {
            try {
                expeditionSkies.put(Integer.parseInt(key), RealmPort.child(skies, key).copy());
            } catch (NumberFormatException ignored) {}
        }
    }

    private void saveExpeditions(CompoundTag root) {
        // Sorted so the saved array does not depend on hash order.
        root.putIntArray("SealedExpeditions", sealedExpeditions.stream().mapToInt(Integer::intValue).sorted().toArray());
        CompoundTag skies = new CompoundTag();
        expeditionSkies.forEach((set, sky) -> skies.put(Integer.toString(set), sky.copy()));
        root.put("ExpeditionSkies", skies);
    }

    /**
     * Each profile is copied before Site is added, so the in-memory witness tags never carry that
     * key.
     */
    private void saveWitnesses(CompoundTag root) {
        ListTag list = new ListTag();
        witnesses.forEach((site, profile) -> {
            CompoundTag entry = profile.copy();
            entry.putInt("Site", site);
            list.add(entry);
        });
        root.put("Witnesses", list);
    }

    /**
     * Drops entries with a negative site, a chapter part (site % 8) of 4 or more, or an empty
     * name. A missing Site reads as 0, which is set 0 chapter 0.
     */
    private void loadWitnesses(CompoundTag root) {
        for (Tag value : root.getListOrEmpty("Witnesses")) {
            CompoundTag entry = (CompoundTag) value;
            int site = entry.getIntOr("Site", 0);
            if (site < 0 || site % 8 >= 4 || entry.getStringOr("Name", "").isEmpty()) continue;
            CompoundTag profile = entry.copy();
            profile.remove("Site");
            witnesses.put(site, profile);
        }
    }
    /**
     * True rebuilds toward the whole layout, false toward the ruined one. Missing data defaults to
     * true in load.
     */
    private boolean repairTarget = true;
    private boolean stairSealed;
    /**
     * reconcileChamber keeps running until chamberRevision reaches this value, then stops for
     * good.
     */
    private static final int CHAMBER_REVISION = 3;
    private int chamberRevision;
    private transient boolean cameraReleased;
    private transient long cameraStart;
    /**
     * Chunk keys for the hillside probe, computed once per restoration and reset to null by start.
     */
    private transient List<Long> probeChunks;
    /**
     * Length of a restoration in ticks. start sets it from config seconds times 20, and load
     * clamps saved values to 100..2400.
     */
    private int restorationDuration = 400;
    private transient int repairColumnIndex = -1;
    private transient int repairSpan = -1;
    private transient VoyageLayout.Column repairColumn;
    /**
     * preparation is the off-thread plan; construction is its joined result, which the write loop
     * walks by cursor.
     */
    private transient CompletableFuture<RuinRestorationPlan> preparation;
    private transient RuinRestorationPlan construction;
    /**
     * The plan's chunk keys. requestedChunks counts the leading entries ticketed so far, and
     * loadedChunks how many of those are present.
     */
    private transient long[] constructionChunks;
    private transient int loadedChunks;
    /**
     * Progress ticks measured against restorationDuration. They advance only on ticks when the
     * cursor has caught up with the schedule.
     */
    private transient int constructionTicks;
    /**
     * Identifies the restoration cinematic; it is created once all plan chunks are loaded and
     * cleared when the restoration ends or is cancelled.
     */
    private transient UUID constructionToken;
    private transient int requestedChunks;

    /**
     * Keeps a finished ruin's chunks ticketed under its id until game time until; tick renews the
     * tickets and then releases them.
     */
    private record RevealHold(long until, String id, long[] chunks) {}

    public boolean repairing() {
        return repairing;
    }

    /**
     * Reports one of three stages: idle, plan still preparing, or writing with block and chunk
     * counts.
     */
    public String repairStatus() {
        return !repairing ? "No restoration active." : construction == null ? "Preparing restoration plan." :
                "Restoration: " + cursor + " / " + construction.size() + " blocks; chunks " + loadedChunks + " / " + constructionChunks.length;
    }
    /**
     * Saved with each archive. When load finds an active repair saved with a different value, the
     * cursor restarts at 0.
     */
    private static final int REPAIR_VERSION = 17;
    /**
     * A ruin whose terrainRevisions entry is below this value still needs the terrain pass when
     * its plan is prepared.
     */
    private static final int TERRAIN_VERSION = 16;
    private final Map<String, Integer> terrainRevisions = new HashMap<>();

    /**
     * One archive per level, created through VoyageArchive::new or read with load under this
     * storage name.
     */
    public static VoyageArchive get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(type("scorchedarchitect_voyage", VoyageArchive::new, VoyageArchive::load));
    }

    public boolean echoSpawned(String id) { return echoes.contains(id); }

    public void markEcho(String id) {
        if (echoes.add(id)) setDirty();
    }

    /**
     * Missing keys fall back to defaults. RestorationDuration is clamped, so 5000 becomes 2400, 50
     * becomes 100 and a missing value becomes 400. Pattern goes through floorMod 4, so -1 becomes
     * 3, and Music is clamped to 0..8.
     */
    public static VoyageArchive load(CompoundTag root) {
        VoyageArchive archive = new VoyageArchive();
        archive.loadSkyDrawings(root);
        archive.loadWitnesses(root);
        archive.loadExpeditions(root);
        CompoundTag terrain = root.getCompoundOrEmpty("TerrainRevisions");
        for (String id : terrain.keySet()) archive.terrainRevisions.put(id, terrain.getIntOr(id, 0));
        for (Tag value : root.getListOrEmpty("Echoes")) archive.echoes.add(value.asString().orElse(""));
        for (Tag value : root.getListOrEmpty("Restored")) archive.restored.add(value.asString().orElse(""));
        for (Tag value : root.getListOrEmpty("Touched")) archive.touched.add(value.asString().orElse(""));
        for (Tag value : root.getListOrEmpty("Explorers")) {
            // Entries without a decodable Id are skipped.
            CompoundTag entry = (CompoundTag) value;
            if (entry.read("Id", UUIDUtil.CODEC).isPresent()) archive.explorers.put(entry.read("Id", UUIDUtil.CODEC).orElseThrow(), entry.getStringOr("Name", ""));
        }
        for (Tag value : root.getListOrEmpty("Visitors")) {
            CompoundTag entry = (CompoundTag) value;
            // The saved compound itself becomes the visitor entry, Profile included.
            if (entry.read("Id", UUIDUtil.CODEC).isPresent()) archive.visitors.put(entry.read("Id", UUIDUtil.CODEC).orElseThrow(), entry);
        }
        for (Tag value : root.getListOrEmpty("RecoveredPages")) {
            CompoundTag entry = (CompoundTag) value;
            if (entry.read("Id", UUIDUtil.CODEC).isPresent()) {
                archive.recoveredPages.put(entry.read("Id", UUIDUtil.CODEC).orElseThrow(), entry.getIntOr("Mask", 0) & 0x1F);
            }
        }
        if (root.read("RepairOwner", UUIDUtil.CODEC).isPresent()) archive.repairOwner = root.read("RepairOwner", UUIDUtil.CODEC).orElseThrow();
        archive.restorationDuration = root.contains("RestorationDuration")
                ? Math.max(100, Math.min(2400, root.getIntOr("RestorationDuration", 0))) : 400;
        archive.pattern = Math.floorMod(root.getIntOr("Pattern", 0), 4);
        archive.music = Math.max(0, Math.min(8, root.getIntOr("Music", 0)));
        archive.musicRevision = root.getLongOr("MusicRevision", 0L);
        archive.repairX = root.getIntOr("RepairX", 0);
        archive.repairZ = root.getIntOr("RepairZ", 0);
        archive.cursor = Math.max(0, root.getIntOr("Cursor", 0));
        archive.repairing = root.getBooleanOr("Repairing", false);
        // An absent RepairTarget means true; a present one is read as stored.
        archive.repairTarget = !root.contains("RepairTarget") || root.getBooleanOr("RepairTarget", false);
        if (archive.repairing && root.getIntOr("RepairVersion", 0) != REPAIR_VERSION) archive.cursor = 0;
        archive.stairSealed = root.getBooleanOr("StairSealed", false);
        archive.chamberRevision = root.getIntOr("ChamberRevision", 0);
        return archive;
    }

    /**
     * Transient progress such as the plan, chunk counters and the token is not written; a reloaded
     * restoration rebuilds its plan in tick. RepairVersion is always written as the current value.
     */
    @Override public CompoundTag save(CompoundTag root) {
        saveSkyDrawings(root);
        saveWitnesses(root);
        saveExpeditions(root);
        root.putInt("RestorationDuration", restorationDuration);
        CompoundTag terrain = new CompoundTag();
        terrainRevisions.forEach(terrain::putInt);
        root.put("TerrainRevisions", terrain);
        ListTag echoesTag = new ListTag();
        // Hash sets are written sorted so the output order is stable.
        echoes.stream().sorted().forEach(echo -> echoesTag.add(StringTag.valueOf(echo)));
        root.put("Echoes", echoesTag);
        ListTag restoredTag = new ListTag(); restored.stream().sorted().forEach(name -> restoredTag.add(StringTag.valueOf(name))); root.put("Restored", restoredTag);
        ListTag touchedTag = new ListTag(); touched.stream().sorted().forEach(name -> touchedTag.add(StringTag.valueOf(name))); root.put("Touched", touchedTag);
        ListTag explorerTag = new ListTag(); explorers.forEach((id, name) -> { CompoundTag c = new CompoundTag(); c.store("Id", UUIDUtil.CODEC, id); c.putString("Name", name); explorerTag.add(c); }); root.put("Explorers", explorerTag);
        ListTag profiles = new ListTag(); visitors.values().forEach(v -> profiles.add(v.copy())); root.put("Visitors", profiles);
        root.putInt("Pattern", pattern); root.putInt("Music", music); root.putLong("MusicRevision", musicRevision);
        root.putInt("RepairX", repairX); root.putInt("RepairZ", repairZ); root.putInt("Cursor", cursor); root.putInt("RepairVersion", REPAIR_VERSION);
        ListTag pageTag = new ListTag();
        recoveredPages.forEach((id, mask) -> {
            CompoundTag entry = new CompoundTag();
            entry.store("Id", UUIDUtil.CODEC, id);
            entry.putInt("Mask", mask);
            pageTag.add(entry);
        });
        root.put("RecoveredPages", pageTag);
        if (repairOwner != null) root.store("RepairOwner", UUIDUtil.CODEC, repairOwner);
        root.putBoolean("Repairing", repairing);
        root.putBoolean("RepairTarget", repairTarget);
        root.putBoolean("StairSealed", stairSealed);
        root.putInt("ChamberRevision", chamberRevision);
        return root;
    }

    public boolean restored(VoyageLayout.Ruin r) { return r != null && restored.contains(r.id()); }
    public boolean sanctuary() { return sanctuary(0); }
    /**
     * The sanctuary of a set counts as present once its chapter 4 ruin is restored.
     */
    public boolean sanctuary(int set) { return restored(VoyageLayout.chapter(set, 4)); }
    public boolean allRestored() { return allRestored(0); }
    /**
     * True only when all five chapters 0..4 of the set are restored.
     */
    public boolean allRestored(int set) { return restoredCount(set) == 5; }
    public int restoredCount(int set) { int count = 0; for (int i = 0; i < 5; i++) if (restored(VoyageLayout.chapter(set, i))) count++; return count; }
    public boolean explorer(UUID player) { return explorers.containsKey(player); }

    public boolean chamberOpen() { return chamberOpen(0); }

    /**
     * Requires the observatory and all five chapters of the set to be restored.
     */
    public boolean chamberOpen(int set) { return sanctuary(set) && allRestored(set); }

    /**
     * Runs on ticks where game time % 40 is 7 unless forced, then checks every set.
     */
    private void reconcileSeal(ServerLevel level, boolean force) {
        if (!force && level.getGameTime() % 40L != 7L) return;
        for (int set = 0; set < VoyageLayout.sets(); set++) reconcileSeal(level, set);
    }
    private final Set<Integer> sealedExpeditions = new HashSet<>();

    /**
     * Set 0 keeps its seal in stairSealed; other sets are in sealedExpeditions.
     */
    private boolean sealed(int set) { return set == 0 ? stairSealed : sealedExpeditions.contains(set); }

    private void sealed(int set, boolean sealed) {
        if (set == 0) stairSealed = sealed;
        else if (sealed) sealedExpeditions.add(set); else sealedExpeditions.remove(set);
        setDirty();
    }

    /**
     * Without a restored observatory, only the flag is cleared and no blocks are written.
     * Otherwise the stair should stay sealed while any chapter is unrestored. Blocks are written
     * only when a player is within 512 blocks (262144 is 512 squared) and the plug chunks are
     * loaded. The flag changes only after a successful write, so a skipped write is retried on a
     * later pass.
     */
    private void reconcileSeal(ServerLevel level, int set) {
        if (!sanctuary(set)) { if (sealed(set)) sealed(set, false); return; }
        boolean want = !allRestored(set);
        if (want == sealed(set)) return;
        VoyageLayout.Ruin r = VoyageLayout.chapter(set, 4);
        if (level.players().stream().noneMatch(player -> player.distanceToSqr(r.x(), r.floor(), r.z()) < 262144.0)) return;
        if (!writeSeal(level, r, want)) return;
        sealed(set, want);
        if (!want) for (ServerPlayer p : level.players())
            if (p.distanceToSqr(r.x(), r.floor(), r.z()) < 384 * 384)
                p.sendSystemMessage(Component.literal("Under the observatory, the sealed stair has opened."));
    }

    /**
     * Brings set 0's receiving chamber up to CHAMBER_REVISION. It runs only on ticks where game
     * time % 40 is 23, after the observatory's terrain revision is current, with a player within
     * 512 blocks and every box corner chunk loaded. An early return leaves the revision unchanged,
     * so it tries again 40 ticks later.
     */
    private void reconcileChamber(ServerLevel level) {
        if (chamberRevision >= CHAMBER_REVISION || level.getGameTime() % 40 != 23) return;
        VoyageLayout.Ruin r = VoyageLayout.chapter(4);
        if (terrainRevisions.getOrDefault(r.id(), 0) < TERRAIN_VERSION) return;
        if (level.players().stream().noneMatch(player ->
                player.distanceToSqr(r.x(), r.floor(), r.z()) < 262144.0)) return;
        // Each box is {minX, minY, minZ, maxX, maxY, maxZ} as offsets from the ruin origin and
        // floor. The first spans 41 by 13 by 35 blocks.
        int[][] boxes = {{-128, 53, 81, -88, 65, 115}, {-95, 53, 105, -91, 68, 127}};
        for (int[] box : boxes) {
            for (int x : new int[]{box[0], box[3]}) {
                for (int z : new int[]{box[2], box[5]}) {
                    // Only the four corner columns of each box at its lowest layer are checked for
                    // loaded chunks.
                    if (!level.hasChunkAt(new BlockPos(r.x() + x, r.floor() + box[1], r.z() + z))) return;
                }
            }
        }
        // Set 0's observatory state decides whether the chamber is rewritten to the whole or the
        // ruined layout.
        boolean whole = sanctuary();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int writes = 0;
        // Block rewriting applies only below revision 2. From revision 2 onward only the stair
        // check below runs.
        if (chamberRevision < 2) {
            for (int[] box : boxes) for (int u = box[0]; u <= box[3]; u++) for (int v = box[2]; v <= box[5]; v++) {
                VoyageLayout.Column c = VoyageLayout.column(r.x() + u, r.z() + v);
                for (int y = box[1]; y <= box[4]; y++) {
                    // Positions that ReceivingChamber.seal accepts are left untouched here.
                    if (ReceivingChamber.seal(u, y, v)) continue;
                    int wy = r.floor() + y;
                    BlockState state = AshenChunkGenerator.restoredState(VoyageLayout.at(c, wy, whole),
                            VoyageArchitecture.orientation(c, wy, whole), r.turn());
                    pos.set(r.x() + u, wy, r.z() + v);
                    // Only differing states are written. The flags send the change to clients and
                    // skip neighbour shape updates.
                    if (!level.getBlockState(pos).equals(state)) { level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE); writes++; }
                }
            }
        }
        // Reopens a plug that still blocks the stair of a fully restored, unsealed set 0.
        if (chamberOpen() && !stairSealed && stairFilled(level, r)
                && writeSeal(level, r, false))
            for (ServerPlayer p : level.players())
                if (p.distanceToSqr(r.x(), r.floor(), r.z()) < 384 * 384)
                    p.sendSystemMessage(Component.literal("Under the observatory, the sealed stair has opened."));
        // Set even when no block was written, so the pass runs once per revision.
        chamberRevision = CHAMBER_REVISION;
        setDirty();
        ScorchedArchitectMod.LOGGER.info("Receiving chamber brought to revision {} ({} blocks rewritten)", CHAMBER_REVISION, writes);
    }

    /**
     * True when more than half of the stair passage's open positions are blocked by full blocks.
     */
    private static boolean stairFilled(ServerLevel level, VoyageLayout.Ruin r) {
        // Only positions that are air in the whole layout count toward the passage, in a 3 by 8 by
        // 4 region (96 columns at most). With 20 passage positions and 11 of them solid, 22 > 20
        // gives true. With no passage positions the result is false.
        int passage = 0, filled = 0;
        for (int x = r.x() - 94; x <= r.x() - 92; x++)
            for (int z = r.z() + 120; z <= r.z() + 127; z++) {
                VoyageLayout.Column c = VoyageLayout.column(x, z);
                for (int y = r.floor() + 62; y < r.floor() + 66; y++) {
                    if (AshenChunkGenerator.restoredState(VoyageLayout.at(c, y, true),
                            VoyageArchitecture.orientation(c, y, true), r.turn()).isAir()) {
                        BlockPos at = new BlockPos(x, y, z);
                        passage++;
                        if (level.getBlockState(at).isCollisionShapeFullBlock(level, at)) filled++;
                    }
                }
            }
        return filled * 2 > passage;
    }

    /**
     * Writes the stair plug sealed or open; returns false without writing while its chunks are not loaded.
     */
    private static boolean writeSeal(ServerLevel level, VoyageLayout.Ruin r, boolean sealed) {
        // Same footprint as stairFilled but three layers taller, from floor + 62 through floor +
        // 68.
        int x0 = r.x() - 94, x1 = r.x() - 92, z0 = r.z() + 120, z1 = r.z() + 127;
        int y0 = r.floor() + 62, y1 = r.floor() + 68;
        for (int x : new int[]{x0, x1}) for (int z : new int[]{z0, z1})
            if (!level.hasChunkAt(new BlockPos(x, y0, z))) return false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            VoyageLayout.Column c = VoyageLayout.column(x, z);
            for (int y = y0; y <= y1; y++) {
                // Sealed writes the ruined layout and open writes the whole layout. UPDATE_ALL
                // lets neighbours react to the change.
                BlockState state = AshenChunkGenerator.restoredState(VoyageLayout.at(c, y, !sealed),
                        VoyageArchitecture.orientation(c, y, !sealed), r.turn());
                pos.set(x, y, z);
                if (!level.getBlockState(pos).equals(state)) level.setBlock(pos, state, Block.UPDATE_ALL);
            }
        }
        return true;
    }

    /**
     * A known player is refreshed in place. A new one is added only while fewer than 1024 are
     * recorded, and their profile is kept only if its string form is under 16384 characters.
     */
    public void visit(ServerPlayer p) {
        CompoundTag known = visitors.get(p.getUUID());
        if (known != null) { keepCurrent(known, p); return; }
        if (visitors.size() >= 1024) return;
        CompoundTag entry = new CompoundTag();
        entry.putInt("Set", RealmExpeditions.set(p)); entry.store("Id", UUIDUtil.CODEC, p.getUUID());
        entry.putString("Name", p.getGameProfile().name());
        CompoundTag profile = PortProfiles.write(new CompoundTag(), p.getGameProfile());
        if (profile.toString().length() < 16384) entry.put("Profile", profile);
        visitors.put(p.getUUID(), entry);
        setDirty();
    }

    /**
     * Updates set and name when they differ. The profile is rewritten only when the skin differs
     * from the last one seen in skins; that map is not saved, so the first call after load always
     * compares the profile.
     */
    private void keepCurrent(CompoundTag known, ServerPlayer p) {
        int set = RealmExpeditions.set(p);
        if (RealmPort.getInt(known, "Set") != set) { known.putInt("Set", set); setDirty(); }
        String name = p.getGameProfile().name();
        String skin = EchoSkins.skin(p.getGameProfile());
        if (!known.getStringOr("Name", "").equals(name)) { known.putString("Name", name); setDirty(); }
        // Map.put returns the previous skin, so the profile check runs only when the skin is new
        // to this session.
        if (skin != null && !skin.equals(skins.put(p.getUUID(), skin))) {
            CompoundTag profile = EchoSkins.write(p.getGameProfile());
            if (profile.toString().length() < 16384 && !profile.equals(known.getCompoundOrEmpty("Profile"))) {
                known.put("Profile", profile);
                setDirty();
            }
        }
    }

    /**
     * Applies only to known visitors whose entry EchoSkins.dressed does not accept, and only
     * within the same size limit.
     */
    public void rememberSkin(UUID visitor, GameProfile profile) {
        CompoundTag known = visitors.get(visitor);
        if (known == null || EchoSkins.dressed(known)) return;
        CompoundTag written = EchoSkins.write(profile);
        if (written.toString().length() < 16384) {
            known.put("Profile", written);
            setDirty();
        }
    }
    /**
     * Last skin seen per player this session; it is never saved.
     */
    private final transient Map<UUID, String> skins = new HashMap<>();

    /**
     * Returns copies, so callers cannot change the stored entries.
     */
    public List<CompoundTag> visitors() { return visitors.values().stream().map(CompoundTag::copy).toList(); }

    public List<CompoundTag> visitors(int set) { return visitors.values().stream().filter(entry -> setOf(entry) == set).map(CompoundTag::copy).toList(); }

    /**
     * Values outside 1..sets()-1 collapse to set 0.
     */
    public static int setOf(CompoundTag visitor) { int set = RealmPort.getInt(visitor, "Set"); return set > 0 && set < VoyageLayout.sets() ? set : 0; }

    /**
     * Counts position among visitors of the same set in insertion order. The first ten map through
     * ReceivingChamber.bayFor(index) + 1, and later visitors get 3. An unknown player is treated
     * as set 0, is never matched in the loop, and also gets 3.
     */
    public int bayNumber(UUID player) {
        CompoundTag own = visitors.get(player);
        int set = own == null ? 0 : setOf(own);
        int index = 0;
        for (Map.Entry<UUID, CompoundTag> entry : visitors.entrySet()) {
            if (setOf(entry.getValue()) != set) continue;
            if (entry.getKey().equals(player)) return index < 10 ? ReceivingChamber.bayFor(index) + 1 : 3;
            index++;
        }
        return 3;
    }

    public void markEdited(BlockPos pos) {
        VoyageLayout.Ruin r = VoyageLayout.near(pos.getX(), pos.getZ());
        // Only edits from five below the floor to one above the ruin's height mark it; the dirty
        // flag is set only the first time.
        if (r != null && pos.getY() >= r.floor() - 5 && pos.getY() <= r.floor() + r.height() + 1 && touched.add(r.id())) setDirty();
    }

    /**
     * The checks run in order: liberated realm and all five journal lights (31 is bits 0 through
     * 4), not a kind 12 ruin outside the chapters, inside the ruin's vertical band, the player's
     * own expedition set for chapter ruins, and no restoration already running.
     */
    public boolean begin(ServerPlayer p) {
        if (!ArenaAftermath.liberated(p.level()) || VoyageJournal.found(p) != 31) {
            p.sendOverlayMessage(Component.literal("Remember all five lights before restoring their home."));
            return false;
        }
        VoyageLayout.Ruin r = VoyageLayout.near(p.blockPosition().getX(), p.blockPosition().getZ());
        if (r != null && r.chapter() < 0 && r.kind() == 12) {
            p.sendOverlayMessage(Component.literal("The Galaxy can rebuild a home, but it cannot return a life. Let the giant rest."));
            return false;
        }
        // With floor 64, depth 10 and height 40, the allowed band runs from y 46 to y 128.
        if (r == null || p.getY() < r.floor() - r.depth() - 8 || p.getY() > r.floor() + r.height() + 24) {
            p.sendOverlayMessage(Component.literal("Use anywhere within a fallen ruin or its grounds. The Journal remembers the places you have found."));
            return false;
        }
        if (r.chapter() >= 0 && r.set() != RealmExpeditions.set(p)) {
            CustomRuinPort.bar(p, r.set() == 0
                    ? "These five great ruins belong to the realm's first explorers. Your Galaxy answers at the five you follow."
                    : "These five great ruins belong to another expedition. Your Galaxy answers at the five you follow.");
            return false;
        }
        if (repairing) {
            p.sendOverlayMessage(Component.literal("A ruin is still remembering. Its restoration will resume when an explorer is nearby."));
            return false;
        }
        return start(p, r, true);
    }

    /**
     * Works only in the ARENA dimension after liberation, and skips the journal and expedition
     * checks of begin.
     */
    public boolean rehearseRestoration(ServerPlayer player, VoyageLayout.Ruin ruin) {
        if (repairing || player.level().dimension() != WorldContent.ARENA || !ArenaAftermath.liberated(player.level())) return false;
        return start(player, ruin, true);
    }

    /**
     * Sets or clears the restored flag without building anything; it returns true even when the
     * flag was already as requested.
     */
    public boolean rehearseMarkRestored(ServerPlayer player, VoyageLayout.Ruin ruin, boolean whole) {
        if (ruin == null || player.level().dimension() != WorldContent.ARENA || !ArenaAftermath.liberated(player.level())) return false;
        if (whole ? restored.add(ruin.id()) : restored.remove(ruin.id())) setDirty();
        return true;
    }

    /**
     * Rebuilds toward the ruined layout, so a finished run removes the ruin from restored.
     */
    public boolean refreshRuined(ServerPlayer player, VoyageLayout.Ruin ruin) {
        if (repairing) {
            player.sendSystemMessage(Component.literal(repairStatus() + " Use /architect test restoration cancel before starting another rebuild."));
            return false;
        }
        if (player.level().dimension() != WorldContent.ARENA || !ArenaAftermath.liberated(player.level())) return false;
        return start(player, ruin, false);
    }

    /**
     * Only arms the restoration; all loading and writing happens in later tick calls. Config
     * seconds are read here, so a config change made during a run applies to the next one.
     */
    private boolean start(ServerPlayer p, VoyageLayout.Ruin r, boolean target) {
        revealHolds.removeIf(hold -> hold.id().equals(r.id()));
        repairTarget = target;
        restorationDuration = 20 * ArchitectConfig.RESTORATION_SECONDS.get();
        VoyageJournal.memory(p).remove("SceneToken");
        repairOwner = p.getUUID(); repairX = r.x(); repairZ = r.z(); cursor = 0;
        // Clears the transient progress so no earlier plan or chunk list carries over.
        repairColumnIndex = -1; preparation = null; construction = null; constructionChunks = null; requestedChunks = 0; loadedChunks = 0; pendingChunks.clear(); constructionTicks = 0; constructionToken = null;
        cameraReleased = false; probeChunks = null;
        repairing = true;
        if (explorers.size() < 512) explorers.put(p.getUUID(), p.getGameProfile().name());
        setDirty();
        p.sendSystemMessage(Component.literal("Preparing the ruin. Its restoration begins once the surrounding stone is ready."));
        return true;
    }

    /**
     * Reveal holds are handled first on every tick: their tickets are renewed every 20 ticks and
     * released once their time passes. Everything else waits until the realm is liberated.
     */
    public void tick(ServerLevel level) {
        Iterator<RevealHold> holds = revealHolds.iterator();
        while (holds.hasNext()) {
            RevealHold hold = holds.next();
            if (level.getGameTime() >= hold.until()) {
                for (long chunk : hold.chunks())
                    PortTickets.release(level, chunkPos(chunk), hold.id());
                holds.remove();
            } else if (level.getGameTime() % 20L == 0L) {
                for (long chunk : hold.chunks())
                    PortTickets.hold(level, chunkPos(chunk), hold.id());
            }
        }
        if (!ArenaAftermath.liberated(level)) return;
        if (!repairing) { reconcileChamber(level); reconcileSeal(level, false); return; }
        VoyageLayout.Ruin r = VoyageLayout.near(repairX, repairZ);
        // If the ruin can no longer be found, the restoration stops without a result.
        if (r == null) { repairing = false; setDirty(); return; }
        // Pauses when no living player is within 384 blocks. Tickets are released and chunk
        // counters reset, so loading restarts from the first chunk when someone returns; the plan
        // and cursor are kept.
        if (level.players().stream().noneMatch(player -> player.isAlive() && player.distanceToSqr(repairX, r.floor(), repairZ) < 384 * 384)) {
            releaseChunks(level, r); loadedChunks = 0; requestedChunks = 0; pendingChunks.clear();
            return;
        }
        if (preparation == null) {
            boolean target = repairTarget;
            boolean terrainNeeded = terrainRevisions.getOrDefault(r.id(), 0) < TERRAIN_VERSION;
            // Only the observatory probes its hillside. Verdict 0 means keep waiting, 1 means the
            // terrain already matches so the terrain pass is dropped, and any other value keeps
            // it.
            if (terrainNeeded && r.chapter() == 4) {
                int verdict = probeTerrain(level, r);
                if (verdict == 0) {
                    if (level.getGameTime() % 40L == 0L && repairOwner != null) {
                        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(repairOwner);
                        if (owner != null) owner.sendOverlayMessage(Component.literal("Preparing ruin: reading the hillside"));
                    }
                    return;
                }
                if (verdict == 1) {
                    terrainRevisions.put(r.id(), TERRAIN_VERSION);
                    terrainNeeded = false;
                    setDirty();
                }
            }
            boolean terrain = terrainNeeded;
            // A delta plan is asked for only for whole rebuilds whose terrain is already settled.
            boolean delta = target && !terrainNeeded;
            // The flags are copied into effectively final locals before the lambda captures them.
            preparation = CompletableFuture.supplyAsync(() -> RuinRestorationPlan.prepare(r, target, terrain, delta));
        }
        if (!preparation.isDone()) return;
        if (construction == null) {
            try {
                // join wraps a failure from the plan in a CompletionException, which is caught
                // below.
                construction = preparation.join();
            } catch (CompletionException failure) {
                ScorchedArchitectMod.LOGGER.error("Unable to prepare ruin restoration {}", r.id(), failure);
                repairing = false; preparation = null; setDirty();
                ServerPlayer owner = repairOwner == null ? null : level.getServer().getPlayerList().getPlayer(repairOwner);
                if (owner != null) owner.sendSystemMessage(Component.literal("The restoration could not be prepared. Nothing was consumed; you can try the Galaxy again."));
                return;
            }
            // Clamps a saved cursor to the new plan. Progress ticks are rebuilt in proportion:
            // cursor 5000 of 20000 with a 400-tick duration gives 100.
            constructionChunks = construction.chunks(); cursor = Math.min(cursor, construction.size());
            constructionTicks = (int) ((long) cursor * restorationDuration / Math.max(1, construction.size()));
        }
        ServerChunkCache source = level.getChunkSource();
        if (level.getGameTime() % 20L == 0L) for (int i = 0; i < requestedChunks; i++) PortTickets.hold(level, chunkPos(constructionChunks[i]), r.id());
        // Pending chunks that have appeared since the last tick count as loaded.
        Iterator<Long> pendingIterator = pendingChunks.iterator(); while (pendingIterator.hasNext()) { ChunkPos at = chunkPos(pendingIterator.next()); if (source.getChunkNow(at.x(), at.z()) != null) { pendingIterator.remove(); loadedChunks++; } }
        // Requests at most four new chunks per tick and keeps at most four pending at once.
        for (int budget = 0; requestedChunks < constructionChunks.length && pendingChunks.size() < 4 && budget < 4; budget++) {
            long key = constructionChunks[requestedChunks++]; ChunkPos at = chunkPos(key); PortTickets.hold(level, at, r.id());
            if (source.getChunkNow(at.x(), at.z()) != null) loadedChunks++;
            else { pendingChunks.add(key); source.getChunkFuture(at.x(), at.z(), ChunkStatus.FULL, true); }
        }
        if (loadedChunks < constructionChunks.length) {
            // With 30 of 120 chunks loaded, the owner sees 25 percent.
            if (level.getGameTime() % 40L == 0L && repairOwner != null) { ServerPlayer owner = level.getServer().getPlayerList().getPlayer(repairOwner); if (owner != null) owner.sendOverlayMessage(Component.literal("Preparing ruin: " + (100 * loadedChunks / Math.max(1, constructionChunks.length)) + "%")); }
            return;
        }
        // The first tick with every chunk loaded creates the token and starts the cinematic.
        if (constructionToken == null) {
            constructionToken = UUID.randomUUID();
            cameraStart = level.getGameTime(); cameraReleased = false;
            sendConstructionScene(level, r, false);
        }
        // The share of the plan due by the next progress tick. Total 20000, duration 400 and 99
        // ticks gives 20000 * 100 / 400 = 5000.
        int total = construction.size(); int scheduled = (int) Math.min(total, (long) total * (constructionTicks + 1) / restorationDuration);
        int writes = 0, scanned = 0; long deadline = System.nanoTime() + 1_000_000L * ArchitectConfig.REPAIR_BUDGET_MS.get(); BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Stops at the schedule, after 60000 entries, or past the time budget. The clock is read
        // only when scanned is a multiple of 256, including the first pass.
        while (cursor < scheduled && scanned < 60000 && ((scanned++ & 255) != 0 || System.nanoTime() <= deadline)) {
            int packed = construction.at(cursor), x = r.x() + RuinRestorationPlan.x(packed), z = r.z() + RuinRestorationPlan.z(packed), y = r.floor() + RuinRestorationPlan.y(packed);
            pos.set(x, y, z);
            // A missing chunk is requested and ends this tick's writing, leaving the cursor on
            // that entry.
            if (source.getChunkNow(x >> 4, z >> 4) == null) { source.getChunkFuture(x >> 4, z >> 4, ChunkStatus.FULL, true); break; }
            BlockState after = AshenChunkGenerator.restoredState(construction.material(cursor), construction.orientation(cursor), r.turn());
            // Only differing states are written, with a small particle burst every 512 writes.
            if (!level.getBlockState(pos).equals(after)) { level.setBlock(pos, after, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE); writes++; if (writes % 512 == 0) level.sendParticles(ParticleTypes.END_ROD, x + 0.5, y + 0.6, z + 0.5, 2, 0.4, 0.6, 0.4, 0.025); }
            cursor++;
        }
        // Progress ticks advance only when writing kept pace, so slow ticks stretch the
        // restoration instead of skipping blocks.
        if (cursor >= scheduled) constructionTicks++;
        if (level.getGameTime() % 10L == 0L) sendConstructionScene(level, r, false);
        // After three times the planned duration, the owner's camera is handed back.
        if (!cameraReleased && constructionToken != null && level.getGameTime() - cameraStart > 3L * restorationDuration) releaseCamera(level);
        setDirty();
        if (cursor < total) return;
        sendConstructionScene(level, r, true);
        TravelerEchoes.settleAfterRebuild(level, r);
        // Keeps the requested chunks ticketed for another 100 ticks after completion.
        revealHolds.add(new RevealHold(level.getGameTime() + 60L + 40L, r.id(), Arrays.copyOf(constructionChunks, requestedChunks)));
        terrainRevisions.put(r.id(), TERRAIN_VERSION);
        if (repairTarget) restored.add(r.id()); else restored.remove(r.id());
        repairing = false;
        if (repairTarget) reconcileSeal(level, true);
        // Chapter ruins use their chapter and other ruins use kind, both mapped into 0..4 for the
        // page bit.
        int chapter = Math.floorMod(r.chapter() >= 0 ? r.chapter() : r.kind(), 5);
        // The owner earns the page even when away; nearby players earn it in the loop below.
        if (repairTarget && repairOwner != null) recoveredPages.merge(repairOwner, 1 << chapter, (a, b) -> a | b);
        String message = !repairTarget ? "The updated ruined structure is ready to explore."
                : r.chapter() == 4
                ? allRestored(r.set()) ? "The observatory remembers its sky. Below the listening room, the sealed stair has opened."
                : "The observatory remembers its sky. Below the listening room a sealed stair waits for the other houses to stand again."
                : "The ruin is whole again. Its recovered manuscript is yours.";
        // Every player in the level gets pending pages delivered and a journal sync, whatever
        // their distance.
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(r.x(), r.floor(), r.z()) < 384 * 384) {
                if (repairTarget) recoveredPages.merge(p.getUUID(), 1 << chapter, (a, b) -> a | b);
                p.sendSystemMessage(Component.literal(message));
            }
            deliverRecoveredPages(p); VoyageJournal.sync(p, false);
        }
        repairOwner = null; preparation = null; construction = null; constructionChunks = null; constructionToken = null; setDirty();
    }
    private final transient List<RevealHold> revealHolds = new ArrayList<>();
    private final transient Set<Long> pendingChunks = new LinkedHashSet<>();

    /**
     * Unpacks chunk x from the high 32 bits and z from the low 32 bits.
     */
    private static ChunkPos chunkPos(long key) { return new ChunkPos((int) (key >> 32), (int) key); }

    /**
     * Releases tickets and, if the cinematic already began, sends the owner a packet that ends it.
     * The restored set is not changed.
     */
    public void cancelRepair(ServerLevel level) {
        VoyageLayout.Ruin ruin = VoyageLayout.near(repairX, repairZ);
        if (ruin != null) releaseChunks(level, ruin);
        if (repairOwner != null && constructionToken != null) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(repairOwner);
            if (owner != null) {
                long now = level.getGameTime();
                ArchitectNetwork.send(owner, new CinematicPacket(constructionToken, repairOwner, level.dimension().identifier(), -1,
                        repairOwner, CinematicKind.RESTORATION, owner.position(), owner.position(), 0, now, now,
                        460, 0, true, false));
            }
        }
        repairing = false; repairOwner = null; preparation = null; construction = null; constructionChunks = null; constructionToken = null;
        cursor = 0; loadedChunks = 0; requestedChunks = 0; pendingChunks.clear(); setDirty();
    }

    private void releaseChunks(ServerLevel level, VoyageLayout.Ruin ruin) {
        if (constructionChunks != null) for (int i = 0; i < requestedChunks; i++) PortTickets.release(level, chunkPos(constructionChunks[i]), ruin.id());
    }

    /**
     * Marks the camera released even when the owner is offline or elsewhere, so
     * sendConstructionScene stops sending.
     */
    private void releaseCamera(ServerLevel level) {
        cameraReleased = true;
        if (repairOwner == null || constructionToken == null) return;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(repairOwner);
        if (owner == null || owner.level() != level) return;
        long now = level.getGameTime();
        ArchitectNetwork.send(owner, new CinematicPacket(constructionToken, repairOwner, level.dimension().identifier(), -1,
                repairOwner, CinematicKind.RESTORATION, owner.position(), owner.position(), 0, now, now,
                460, 0, true, false));
        owner.sendSystemMessage(Component.literal("The ruin is still remembering. The rest will settle around you."));
    }

    /**
     * Returns 0 while the probe chunks are still loading, otherwise the terrain probe's verdict
     * on how many of the observatory's slope columns match the generator.
     */
    private int probeTerrain(ServerLevel level, VoyageLayout.Ruin r) {
        ServerChunkCache source = level.getChunkSource();
        List<TerrainProbe.Sample> samples = TerrainProbe.samples(r);
        if (probeChunks == null) {
            LinkedHashSet<Long> keys = new LinkedHashSet<>();
            // Packs chunk x into the high 32 bits and chunk z into the low 32 bits, matching
            // chunkPos.
            for (TerrainProbe.Sample s : samples) keys.add(((long) (s.x() >> 4)) << 32 | ((long) s.z() >> 4 & 0xFFFFFFFFL));
            probeChunks = new ArrayList<>(keys);
        }
        boolean loaded = true;
        for (long key : probeChunks) {
            // Tickets are renewed on every call while waiting and released after the samples are
            // read.
            ChunkPos at = chunkPos(key); PortTickets.hold(level, at, r.id());
            if (source.getChunkNow(at.x(), at.z()) == null) { loaded = false; source.getChunkFuture(at.x(), at.z(), ChunkStatus.FULL, true); }
        }
        if (!loaded) return 0;
        int valid = 0, matched = 0;
        for (TerrainProbe.Sample s : samples) {
            VoyageLayout.Column column = VoyageLayout.column(s.x(), s.z());
            // Samples whose column TerrainProbe.plain rejects are left out of both counts.
            if (!TerrainProbe.plain(column, r)) continue;
            LevelChunk chunk = source.getChunkNow(s.x() >> 4, s.z() >> 4);
            if (chunk == null) continue;
            // WORLD_SURFACE gives the y above the top block, so subtracting one gives the top
            // block itself.
            int actual = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, s.x() & 15, s.z() & 15) - 1;
            valid++;
            if (TerrainProbe.matches(TerrainProbe.expectedTop(column), actual)) matched++;
        }
        for (long key : probeChunks) PortTickets.release(level, chunkPos(key), r.id());
        int verdict = TerrainProbe.verdict(valid, matched);
        ScorchedArchitectMod.LOGGER.info("Observatory hillside probe: {} of {} slope columns match the generator; {}",
                matched, valid, verdict == 1 ? "terrain pass skipped" : "terrain migration scheduled");
        return verdict;
    }

    /**
     * Maps progress onto a 0..400 scale and backdates the start by that amount, so half done sends
     * a start of now - 200. Nothing is sent after the camera is released or while the owner is in
     * another level.
     */
    private void sendConstructionScene(ServerLevel level, VoyageLayout.Ruin ruin, boolean completed) {
        if (repairOwner == null || constructionToken == null || cameraReleased) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(repairOwner);
        if (player == null || player.level() != level) return;
        Vec3 center = new Vec3(ruin.x(), ruin.floor(), ruin.z());
        int progress = completed ? 400 : (int) (cursor * 400L / Math.max(1, construction.size()));
        long now = level.getGameTime(), start = Math.max(0L, now - progress);
        ArchitectNetwork.send(player, new CinematicPacket(constructionToken, repairOwner, level.dimension().identifier(), -1,
                repairOwner, CinematicKind.RESTORATION, center, center.add(ruin.radius(), ruin.height(), ruin.chapter() + 1),
                0, start, now, 460, completed ? 1 : 0, false, false));
    }

    /**
     * Bits 0 to 3 unlock journal entries 16 to 19 and bit 4 unlocks 24. The entry is removed, so
     * pages are delivered once.
     */
    public void deliverRecoveredPages(ServerPlayer p) {
        Integer pages = recoveredPages.remove(p.getUUID());
        if (pages == null) return;
        for (int i = 0; i < 5; i++) if ((pages & (1 << i)) != 0) VoyageJournal.unlock(p, i == 4 ? 24 : 16 + i, true);
        setDirty();
    }
    public CompoundTag snapshot() { return snapshot(0); }

    /**
     * Set 0 reads pattern and music from fields; other sets read the stored sky compound, or an
     * empty one if none exists. RestoredCount covers restored ruins of every set, and only the
     * first 64 explorer names are included.
     */
    public CompoundTag snapshot(int set) {
        CompoundTag tag = new CompoundTag(); tag.putBoolean("Sanctuary", sanctuary(set));
        CompoundTag sky = set > 0 ? expeditionSkies.getOrDefault(set, new CompoundTag()) : null;
        tag.putInt("Pattern", sky == null ? pattern : RealmPort.getInt(sky, "Pattern"));
        tag.putInt("Music", sky == null ? music : RealmPort.getInt(sky, "Music"));
        tag.putLong("MusicRevision", sky == null ? musicRevision : RealmPort.getLong(sky, "MusicRevision"));
        tag.putInt("RestoredCount", restored.size()); tag.putBoolean("Repairing", repairing); tag.putInt("RepairX", repairX); tag.putInt("RepairZ", repairZ);
        ListTag names = new ListTag(); explorers.values().stream().limit(64).forEach(name -> names.add(StringTag.valueOf(name))); tag.put("Explorers", names);
        return tag;
    }
    private final Map<Integer, CompoundTag> expeditionSkies = new HashMap<>();

    /**
     * Checks run in order: restored observatory, all five lights, then standing inside the
     * sanctuary. Action 2 sets the constellation and action 3 sets the music and bumps its
     * revision. Either one syncs the journal of every player in that level.
     */
    public String configure(ServerPlayer p, int action, int value) {
        int set = RealmExpeditions.set(p);
        if (!sanctuary(set)) return "Restore the observatory before choosing its sky.";
        if (VoyageJournal.found(p) != 31) return "Gather all five lights to tend this sanctuary.";
        if (!SanctuarySettings.contains(set, p.getX(), p.getY(), p.getZ())) return "Visit the observatory to change its shared constellation or music.";
        if (action == 2 && value >= 0 && value < SanctuarySettings.PATTERNS.length) {
            if (set == 0) pattern = value;
            else expeditionSkies.computeIfAbsent(set, ignored -> new CompoundTag()).putInt("Pattern", value);
            setDirty();
            for (ServerPlayer viewer : p.level().players())
                VoyageJournal.sync(viewer, false);
            return "Constellation: " + SanctuarySettings.PATTERNS[value];
        }
        if (action == 3 && value >= 0 && value < SanctuarySettings.MUSIC.length) {
            if (set == 0) { music = value; musicRevision++; }
            else {
                CompoundTag sky = expeditionSkies.computeIfAbsent(set, ignored -> new CompoundTag());
                sky.putInt("Music", value);
                sky.putLong("MusicRevision", RealmPort.getLong(sky, "MusicRevision") + 1L);
            }
            setDirty();
            for (ServerPlayer viewer : p.level().players())
                VoyageJournal.sync(viewer, false);
            return "Recording: " + SanctuarySettings.MUSIC[value];
        }
        return "That selection is not available.";
    }
}
