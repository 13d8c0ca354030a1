/*
 * Runs server-side stargazing: it checks whether an observation scope or lens can see a night
 * Overworld sky or the post-boss Architect sky, records route notes into the player's voyage
 * memory, and publishes them as shared sky drawings. It also handles a one-time visit to the star
 * memory island. open and send build the view packet, and the client answers through action, whose
 * action code chooses survey handling, chart withdrawal, starlight, focus or recording. All player
 * state lives in the VoyageJournal memory tag under NOTES, SEEN and PENDING. enterMemory stores
 * PENDING before moving the player, rest needs PENDING to start sleeping, and tick consumes it to
 * send the sleeper home.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.core.StarCharts;
import com.dorrolia.scorchedarchitect.core.StarPatterns;
import com.dorrolia.scorchedarchitect.core.VoyageLayout;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.AstronomyViewPacket;
import com.dorrolia.scorchedarchitect.port.PortPlayers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/**
 * Static-only holder; the private constructor at the end prevents instances.
 */
public final class Astronomy {
    /** Line-separated sky notes stored in the permanent player memory. */
    private static final String NOTES = "StarCharts";
    /** Present forever after the reserved pattern has been restored once. */
    private static final String SEEN = "MissingStarsRestored";
    /** Return position and rotation held while the player is in the star memory. */
    private static final String PENDING = "StarMemoryHome";
    /** Foot of the generated island bed; the head lies to the south. */
    private static final BlockPos BED_FOOT = new BlockPos(3, 97, 4);
    /**
     * memoryBed and ensureBed check both halves, while sleeping always targets the head, which is
     * also what rest uses to detect a bed already in use.
     */
    private static final BlockPos BED_HEAD = BED_FOOT.south();
    /** Steps spent under the eyelid overlay before returning the sleeper. */
    private static final int WAKE_TICKS = 36;

    /** Persistent dimension id for a visible authored sky. */
    static String skyKey(int sky) { return (sky == 0 ? Level.OVERWORLD : WorldContent.ARENA).identifier().toString(); }

    /** @return 0/1 for the two observable skies, or -1 when starlight is unavailable. */
    static int sky(ServerLevel level) {
        // The post-boss sky wins in any dimension and ignores weather and time of day.
        if(ArenaAftermath.postBossSkyVisible(level)) return 1;
        // floorMod keeps the day time in 0..23999 even for a negative clock; for example, a clock
        // of 37000 gives 13000, the first night tick.
        long dayTime = Math.floorMod(level.getOverworldClockTime(), 24000L);
        // Only the Overworld can yield 0, and only between 13000 and 23000 inclusive with no rain
        // or thunder; every other dimension gets -1 unless the first check returned 1.
        return level.dimension().equals(Level.OVERWORLD) && dayTime >= 13000L && dayTime <= 23000L
                && !level.isRaining() && !level.isThundering() ? 0 : -1;
    }

    /** Whether the player has enough Architect hand ledger entries for the reserved survey. */
    private static boolean eligible(ServerPlayer player) {
        // Eligibility needs at least 16 ledger entries for this player in the player's current
        // level's ledger.
        return ArchitectHandLedger.get(player.level()).count(player.getUUID()) >= 16;
    }

    /**
     * Passing true shows the text in the action bar overlay instead of chat.
     */
    static void hint(ServerPlayer player, String message) { player.sendSystemMessage(Component.literal(message), true); }

    /** Whether the block is an observation scope or lens. */
    private static boolean instrument(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(CivilizationBlocks.OBSERVATION_SCOPE.get()) || state.is(CivilizationBlocks.OBSERVATION_LENS.get());
    }

    /** A lens in a liberated arena, an open sky above, or a clear sight line along the facing direction. */
    private static boolean clearView(ServerLevel level, BlockPos pos) {
        // In a liberated arena a lens skips all sight checks, while a scope there still needs one
        // of the tests below.
        if(ArenaAftermath.liberated(level) && level.getBlockState(pos).is(CivilizationBlocks.OBSERVATION_LENS.get()))
            return true;
        if(level.canSeeSky(pos.above())) return true;
        // Reading FACING assumes the block has that property; open and action call instrument
        // before clearView, so only scopes and lenses reach this line.
        Direction look = level.getBlockState(pos).getValue(HorizontalDirectionalBlock.FACING);
        BlockPos column = pos.above();
        for(int distance = 1; distance <= 8; distance++) {
            // The sight line starts above the instrument and climbs one block per three steps:
            // steps 1–2 stay level, steps 3–5 rise one block, and steps 6–8 rise two.
            BlockPos higher = column.relative(look, distance).above(distance / 3);
            // Any block with a collision shape ends the search as blocked; blocks with an empty
            // collision shape let it continue.
            if(!level.getBlockState(higher).getCollisionShape(level, higher).isEmpty()) return false;
            if(level.canSeeSky(higher)) return true;
        }
        // No open sky within eight steps counts as blocked.
        return false;
    }

    /** Opens the star view when the sky is visible and the view is clear. */
    public static void open(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        // Non-instrument positions are ignored without a message.
        if(!instrument(level, pos)) return;

        // skyAt is used so local weather can allow or block the view in the Overworld.
        if(skyAt(level, pos) < 0 || !clearView(level, pos)) {
            hint(player, "Look through the scope on a clear Overworld night or beneath the restored Architect sky. "
                    + "The lens needs an open view.");
            return;
        }
        // Mode 0 opens the view with no message.
        send(player, pos, 0, "");
    }

    /** Builds the telescope payload; mode distinguishes field atlas open/success from rejection. */
    static void send(ServerPlayer player, BlockPos pos, int mode, String message) {
        ServerLevel level = player.level();
        CompoundTag tag = new CompoundTag();
        CompoundTag memory = VoyageJournal.memory(player);
        tag.putLong("Pos", pos.asLong());
        // A blocked sky of -1 is sent as 0, so the client always gets a valid sky index.
        tag.putInt("Sky", Math.max(0, skyAt(level, pos)));
        tag.putInt("Mode", mode);
        tag.putString("Message", message);
        tag.putString("Rows", memory.getStringOr(NOTES, ""));
        tag.putBoolean("Seen", memory.getBooleanOr(SEEN, false));
        // Secret uses the global sky() rather than skyAt, so it needs the post-boss sky as well as
        // eligibility and a lens at the position.
        tag.putBoolean("Secret", eligible(player) && sky(level) == 1
                && level.getBlockState(pos).is(CivilizationBlocks.OBSERVATION_LENS.get()));
        ArchitectNetwork.send(player, new AstronomyViewPacket(tag));
    }

    /** Sends a navigation view packet for the given mode and position. */
    static void navigation(ServerPlayer player, int mode, BlockPos scope) {
        // Carries only mode and scope position, with no notes or sky state.
        CompoundTag tag = new CompoundTag();
        tag.putInt("Mode", mode);
        tag.putLong("Pos", scope.asLong());
        ArchitectNetwork.send(player, new AstronomyViewPacket(tag));
    }

    /** Sends a public sky-drawing catalog update. */
    private static void publicPacket(ServerPlayer player, int mode, String rows) {
        // syncSky sends mode 3 with empty rows before its batches, and broadcast sends mode 4 to
        // add a row and mode 5 to remove one.
        CompoundTag tag = new CompoundTag();
        tag.putInt("Mode", mode);
        tag.putString("Rows", rows);
        ArchitectNetwork.send(player, new AstronomyViewPacket(tag));
    }

    /** Refreshes timed eyelids and any current-dimension observatory sketches. */
    public static void syncSky(ServerPlayer player) {
        CompoundTag memory = VoyageJournal.memory(player);
        // Rejoining or resyncing while asleep in the star memory resends eyelid mode 7 at the
        // stored WakeAge, so the overlay resumes where it was.
        if (player.level().dimension().equals(WorldContent.STAR_MEMORY) && memory.contains(PENDING)) {
            CompoundTag home = memory.getCompoundOrEmpty(PENDING);
            if (home.contains("WakeAge")) eyelids(player, 7, StarSurvey.getInt(home, "WakeAge"));
        }
        VoyageArchive archive = VoyageArchive.get(player.level().getServer().overworld());
        // One-time migration, guarded by SkySitesMigrated: old archive rows in the form UUID;note
        // with zeroed coordinates are republished in the prefixed form, and each note's survey
        // stat is counted once.
        if (!memory.contains("SkySitesMigrated")) {
            for (StarCharts.Note note : StarCharts.notes(StarSurvey.getString(memory, NOTES))) {
                // This rebuilds exactly the legacy row shape that publish also looks for, so
                // matches here mean an unmigrated drawing.
                String legacy = player.getUUID() + ";" + new StarCharts.Note(note.sky(), note.sector(), note.route(),
                        note.name(), 0, 0, 0).encode();
                if (archive.skyDrawings(skyKey(note.sky())).contains(legacy) && StarSurvey.enabled(memory, note))
                    publish(player, note, false);
                // The per-identity claim flag keeps a note from adding to SkyHistorical or
                // SkyOriginal twice across later runs.
                String claim = "SurveyClaim_" + StarPatterns.identity(note);
                if (!memory.contains(claim)) {
                    memory.putBoolean(claim, true);
                    String stat = note.authored() ? "SkyHistorical" : "SkyOriginal";
                    memory.putInt(stat, StarSurvey.getInt(memory, stat) + 1);
                }
            }
            memory.putBoolean("SkySitesMigrated", true);
        }
        publicPacket(player, 3, "");
        StringBuilder batch = new StringBuilder();
        for (String row : archive.skyDrawings(player.level().dimension().identifier().toString())) {
            // The batch is flushed when adding the next row would pass 10000 characters, without
            // counting the newline; for example, a 9990-character batch plus a 20-character row
            // sends the 9990 first and starts a new batch with that row.
            if (batch.length() + row.length() > 10000) { publicPacket(player, 4, batch.toString());
                batch.setLength(0); }
            batch.append(row).append('\n');
        }
        // Sends whatever rows remain after the loop.
        if (batch.length() > 0) publicPacket(player, 4, batch.toString());
    }

    /** Replaces or removes the player's published sky drawing of a note. */
    static void publish(ServerPlayer player, StarCharts.Note note, boolean remove) {
        ServerLevel level = player.level();
        String dimension = skyKey(note.sky());
        VoyageArchive archive = VoyageArchive.get(level.getServer().overworld());
        // Zeroed coordinates reproduce the legacy row so a drawing from before migration is
        // removed too.
        StarCharts.Note legacy = new StarCharts.Note(note.sky(), note.sector(), note.route(), note.name(), 0, 0, 0);
        String oldRow = player.getUUID() + ";" + legacy.encode();
        if (archive.skyDrawings(dimension).contains(oldRow)) broadcast(level, dimension, oldRow, true);
        // Matching on UUID rather than on the name lets rows written under an older scoreboard
        // name still be replaced.
        String prefix = "@" + player.getUUID() + ":";
        // Iterates a copy so removals made through broadcast cannot disturb the loop.
        for (String row : new ArrayList<>(archive.skyDrawings(dimension)))
            if (row.startsWith(prefix) && row.endsWith(";" + note.encode())) broadcast(level, dimension, row, true);
        // New rows have the form @uuid:name;encodedNote.
        if (!remove) broadcast(level, dimension, prefix + player.getScoreboardName() + ";" + note.encode(), false);
    }

    /** Persists one sky-drawing catalog mutation and mirrors it to players in that dimension. */
    static void broadcast(ServerLevel level, String dimension, String row, boolean remove) {
        MinecraftServer server = level.getServer();
        // The catalog is always stored on the Overworld's archive, whatever dimension the row
        // belongs to.
        VoyageArchive.get(server.overworld()).chart(dimension, row, remove);
        // Only players currently in that dimension get the live update; others receive the full
        // list through syncSky.
        for (ServerPlayer online : server.getPlayerList().getPlayers()) if (online.level().dimension().identifier()
                .toString().equals(dimension)) publicPacket(online, remove ? 5 : 4, row);
    }

    /** Weather-aware sky classification at a position. */
    static int skyAt(ServerLevel level, BlockPos pos) {
        if (level.dimension().equals(Level.OVERWORLD)) {
            // A local weather value of 1 blocks the sky. Any other value of 0 or more replaces the
            // global rain check, so only the night window applies. A negative value falls back to
            // sky(level).
            int localWeather = StarFields.weather(level, pos);
            if (localWeather == 1) return -1;
            if (localWeather >= 0) {
                // In this branch the post-boss check inside sky() is never reached.
                long local = Math.floorMod(level.getOverworldClockTime(), 24000L);
                return local >= 13000L && local <= 23000L ? 0 : -1;
            }
        }
        return sky(level);
    }

    /** Validates incoming packet state, performs survey actions, or inscribes a protected chart. */
    public static void action(ServerPlayer player, BlockPos pos, int action, int sector, String route, String title) {
        ServerLevel level = player.level();
        // Action 4 is ignored.
        if(action == 4) return;
        // Action 11 is waygate travel and skips every instrument, distance and sight check below.
        if (action == 11) {
            if (!player.isAlive() || player.isSpectator() || !StarFields.usable(level)) return;
            int sky = sky(level);
            if (level.dimension().equals(Level.OVERWORLD)) {
                // Unlike skyAt, this reads weather at the player's own position, and a weather of
                // 0 outside the night window, or any value of 2 or more, keeps the result of
                // sky(level).
                int localWeather = StarFields.weather(level, player.blockPosition());
                long clock = Math.floorMod(level.getOverworldClockTime(), 24000L);
                if (localWeather == 1) sky = -1;
                else if (localWeather == 0 && clock >= 13000L && clock <= 23000L) sky = 0;
            }
            if (sky >= 0) {
                // A null pick means no gate was chosen and nothing happens.
                StarCharts.Note gate = WaygateSight.pick(player, sky, StarFields.index(level).gates());
                if (gate != null) StarSurvey.travel(player, gate);
            }
            return;
        }
        // StarSurvey gets first refusal; true means it consumed the action.
        if (StarSurvey.handle(player, pos, action, sector, route, title)) return;
        int sky = skyAt(level, pos);
        // Action 5 withdraws a personal chart and, like action 3, runs before the distance and
        // sight checks.
        if (action == 5) {
            if (!StarSurvey.journal(player)) return;
            CompoundTag memory = VoyageJournal.memory(player);
            java.util.ArrayList<String> kept = new java.util.ArrayList<>();
            boolean withdrawn = false;
            for (StarCharts.Note note : StarCharts.notes(memory.getStringOr(NOTES, ""))) {
                // The packet's sector is combined as sky*4+sector, so sky 1 sector 2 must arrive
                // as 6. Authored notes are never withdrawn, and only the first exact match is
                // removed.
                if (!withdrawn && !note.authored() && pos.equals(new BlockPos(note.x(), note.y(), note.z()))
                        && note.sky() * 4 + note.sector() == sector && note.route().equals(route)
                        && note.name().equals(title)) {
                    publish(player, note, true);
                    memory.remove(StarSurvey.flag(note));
                    withdrawn = true;
                } else kept.add(note.encode());
            }
            // Notes are rewritten and synced only when something was removed.
            if (withdrawn) {
                memory.putString(NOTES, String.join("\n", kept));
                VoyageJournal.sync(player, false);
            }
            return;
        }
        if (action == 3) {
            // Notes are read before the journal check, but the cooldown uses the memory fetched
            // afterwards.
            List<StarCharts.Note> before = StarCharts.notes(VoyageJournal.memory(player).getStringOr(NOTES, ""));
            if (!StarSurvey.journal(player)) return;
            // Starlight needs at least one authored chart.
            if (before.stream().noneMatch(StarCharts.Note::authored)) return;
            CompoundTag memory = VoyageJournal.memory(player);
            long now = level.getServer().overworld().getGameTime();
            // The cooldown uses Overworld game time, so it runs the same in every dimension; night
            // vision and the cooldown both last 2400 ticks.
            if (memory.contains("StarlightReady") && now < memory.getLongOr("StarlightReady", 0L)) {
                hint(player, "Starlight is recharging.");
                return;
            }
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 2400, 0, false, false));
            memory.putLong("StarlightReady", now + 2400L);
            hint(player, "Starlight illuminates your path.");
            return;
        }
        // Remaining actions need a visible sky, a sector of 0–3, a living non-spectator within 8
        // blocks (64 squared), a loaded chunk, an instrument and a clear view.
        if (sky < 0 || player.isSpectator() || !player.isAlive() || sector < 0 || sector > 3
                || player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0
                || !level.hasChunkAt(pos) || !instrument(level, pos) || !clearView(level, pos)) return;

        CompoundTag memory = VoyageJournal.memory(player);
        if (action == 1 || action == 2) {
            // Focus is only for the reserved pattern: sector 3 under the post-boss sky through a
            // lens, by an eligible player who has not seen it yet and has no trip pending.
            if (sector != 3 || sky != 1 || !eligible(player) || memory.getBooleanOr(SEEN, false)
                    || !level.getBlockState(pos).is(CivilizationBlocks.OBSERVATION_LENS.get())
                    || memory.contains(PENDING)) return;
            long now = level.getGameTime();
            // Action 1 records when focus began, and action 2 at the same position must follow
            // 39–100 ticks later; focus at 1000 and release at 1050 succeeds, while release at
            // 1030 fails and leaves the start time in place.
            if (action == 1) {
                memory.putLong("StarFocusTime", now);
                memory.putLong("StarFocusPos", pos.asLong());
            } else if (memory.contains("StarFocusTime") && memory.getLongOr("StarFocusPos", 0L) == pos.asLong()
                    && now - memory.getLongOr("StarFocusTime", 0L) >= 39L
                    && now - memory.getLongOr("StarFocusTime", 0L) <= 100L) {
                // The start time is cleared so a repeated release cannot trigger again.
                memory.remove("StarFocusTime");
                enterMemory(player);
            }
            return;
        }

        // Only action 0 with a valid route reaches recording.
        if (action != 0 || !StarCharts.valid(route)) return;
        String current = memory.getStringOr(NOTES, "");
        List<StarCharts.Note> charts = StarCharts.notes(current);
        for (StarCharts.Note chart : charts) {
            // A chart is a duplicate when it has the same sky and route signature and is either
            // authored, anywhere, or was recorded from this exact position.
            if (chart.sky() == sky && (chart.authored() || chart.x() == pos.getX() && chart.y() == pos.getY()
                    && chart.z() == pos.getZ())
                    && StarCharts.signature(chart.sector(), chart.route()).equals(StarCharts.signature(sector, route))) {
                send(player, pos, 1, "Already recorded as " + chart.name() + ".");
                return;
            }
        }
        // Canonical authored starfields use authority from the register, not from a tampered packet.
        for (int authored = 0; authored < 4; authored++) {
            if (!StarCharts.discovery(sky, authored, route).isEmpty()) {
                sector = authored;
                break;
            }
        }
        String canonical = StarCharts.discovery(sky, sector, route);
        // Personal charts are capped at 48 per sky, and canonical routes are exempt.
        if (canonical.isEmpty() && charts.stream().filter(c -> c.sky() == sky && !c.authored()).count() >= 48L) {
            send(player, pos, 1, "Remove a personal chart from your journal to make room.");
            return;
        }
        // Only letters, digits, spaces, apostrophes and hyphens survive, so "Orion's <Belt>!"
        // becomes "Orion's Belt". Canonical names override it, and an empty title becomes Field
        // chart N, with N counted over charts in every sky.
        title = title.strip().replaceAll("[^\\p{L}\\p{N} '\\-]", "").strip();
        if (!canonical.isEmpty()) title = canonical;
        else if (title.isEmpty()) title = "Field chart " + (charts.size() + 1);
        // The scope's facing is saved with the note as its attachment side.
        String attached = level.getBlockState(pos).getValue(HorizontalDirectionalBlock.FACING).getSerializedName();
        StarCharts.Note saved = new StarCharts.Note(sky, sector, route, title, pos.getX(), pos.getY(), pos.getZ(), attached);
        memory.putString(NOTES, (current.isEmpty() ? "" : current + "\n") + saved.encode());
        // The three flags are: Overworld sky at height 160 or more; post-boss sky through a lens
        // in a sanctuary; and Overworld on a day index that is a multiple of 8, such as days 0, 8
        // and 16.
        StarSurvey.reward(player, saved, sky == 0 && pos.getY() >= 160,
                sky == 1 && level.getBlockState(pos).is(CivilizationBlocks.OBSERVATION_LENS.get())
                        && VoyageArchive.get(level).sanctuary(RealmExpeditions.set(player)),
                sky == 0 && Math.floorMod(level.getOverworldClockTime() / 24000L, 8) == 0);
        StarSurvey.expeditionDrawing(player, saved);
        publish(player, saved, false);
        // The journal item is given once, on the player's first chart.
        if (charts.isEmpty() && !memory.getBooleanOr("AstronomyJournalGiven", false)) {
            memory.putBoolean("AstronomyJournalGiven", true);
            VoyageJournal.ensureJournal(player);
        }
        // Authored discoveries also give 18 experience.
        if (saved.authored()) player.giveExperiencePoints(18);
        VoyageJournal.sync(player, false);
        // Mode 2 reports success with the final stored title.
        send(player, pos, 2, title);
        PortPlayers.sound(player, ModContent.STARGAZING_COMPLETE.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.78F, 1F);
    }

    /** Sends an unattached print as a client-only preview. */
    static void printedPreview(ServerPlayer player, StarCharts.Note note, String title) {
        CompoundTag tag = new CompoundTag();
        // Mode 6 carries the note and title only; nothing is stored or published.
        tag.putInt("Mode", 6);
        tag.putString("Rows", note.encode());
        tag.putString("Message", title);
        com.dorrolia.scorchedarchitect.network.ArchitectNetwork.send(player,
                new com.dorrolia.scorchedarchitect.network.AstronomyViewPacket(tag));
    }

    /** Moves the player to the star memory island and remembers the return point. */
    public static void enterMemory(ServerPlayer player) {
        ServerLevel level = player.level();
        ServerLevel destination = level.getServer().getLevel(WorldContent.STAR_MEMORY);
        if (destination == null) return;
        CompoundTag memory = VoyageJournal.memory(player);
        // The guard keeps the stored return point from being overwritten and allows only one visit
        // before SEEN is set.
        if (memory.contains(PENDING) || memory.getBooleanOr(SEEN, false)) return;
        buildIsland(destination);
        CompoundTag pending = new CompoundTag();
        pending.putString("Dimension", level.dimension().identifier().toString());
        pending.putDouble("X", player.getX());
        pending.putDouble("Y", player.getY());
        pending.putDouble("Z", player.getZ());
        pending.putFloat("Yaw", player.getYRot());
        pending.putFloat("Pitch", player.getXRot());
        memory.put(PENDING, pending);
        // Lands the player in the block west of the bed foot, facing east toward it.
        travel(player, destination, 2.5, 97, 4.5, -90F, 5F);
    }

    /** Moves a player without keeping motion or fall state from their previous position. */
    static void travel(ServerPlayer player, ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        // Dismounting first means the teleport moves the player alone, and clearing velocity and
        // fall distance stops momentum or fall damage carrying over.
        player.stopRiding();
        PortPlayers.teleport(player, level, x, y, z, yaw, pitch);
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        player.fallDistance = 0.0;
    }

    /** Constructs the rounded rock island, bed, and study props. */
    private static void buildIsland(ServerLevel level) {
        BlockPos marker = new BlockPos(0, 90, 0);
        // The lodestone marks a finished build; later calls only repair the bed.
        if (level.getBlockState(marker).is(Blocks.LODESTONE)) { ensureBed(level); return; }
        for (int x = -16; x <= 16; x++) for (int z = -15; z <= 15; z++) {
            // A weighted elliptical distance is compared with a wavy shore radius of about 13, and
            // two wavy channels are cut out to the west and east. At x=0, z=0 the shore is 14.2
            // and the thickness is 2 + 7.38 + 1.5, which truncates to 10 layers from y 96 down to
            // 87.
            double roundness = Math.sqrt(x * x * 0.91D + z * z * 1.13D);
            double shore = 13.0D + Math.sin(z * 0.51D) * 1.5D + Math.cos(x * 0.79D) * 1.2D;
            if (roundness > shore || (x < -3 && Math.abs(z + 2 - Math.sin(x * 0.4D) * 2.0D) < 0.8D)
                    || (x > 5 && Math.abs(z - 5 - x * 0.2D) < 1.0D)) continue;
            int thickness = (int) (2 + (shore - roundness) * 0.52D + (1 + Math.sin(x * 2 + z)) * 1.5D);
            // The top layer is polished deepslate, the next two are deepslate bricks, and the rest
            // basalt; flag 2 sends the changes to clients without neighbor updates.
            for (int depth = 0; depth < thickness; depth++) level.setBlock(new BlockPos(x, 96 - depth, z),
                    (depth == 0 ? Blocks.POLISHED_DEEPSLATE : depth < 3 ? Blocks.DEEPSLATE_BRICKS : Blocks.BASALT)
                            .defaultBlockState(), 2);
        }
        for (int x = -5; x <= 5; x++) for (int z = -2; z <= 7; z++)
            level.setBlock(new BlockPos(x, 96, z), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), 2);
        // The back wall at z=7 has a full base row, while above it columns x −2..2 are left open.
        for (int height = 0; height < 5; height++) for (int x = -5; x <= 5; x++)
            if (x < -2 || x > 2 || height == 0) level.setBlock(new BlockPos(x, 97 + height, 7),
                    Blocks.STONE_BRICKS.defaultBlockState(), 2);
        // Height (z+4)%5 makes a ruined side wall: 4 at z=0, 0 at z=1, then rising by one per
        // block.
        for (int z = 0; z <= 7; z++) for (int height = 0; height < (z + 4) % 5; height++)
            level.setBlock(new BlockPos(-5, 97 + height, z), Blocks.CRACKED_STONE_BRICKS.defaultBlockState(), 2);
        Block[] props = {CivilizationBlocks.STUDY_DESK_PIER.get(), CivilizationBlocks.STUDY_DESK_SPAN.get(),
                CivilizationBlocks.STUDY_DESK_RETURN.get(), CivilizationBlocks.STUDY_RESEARCH_FOLIO.get(),
                CivilizationBlocks.STUDY_BRASS_TELESCOPE.get(), CivilizationBlocks.STUDY_MUSIC_CYLINDER.get(),
                CivilizationBlocks.MEMORIAL_CHAIR.get(), CivilizationBlocks.STUDY_BOUND_ARCHIVES.get()};
        // Each coordinate triple pairs by index with the prop of the same position above, so both
        // arrays must stay the same length.
        int[][] at = {{-1,97,3},{0,97,3},{1,97,3},{0,98,3},{1,98,3},{-1,98,3},{0,97,1},{-4,97,5}};
        for (int i = 0; i < at.length; i++) level.setBlock(new BlockPos(at[i][0], at[i][1], at[i][2]),
                props[i].defaultBlockState(), 2);
        ensureBed(level);
        // Placed last, it overwrites the basalt at 0,90,0 inside the island.
        level.setBlock(marker, Blocks.LODESTONE.defaultBlockState(), 2);
    }

    /** Repairs the generated two-part bed when either half is missing. */
    private static void ensureBed(ServerLevel level) {
        BlockState color = Blocks.BED.pick(DyeColor.GRAY).defaultBlockState().setValue(BedBlock.FACING, Direction.SOUTH);
        BlockState foot = color.setValue(BedBlock.PART, BedPart.FOOT);
        BlockState head = color.setValue(BedBlock.PART, BedPart.HEAD);
        // If either half is not a gray bed, both halves are rewritten facing south.
        if (!level.getBlockState(BED_FOOT).is(Blocks.BED.pick(DyeColor.GRAY))
                || !level.getBlockState(BED_HEAD).is(Blocks.BED.pick(DyeColor.GRAY))) {
            level.setBlock(BED_FOOT, foot, 2);
            level.setBlock(BED_HEAD, head, 2);
        }
    }

    /** Whether the position is one half of the star memory bed. */
    public static boolean memoryBed(Level level, BlockPos pos) {
        // Needs the star memory dimension, one of the two bed positions, and a gray bed actually
        // present there.
        return level.dimension().equals(WorldContent.STAR_MEMORY)
                && (BED_FOOT.equals(pos) || BED_HEAD.equals(pos))
                && level.getBlockState(pos).is(Blocks.BED.pick(DyeColor.GRAY));
    }

    /** Sends an eyelid overlay packet with the given mode and age. */
    private static void eyelids(ServerPlayer player, int mode, int duration) {
        // Modes used are 7 while sleeping at an age, 8 after a successful return, and 9 when the
        // return fails.
        CompoundTag tag = new CompoundTag();
        tag.putInt("Mode", mode);
        tag.putInt("Age", duration);
        ArchitectNetwork.send(player, new AstronomyViewPacket(tag));
    }

    /** Starts sleeping in the memory bed when a return point is stored. */
    public static void rest(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        CompoundTag memory = VoyageJournal.memory(player);
        // Needs the memory bed, a living non-spectator within 6 blocks (36 squared), and a pending
        // return point.
        if (!memoryBed(level, pos) || !player.isAlive() || player.isSpectator() || !memory.contains(PENDING)
                || player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 36.0) return;
        CompoundTag pending = memory.getCompoundOrEmpty(PENDING);
        // A WakeAge already present means the player is already resting.
        if (pending.contains("WakeAge")) return;
        for (ServerPlayer other : level.players()) if (other != player
                && other.getSleepingPos().filter(BED_HEAD::equals).isPresent()) {
            hint(player, "Someone is resting here."); return;
        }
        player.startSleeping(BED_HEAD);
        // startSleeping can fail, so WakeAge is only set once the player is really asleep.
        if (!player.isSleeping()) return;
        pending.putInt("WakeAge", 0);
        eyelids(player, 7, 0);
    }

    /** Advances the memory clock and returns the sleeper home once awake. */
    public static void tick(ServerPlayer player) {
        ServerLevel level = player.level();
        CompoundTag memory = VoyageJournal.memory(player);
        if (!level.dimension().equals(WorldContent.STAR_MEMORY)) {
            // Leaving the star memory any other way drops the return point without setting SEEN,
            // so a later visit stays possible.
            if (memory.contains(PENDING)) memory.remove(PENDING);
            return;
        }
        if (!memory.contains(PENDING)) {
            // Anyone in the star memory without a return point is sent to the arena centre, two
            // blocks above the terrain.
            ServerLevel arena = level.getServer().getLevel(WorldContent.ARENA);
            if (arena != null) travel(player, arena, 0.5, VoyageLayout.terrain(0, 0) + 2, 0.5, 0F, 0F);
            return;
        }
        CompoundTag pending = memory.getCompoundOrEmpty(PENDING);
        int age = StarSurvey.getInt(pending, "Age");
        // Age stops at 242, so each milestone age is reached on exactly one tick.
        if (age < 242) pending.putInt("Age", age + 1);
        // The bed is checked every 20 ticks of the player.
        if(player.tickCount % 20 == 0) ensureBed(level);
        if (!pending.contains("WakeAge")) {
            // Falling below y 64 puts the player back at the arrival spot.
            if (player.getY() < 64) travel(player, level, 2.5, 97, 4.5, -90F, 5F);
            if (age == 12 || age == 92 || age == 181) {
                hint(player, StarCharts.milestone(age));
                PortPlayers.sound(player, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.AMBIENT, 0.5F, 0.65F);
            }
            if (age == 240) hint(player, "When you are ready to wake, lie down in the gray bed beside the desk.");
            return;
        }
        int wakeAge = StarSurvey.getInt(pending, "WakeAge");
        pending.putInt("WakeAge", Math.min(WAKE_TICKS, wakeAge + 1));
        if (wakeAge < WAKE_TICKS) return;
        // An empty saved dimension falls back to the arena, while a saved dimension that no longer
        // exists leaves the destination null.
        String saved = StarSurvey.getString(pending, "Dimension");
        ServerLevel destination = level.getServer().getLevel(WorldContent.ARENA);
        if (!saved.isEmpty()) { destination = null; for (ServerLevel candidate : level.getServer().getAllLevels())
            if (candidate.dimension().identifier().toString().equals(saved)) { destination = candidate; break; } }
        // On failure WakeAge is cleared so the player can lie down and try again, and the return
        // point is kept.
        if (destination == null) {
            pending.remove("WakeAge");
            if (player.isSleeping()) player.stopSleepInBed(true, false);
            eyelids(player, 9, 0);
            hint(player, "The place you observed from is unavailable.");
            return;
        }
        if (player.isSleeping()) player.stopSleepInBed(true, false);
        travel(player, destination, pending.getDoubleOr("X", 0), pending.getDoubleOr("Y", 0),
                pending.getDoubleOr("Z", 0), pending.getFloatOr("Yaw", 0F), pending.getFloatOr("Pitch", 0F));
        // Completion is recorded only once the player is really in the destination; otherwise
        // WakeAge stays at 36 and the next tick tries again.
        if(player.level() == destination) {
            memory.remove(PENDING); memory.putBoolean(SEEN, true); VoyageJournal.sync(player, false);
            eyelids(player, 8, 0); hint(player, "The missing stars have returned.");
        }
    }

    private Astronomy() {}
}
