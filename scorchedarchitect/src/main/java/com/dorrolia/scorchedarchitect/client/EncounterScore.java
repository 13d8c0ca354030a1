/*
 * Drives the client's boss-fight soundtrack: on every client tick, tick turns the encounter
 * packet, arena state and sanctuary settings into one cue name, then starts, fades, repeats or
 * resumes ArchitectMusic streams to match it. All state is static and shared between tick, the
 * PlaySoundEvent hook filter and the reset methods restart, clear and disconnect. The ownsMusic
 * flag is computed by tick and read by filter to block other music sounds while this score is in
 * charge. Record sounds seen by filter make tick stand the score down while a record plays nearby.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.FinaleMath;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.SanctuarySettings;
import com.dorrolia.scorchedarchitect.core.ScorePlaylist;
import com.dorrolia.scorchedarchitect.core.ScoreTimings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Holds only static state, so there is one score per client and callers must go through the static
 * methods.
 */
public final class EncounterScore {
    /**
     * current is the playing cue, previous the one fading out after a switch, and swell a one-shot
     * transition sting laid over phase changes.
     */
    private static ArchitectMusic current, previous, swell;
    /**
     * Cue name of current; the empty string means no cue is selected.
     */
    private static String key = "";
    /**
     * Cue name mapped to the age in ticks at which that cue was left, so switching back resumes it
     * instead of restarting.
     */
    private static final Map<String, Integer> bookmarks = new HashMap<>();

    /**
     * Saves a bookmark only for a live stream with a named cue, so stopped or unnamed cues never
     * leave stale positions behind.
     */
    private static void remember() {
        if (current != null && !current.isStopped() && !key.isEmpty()) {
            bookmarks.put(key, current.ageTicks());
        }
    }

    /**
     * Consumes the bookmark, so each saved position is used at most once; 0 means no bookmark, and
     * tick treats that as starting from the cue's normal start tick.
     */
    private static int resume(String cue) {
        Integer age = bookmarks.remove(cue);
        return age == null ? 0 : age;
    }

    /**
     * musicClock is this class's own tick counter; quietUntil ends the silent gap, selectedAt
     * marks the last cue switch, and lastTransition starts far in the past so the first phase
     * change may play a swell.
     */
    private static long quietUntil, musicClock, selectedAt, lastTransition = -10000L, heardVictory = Long.MIN_VALUE;
    /**
     * backgroundGap is true while a 200-tick silence before peace music is armed.
     */
    private static boolean backgroundGap, ownsMusic;
    /**
     * A record sound and the musicClock tick at which filter saw it start.
     */
    private record RecordStream(SoundInstance sound, long started) {}
    private static final List<RecordStream> records = new ArrayList<>();

    /**
     * Reports whether any tracked record is playing within 64 blocks of the player with the
     * records volume above zero, pruning finished records first.
     */
    private static boolean recordAudible(long now) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return false;
        }
        // A record is dropped only after 30 ticks and once the engine no longer reports it active,
        // which gives a just-posted sound time to start.
        records.removeIf(r -> now - r.started() > 30 && !mc.getSoundManager().isActive(r.sound()));
        return mc.options.getSoundSourceVolume(SoundSource.RECORDS) > 0f
                && records.stream().anyMatch(r -> mc.player.distanceToSqr(r.sound().getX(), r.sound().getY(), r.sound().getZ()) < 64.0 * 64.0);
    }

    /**
     * Phase start tick and entity of the finale whose silence has already been applied, so the
     * fade-out is triggered once per finale.
     */
    private static long silentFinale = Long.MIN_VALUE;
    /**
     * scoreOwner is the boss entity the current score belongs to.
     */
    private static UUID silentOwner, scoreOwner;
    /**
     * peaceIndex selects peace_0 to peace_8; the sanctuary fields track the last seen Music
     * setting and its revision.
     */
    private static int peaceIndex, lastSanctuaryChoice = -1;
    private static long lastSanctuaryRevision = Long.MIN_VALUE;
    /**
     * Whether the player was in the sanctuary on the previous tick.
     */
    private static boolean wasInSanctuary;
    private static int desperationIndex;
    /**
     * Seeded shuffle over desperation tracks; separate last openings are kept for the final and
     * non-final variants.
     */
    private static ScorePlaylist.Shuffle desperationOrder;
    private static int lastDesperationOpening = -1, lastFinalOpening = -1;
    private static boolean inDesperation, finalDesperation;
    /**
     * Consecutive ticks during which the current stream should be audible but the sound manager no
     * longer reports it active.
     */
    private static int missingStreamTicks;

    private EncounterScore() {
    }

    /**
     * Runs once per client tick with the latest encounter entry or null. Early exits handle other
     * scenes, an absent player, records and the silent finale, then a cue is chosen, gap and
     * repeat rules are applied, and a switch builds a new ArchitectMusic stream with fades and any
     * bookmark.
     */
    public static void tick(ClientEncounter.Entry entry) {
        Minecraft mc = Minecraft.getInstance();
        SoundManager manager = mc.getSoundManager();
        // The clock advances before every early return, so gaps and record timestamps keep
        // counting.
        long now = ++musicClock;
        // Another scene owns the soundtrack; the current streams are left untouched and ownsMusic
        // stays true so filter still blocks other music.
        if (DevouringScene.active() || DevouringScore.ownsMusic()) {
            ownsMusic = true;
            return;
        }
        // && binds tighter than ||, so the last test means neither in the arena nor given an
        // encounter entry.
        if (mc.player == null || !mc.player.isAlive() || !ArenaAtmosphere.inArena() && entry == null) {
            clear();
            return;
        }
        // A nearby record silences the score and vanilla music; ownsMusic stays true, so filter
        // keeps other music out until the record stops.
        if (recordAudible(now)) {
            clear();
            ownsMusic = true;
            mc.getMusicManager().stopPlaying();
            return;
        }
        // A different boss entity wipes bookmarks so positions from the old fight are not resumed;
        // the first owner (null before) is simply adopted.
        if (entry != null && !entry.packet().entityUuid().equals(scoreOwner)) {
            if (scoreOwner != null) {
                clear();
                bookmarks.clear();
                inDesperation = backgroundGap = false;
            }
            scoreOwner = entry.packet().entityUuid();
        }
        // Dropping stopped streams makes later null checks mean there is nothing left to stop.
        if (previous != null && previous.isStopped()) {
            previous = null;
        }
        if (swell != null && swell.isStopped()) {
            swell = null;
        }

        boolean finale = entry != null && entry.packet().phase() == Phase.CURSE_BROKEN;
        boolean phaseFive = entry != null && entry.packet().phase().stage() == 4;
        // Outside the arena the score is always ready; inside, it waits until the arena state has
        // arrived.
        boolean scoreReady = !ArenaAtmosphere.inArena() || ArenaAtmosphere.hasState();
        boolean finalFight = ArenaAtmosphere.inArena() && ScorePlaylist.finalEncounter(ArenaAtmosphere.litBraziers());
        // Seed a fresh desperation shuffle on entering phase five or when the
        // final-fight state changes, avoiding the previous opening track.
        if (phaseFive && scoreReady && (!inDesperation || desperationOrder == null || finalDesperation != finalFight)) {
            finalDesperation = finalFight;
            UUID id = entry.packet().entityUuid();
            // The seed mixes the entity UUID halves with the phase start tick, so the same boss
            // and phase start give the same track order.
            desperationOrder = new ScorePlaylist.Shuffle(
                    id.getMostSignificantBits() ^ id.getLeastSignificantBits()
                            ^ entry.packet().phaseStartTick(), finalDesperation ? lastFinalOpening : lastDesperationOpening, finalDesperation);
            desperationIndex = desperationOrder.current();
            if (finalDesperation) {
                lastFinalOpening = desperationIndex;
            } else {
                lastDesperationOpening = desperationIndex;
            }
        }
        // Only updated when a packet is present, so a tick without an entry does not end
        // desperation.
        if (entry != null) {
            inDesperation = phaseFive;
        }

        // Estimated finale age: the packet's phase tick plus client ticks since it arrived, e.g.
        // phaseTick 40 received 5 ticks ago gives 45.
        double finaleAge = finale ? entry.packet().phaseTick()
                + Math.max(0L, ClientEncounter.clock() - entry.receivedAt()) : 0.0;
        if (finale && FinaleMath.silent(finaleAge)) {
            if (silentFinale != entry.packet().phaseStartTick()
                    || !entry.packet().entityUuid().equals(silentOwner)) {
                silentFinale = entry.packet().phaseStartTick();
                silentOwner = entry.packet().entityUuid();
                // Fades finish by finale tick 60: at age 45 they take 15 ticks, and past 59 the
                // minimum of 1 applies; the swell is capped at 15.
                int remaining = Math.max(1, 60 - (int) finaleAge);
                if (current != null) {
                    current.finaleFade(remaining);
                }
                if (previous != null) {
                    previous.finaleFade(remaining);
                }
                if (swell != null) {
                    swell.finaleFade(Math.min(15, remaining));
                }
                mc.getMusicManager().stopPlaying();
            }
            // Returning here keeps any new cue from starting during the silence; ownsMusic follows
            // the music setting so vanilla music is blocked only when the score is enabled.
            ownsMusic = ArchitectConfig.MUSIC.get();
            return;
        }

        String wanted = "";
        // A new music revision picked while standing in the sanctuary selects
        // that peace track directly.
        boolean sanctuary = ArenaAtmosphere.inArena() && ArenaAtmosphere.defeated()
                && FallenStarsAtlas.shared().getBooleanOr("Sanctuary", false)
                && SanctuarySettings.contains(mc.player.getX(), mc.player.getY(), mc.player.getZ());
        // floorMod keeps the stored choice in 0 to 8 even if negative, e.g. -1 becomes 8, matching
        // the nine peace cues.
        int sanctuaryChoice = Math.floorMod(FallenStarsAtlas.shared().getIntOr("Music", 0), 9);
        long sanctuaryRevision = FallenStarsAtlas.shared().getLongOr("MusicRevision", 0L);
        // A revision counts only if the player was already inside last tick; the revision is
        // recorded every tick, so a change made while outside is absorbed rather than applied on
        // entry.
        boolean explicitSelection = sanctuary && wasInSanctuary && sanctuaryRevision != lastSanctuaryRevision;
        boolean sanctuarySelection = explicitSelection;
        if (sanctuarySelection) {
            peaceIndex = sanctuaryChoice;
            backgroundGap = false;
            lastSanctuaryChoice = sanctuaryChoice;
            lastSanctuaryRevision = sanctuaryRevision;
        }
        wasInSanctuary = sanctuary;
        lastSanctuaryChoice = sanctuaryChoice;
        lastSanctuaryRevision = sanctuaryRevision;
        // Cues are chosen by precedence: retaliation, unfinished finale, the defeated arena, the
        // phase, then an arena without a packet; with music disabled the cue stays empty and the
        // score stops.
        if (ArchitectConfig.MUSIC.get()) {
            if (CinematicCamera.kind() == CinematicKind.RETALIATION) {
                wanted = "retaliation";
            } else if (entry != null && entry.packet().retaliating()) {
                wanted = "retaliation";
            } else if (entry != null && entry.packet().phase().finale() && !ArenaAtmosphere.defeated()) {
                wanted = "aftermath";
            } else if (ArenaAtmosphere.inArena() && ArenaAtmosphere.defeated()) {
                // Peace plays once this victory has been heard; otherwise the aftermath.
                wanted = heardVictory == ArenaAtmosphere.victoryRevision()
                        && !key.equals("aftermath")
                        ? "peace_" + peaceIndex : "aftermath";
            } else if (entry != null) {
                wanted = switch (entry.packet().phase()) {
                    // A dormant boss outside the arena gets no cue.
                    case DORMANT -> ArenaAtmosphere.inArena() ? "waiting" : "";
                    case INTRO -> "assembly";
                    case CONSTRUCTION -> "construction";
                    case FRACTURE_TRANSITION, FRACTURE -> "fracture";
                    case THERMAL_INVERSION, INVERSION -> "inversion";
                    case UNRAVELING_TRANSITION, UNRAVELING -> "unraveling";
                    case DESPERATION_TRANSITION, DESPERATION, CORE_EXPOSED ->
                            ! scoreReady ? "" : ScorePlaylist.desperation(desperationIndex, finalDesperation);
                    case CURSE_BROKEN, COMPLETE -> "aftermath";
                };
            } else if (ArenaAtmosphere.inArena()) {
                // Without an encounter packet, keep the current cue while the
                // arena is active, otherwise fall back to the waiting score.
                wanted = ArenaAtmosphere.active() && !key.isEmpty() && !key.equals("waiting")
                        ? key : "waiting";
            }
        }

        // Once the aftermath has played out, leave a quiet gap before peace music.
        if (key.equals("aftermath") && current != null
                && (current.isStopped() || current.ageTicks() >= duration("aftermath"))) {
            // The gap is armed only once, so quietUntil is not pushed back on later ticks.
            if (!backgroundGap) {
                quietUntil = now + 200L;
                backgroundGap = true;
            }
            // Marking the victory heard makes later ticks choose peace rather than replay the
            // aftermath.
            heardVictory = ArenaAtmosphere.victoryRevision();
            wanted = ArchitectConfig.MUSIC.get() && ArenaAtmosphere.inArena() && ArenaAtmosphere.defeated()
                    ? "peace_" + peaceIndex : "";
        }

        // When a peace track ends, wait through the gap and move on to the next one.
        if (!sanctuarySelection && key.startsWith("peace_") && wanted.startsWith("peace_")
                && current != null && (current.isStopped() || current.ageTicks() >= duration(key))) {
            if (!backgroundGap) {
                quietUntil = now + 200L;
                backgroundGap = true;
            }
            // The index advances only on the tick the gap is armed, so a gap armed earlier by the
            // aftermath keeps the current peace track; e.g. peace_8 ending moves to peace_0.
            if (now == quietUntil - 200L) peaceIndex = (peaceIndex + 1) % 9;
            wanted = "peace_" + peaceIndex;
        }
        // A peace or aftermath cue waits out the gap while the old stream is left alone; any other
        // non-empty cue cancels the gap, while an empty one leaves it armed.
        if (backgroundGap && (wanted.startsWith("peace_") || wanted.equals("aftermath"))) {
            if (now < quietUntil) {
                ownsMusic = true;
                return; // stay silent for the rest of the gap
            }
            backgroundGap = false;
        } else if (!wanted.isEmpty()) {
            backgroundGap = false;
        }

        // A looping cue repeats when a non-continuous stream reaches a playlist boundary or the
        // stream has stopped.
        boolean repeat = wanted.equals(key) && ScorePlaylist.repeats(key) && current != null
                && (!current.continuous() && ScorePlaylist.boundary(current.ageTicks(), duration(key))
                || current.isStopped());
        if (sanctuary && wanted.equals(key) && current != null
                && (explicitSelection || current.isStopped()) && !backgroundGap) {
            // A direct sanctuary selection restarts the cue right away.
            repeat = true;
        }
        // With master or music volume at zero, a silent stream is expected and is not counted as
        // lost.
        boolean audible = mc.options.getSoundSourceVolume(SoundSource.MASTER) > 0f
                && mc.options.getSoundSourceVolume(SoundSource.MUSIC) > 0f;
        // Count ticks in which the cue should be audible but the sound engine lost it.
        if (current != null && !current.isStopped() && wanted.equals(key)
                && audible && now - selectedAt > 40L && !manager.isActive(current)) missingStreamTicks++;
        else missingStreamTicks = 0;
        boolean recover = missingStreamTicks >= 20;
        if (recover) {
            // The stream was dropped; stop everything and restart the cue from its bookmark.
            remember();
            manager.stop(current);
            current = null;
            if (previous != null) {
                manager.stop(previous);
            }
            previous = null;
            if (swell != null) {
                manager.stop(swell);
            }
            swell = null;
            missingStreamTicks = 0;
            repeat = false;
        }
        // A desperation repeat moves to the next shuffled track instead of replaying the same one.
        if (repeat && ScorePlaylist.desperation(key)) {
            desperationIndex = desperationOrder.advance();
            wanted = ScorePlaylist.desperation(desperationIndex, finalDesperation);
        }
        if (!wanted.equals(key) || repeat || recover) {
            // Only a real switch to another cue bookmarks the outgoing one.
            if (!repeat && !recover && !wanted.equals(key)) {
                remember();
            }
            // Only one fading tail is kept: the older one is cut before current becomes previous.
            if (previous != null) {
                manager.stop(previous);
            }
            // Consecutive desperation tracks let the old one play its own ending
            // instead of fading it out.
            boolean preserveTail = repeat && ScorePlaylist.desperation(key)
                    && ScorePlaylist.desperation(wanted);
            previous = current;
            current = null;
            if (previous != null && !preserveTail) {
                // Fading into the aftermath takes 300 ticks, any other switch 100.
                previous.fadeOut(wanted.equals("aftermath") ? 300 : 100);
            }
            String old = key;
            key = wanted;
            selectedAt = now;
            if (repeat) {
                // A repeat always starts fresh rather than resuming.
                bookmarks.remove(key);
            }
            if (!key.isEmpty()) {
                // Vanilla music and music-source sounds are stopped only when the score takes
                // over, not on every switch.
                if (!ownsMusic) {
                    mc.getMusicManager().stopPlaying();
                    manager.stop(null, SoundSource.MUSIC);
                }
                ownsMusic = true;
                current = new ArchitectMusic(sound(key), loop(key), duration(key));
                current.startAt(ScorePlaylist.startTick(key));
                if (key.startsWith("peace_")) {
                    // Peace tracks normally start at their start tick; only recovery keeps a peace
                    // bookmark.
                    if (!recover) bookmarks.remove(key);
                    current.fadeIn(recover ? 24 : 20);
                }
                if (ScorePlaylist.desperation(key)) {
                    // Chained desperation tracks fade in over 70 ticks, a first one over 100.
                    current.preserveEnding();
                    current.fadeIn(preserveTail ? 70 : 100);
                }
                if (key.equals("aftermath")) {
                    current.endingFade(390);
                }
                // These fades are applied after the cue-specific setup: 24 ticks for a recovered
                // cue, 300 for the aftermath.
                if (recover) {
                    current.fadeIn(24);
                } else if (key.equals("aftermath")) {
                    current.fadeIn(300);
                }
                // Consumes any bookmark; cues whose bookmark was discarded above get 0 and start
                // normally.
                int bookmark = resume(key);
                if (bookmark > 0) {
                    current.resumeAt(bookmark);
                }
                manager.play(current);
                ScorchedArchitectMod.LOGGER.info(
                        "Architect score: cue={} sourceTick={} resume={} repeat={}", key,
                        current.ageTicks(), bookmark > 0, repeat);
                if (key.equals("aftermath")) {
                    // Playing the aftermath counts as hearing the victory.
                    heardVictory = ArenaAtmosphere.victoryRevision();
                }
                // A swell plays only on a real switch into a phase cue from another cue, at most
                // once per 160 ticks; e.g. a swell at 1000 blocks another at 1100.
                if (!repeat && !recover && !old.isEmpty() && isPhase(key)
                        && now - lastTransition > 160L) {
                    if (swell != null) {
                        manager.stop(swell);
                    }
                    swell = new ArchitectMusic(ModContent.TRANSITION_MUSIC.get(), false, 100);
                    swell.level(0.07f);
                    manager.play(swell);
                    lastTransition = now;
                }
            }
        }
        // ownsMusic stays true while any own stream reference remains, so filter keeps blocking
        // until fading streams are dropped on later ticks.
        ownsMusic = !key.isEmpty() || previous != null || swell != null;
    }

    /**
     * The fracture, inversion and unraveling cues plus every desperation track count as phase cues
     * that get transition swells.
     */
    private static boolean isPhase(String s) {
        return s.equals("fracture") || s.equals("inversion") || s.equals("unraveling")
                || ScorePlaylist.desperation(s);
    }

    /**
     * Waiting, assembly, construction and phase cues loop; retaliation, aftermath and peace cues
     * do not.
     */
    private static boolean loop(String s) {
        return s.equals("waiting") || s.equals("assembly") || s.equals("construction") || isPhase(s);
    }

    /**
     * Cue length in ticks, used for end detection and stream setup.
     */
    private static int duration(String s) {
        return ScoreTimings.ticks(s);
    }

    /**
     * Maps a cue name to its sound event; any unlisted name falls to the finale sound.
     */
    private static SoundEvent sound(String s) {
        return switch (s) {
            case "waiting" -> ModContent.WAITING_MUSIC.get();
            case "assembly" -> ModContent.ASSEMBLY_MUSIC.get();
            case "construction" -> ModContent.PHASE_ONE.get();
            case "fracture" -> ModContent.FRACTURE_MUSIC.get();
            case "inversion" -> ModContent.PHASE_TWO.get();
            case "unraveling" -> ModContent.UNRAVELING_MUSIC.get();
            case "desperation" -> ModContent.DESPERATION.get();
            case "retaliation" -> ModContent.RETALIATION_MUSIC.get();
            case "desperation_rise" -> ModContent.DESPERATION_RISE.get();
            case "desperation_fury" -> ModContent.DESPERATION_FURY.get();
            case "desperation_not_my_voice" -> ModContent.DESPERATION_NOT_MY_VOICE.get();
            case "desperation_before_i_bend" -> ModContent.DESPERATION_BEFORE_I_BEND.get();
            case "desperation_behind_my_eyes" -> ModContent.DESPERATION_BEHIND_MY_EYES.get();
            case "desperation_leave_it_here" -> ModContent.DESPERATION_LEAVE_IT_HERE.get();
            case "desperation_then_i_havent_lost" ->
                    ModContent.DESPERATION_THEN_I_HAVENT_LOST.get();
            case "aftermath" -> ModContent.AFTERMATH_MUSIC.get();
            case "peace_0" -> ModContent.PEACE_0.get();
            case "peace_1" -> ModContent.PEACE_1.get();
            case "peace_2" -> ModContent.PEACE_2.get();
            case "peace_3" -> ModContent.PEACE_3.get();
            case "peace_4" -> ModContent.PEACE_4.get();
            case "peace_5" -> ModContent.PEACE_5.get();
            case "peace_6" -> ModContent.PEACE_6.get();
            case "peace_7" -> ModContent.PEACE_7.get();
            case "peace_8" -> ModContent.PEACE_8.get();
            default -> ModContent.FINALE.get();
        };
    }

    /**
     * One-line status of the cue, both streams and the gap flag for debugging.
     */
    public static String diagnostic() {
        return "cue=" + key + " active=" + (current == null ? "none" : current.diagnostic())
                + " previous=" + (previous == null ? "none" : previous.diagnostic())
                + " gap=" + backgroundGap;
    }

    public static boolean ownsMusic() {
        return ownsMusic;
    }

    /**
     * peaceIndex branch compares heardVictory with the arena's victory revision, so a match here
     * skips the aftermath.
     */
    public static void arriveAfterVictory(long revision) {
        // Treat this victory as already heard so arrival goes straight to peace music.
        heardVictory = revision;
    }

    /**
     * Records every record-source sound for recordAudible and cancels other music while the score
     * owns it.
     */
    public static void filter(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound != null && sound.getSource() == SoundSource.RECORDS) {
            records.add(new RecordStream(sound, musicClock));
            // The list is capped at 32 by dropping the oldest entry.
            if (records.size() > 32) {
                records.remove(0);
            }
        }
        if (ownsMusic && sound != null && sound.getSource() == SoundSource.MUSIC
                && !(sound instanceof ArchitectMusic)) {
            event.setSound(null);
        }
    }

    /**
     * Fades the current cue out and clears the cue name and bookmarks, so the next tick selects
     * and starts a cue from scratch; the swell and ownsMusic are left as they are.
     */
    public static void restart() {
        bookmarks.clear();
        backgroundGap = false;
        if (current != null) {
            // Stop the older cue outright before fading out the current one.
            if (previous != null) {
                Minecraft.getInstance().getSoundManager().stop(previous);
            }
            previous = current;
            previous.fadeOut();
            current = null;
        }
        key = "";
    }

    /**
     * Stops every stream at once but bookmarks the current cue first, so a later return can resume
     * it; gap, victory and peace state survive.
     */
    public static void clear() {
        remember();
        SoundManager m = Minecraft.getInstance().getSoundManager();
        if (current != null) {
            m.stop(current);
        }
        if (previous != null) {
            m.stop(previous);
        }
        if (swell != null) {
            m.stop(swell);
        }
        swell = null;
        previous = null;
        current = null;
        key = "";
        ownsMusic = false;
        missingStreamTicks = 0;
    }

    /**
     * Resets the session to its starting values; bookmarks are cleared after clear so the position
     * clear saved is discarded too.
     */
    public static void disconnect() {
        records.clear();
        clear();
        bookmarks.clear();
        backgroundGap = false;
        heardVictory = Long.MIN_VALUE;
        lastTransition = -10000L;
        silentFinale = Long.MIN_VALUE;
        silentOwner = null;
        scoreOwner = null;
        peaceIndex = 0;
        lastSanctuaryChoice = -1;
        lastSanctuaryRevision = Long.MIN_VALUE;
        wasInSanctuary = false;
        inDesperation = false;
        desperationIndex = 0;
    }
}
