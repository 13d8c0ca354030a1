/*
 * Plays the final-impact music track for the devouring scene. DevouringScene calls begin with the
 * playback age and end on reset. tick drops a finished track, and restarts it at the current age
 * when the sound manager has not been playing it for 20 consecutive ticks mid-scene.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.ScoreTimings;

import net.minecraft.client.Minecraft;

public final class DevouringScore {
    private static ArchitectMusic track;
    private static boolean ending;
    private static int missing;

    public static void begin(int ticks) {
        stopNow();
        // Skipped when music is disabled or the scene is already past the track's length.
        if (!ArchitectConfig.MUSIC.get() || ticks >= ScoreTimings.ticks("final_impact")) return;

        EncounterScore.clear();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getMusicManager().stopPlaying();
        track = new ArchitectMusic(ModContent.FINAL_IMPACT.get(), false, ScoreTimings.ticks("final_impact"));
        track.preserveEnding();
        // A late start resumes mid-track with a longer 12-tick fade-in.
        if (ticks > 0) track.resumeAt(ticks);
        track.fadeIn(ticks > 0 ? 12 : 4);
        minecraft.getSoundManager().play(track);
    }

    /** Whether the final score is still playing. */
    public static boolean ownsMusic() {
        return track != null && !track.isStopped();
    }

    public static void tick() {
        if (track == null) return;

        Minecraft minecraft = Minecraft.getInstance();
        if (track.isStopped()) {
            track = null;
            return;
        }

        if (!ending && DevouringScene.active() && DevouringScene.age(0.0f) > 35.0
            && !minecraft.getSoundManager().isActive(track)) missing++; else missing = 0;
        if (missing >= 20) begin((int) DevouringScene.age(0.0f));
    }

    public static void end() {
        if (track == null || ending) return;
        track.fadeOut(24);
        ending = true;
    }

    public static void stopNow() {
        // Stops the sound immediately and clears the fade-out and missing-tick state, so begin
        // starts fresh.
        if (track != null) Minecraft.getInstance().getSoundManager().stop(track);
        track = null;
        ending = false;
        missing = 0;
    }
}
