/*
 * A client-side music sound instance that plays its stream without position or distance falloff
 * and drives its own volume envelope one tick at a time. The stream opens on a background executor
 * and is wrapped to begin at seekTicks. The audio side reports its position through sourcePosition
 * and its end through sourceFinished, and tick reads both to move the local clock forward. Callers
 * set the fade-in, target level, fade-out and ending fade. Each tick picks one of three curves,
 * and getVolume scales the result by the configured music volume. In tick, non-continuous tracks
 * stop at maxAge, while continuous ones stop only once a fade-out finishes or the source ends.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.MusicEnvelope;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;

/** Client-only packaged music instance. */
public final class ArchitectMusic extends AbstractTickableSoundInstance {
    private float from = 0.0F;
    private float to = 1.0F;
    private float gain = 1.0F;
    private int envelopeAge;
    private int fadeTicks = 100;
    private int totalAge;
    private int maxAge;
    private int endingFade = 60;
    private boolean retiring;
    private boolean slowEntrance;
    private boolean terminalFade;
    private int seekTicks;
    private final boolean continuous;

    ArchitectMusic(SoundEvent sound, boolean loop, int durationTicks) {
        super(sound, SoundSource.MUSIC, RandomSource.create());
        this.looping = false;
        this.delay = 0;
        this.relative = true;
        this.attenuation = SoundInstance.Attenuation.NONE;
        // Starts almost silent, and the first tick replaces this with the envelope value.
        this.volume = 0.0001F;
        this.pitch = 1.0F;
        // Sets a floor of 20 ticks, so a requested duration of 5 still gives maxAge 20, which
        // leaves room for the clamping in startAt.
        this.maxAge = Math.max(20, durationTicks);
        // A loop request counts only for the path "music.assembly". Every other track plays once,
        // because looping is forced off above.
        this.continuous = loop && sound.location().getPath().equals("music.assembly");
    }

    boolean continuous() {
        return this.continuous;
    }

    /**
     * Holds -1 until the first position report, and until then tick keeps its own clock. It is
     * volatile because the reports can arrive from outside the tick thread.
     */
    private volatile double sourceSeconds = -1.0;
    private volatile boolean sourceEnded;

    /**
     * Adds the seek offset to the reported time. A stream resumed at 200 ticks that reports 3.0 s
     * gives 10 + 3 = 13 s.
     */
    void sourcePosition(double seconds) {
        this.sourceSeconds = this.seekTicks / 20.0 + seconds;
    }

    void sourceFinished() {
        this.sourceEnded = true;
    }

    String diagnostic() {
        return "id=" + System.identityHashCode(this) + " sound=" + getIdentifier()
                + " clock=" + this.totalAge / 20.0 + " source=" + this.sourceSeconds
                + " seek=" + this.seekTicks / 20.0 + " stopped=" + isStopped();
    }

    // Sets both the stream seek offset and the local clock; non-continuous tracks clamp before their end.
    void startAt(int ticks) {
        // For example, with maxAge 1200, a request for 5000 becomes 1199, and a negative request
        // becomes 0.
        this.seekTicks = this.totalAge = Math.max(0, this.continuous ? ticks : Math.min(this.maxAge - 1, ticks));
    }

    void resumeAt(int ticks) {
        startAt(ticks);
        // Fades in from silence over 24 ticks, which is below the 300-tick slow-entrance
        // threshold.
        fadeIn(24);
    }

    @Override
    public CompletableFuture<AudioStream> getStream(
            SoundBufferLibrary library, Sound sound, boolean loop) {
        // Continuous tracks are always wrapped with the seek offset, and other tracks are wrapped
        // only when seekTicks is non-zero. An IOException from a wrapper is rethrown so that the
        // future completes exceptionally.
        return library.getStream(sound.getPath(), false).thenApplyAsync(stream -> {
            try {
                return this.continuous ? new PhaseOneAudioStream(stream, this.seekTicks)
                        : this.seekTicks == 0 ? stream : new ResumedAudioStream(stream, this.seekTicks);
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, Util.backgroundExecutor());
    }

    int ageTicks() {
        return this.totalAge;
    }

    void preserveEnding() {
        // An endingFade of 0 turns off the automatic fade-out that tick triggers near maxAge.
        this.endingFade = 0;
    }

    void endingFade(int ticks) {
        // Limits the fade to the range 1 to maxAge and marks it terminal, so that while retiring,
        // tick scales from by the tail curve.
        this.endingFade = Math.max(1, Math.min(this.maxAge, ticks));
        this.terminalFade = true;
    }

    void fadeIn(int ticks) {
        this.fadeTicks = Math.max(1, ticks);
        this.envelopeAge = 0;
        this.from = 0.0F;
        // Fade-ins of 300 ticks or more use the smooth curve scaled by to instead of the general
        // gain curve.
        this.slowEntrance = ticks >= 300;
    }

    void level(float level) {
        this.to = Math.max(0.0F, Math.min(1.0F, level));
    }

    @Override
    public float getVolume() {
        return this.volume * this.gain;
    }

    void fadeOut() {
        fadeOut(100);
    }

    void fadeOut(int ticks) {
        // Later calls are ignored once the track is retiring, unlike finaleFade, which restarts
        // the fade from the current volume even in the middle of a fade.
        if (this.retiring) return;
        this.retiring = true;
        this.from = this.volume;
        this.to = 0.0F;
        this.envelopeAge = 0;
        this.fadeTicks = Math.max(1, ticks);
    }

    void finaleFade(int ticks) {
        this.retiring = true;
        this.from = this.volume;
        this.to = 0.0F;
        this.envelopeAge = 0;
        this.fadeTicks = Math.max(1, ticks);
    }

    @Override
    public void tick() {
        if (this.sourceEnded) {
            stop();
            return;
        }
        // Converts the reported source time into ticks, so 13.04 s becomes floor(260.8) = 260.
        int observed = this.sourceSeconds < 0.0 ? this.totalAge : (int)Math.floor(this.sourceSeconds * 20.0);
        // The clock never moves backwards, and the envelope advances only by forward audio
        // progress. Before the first report, elapsed stays 0, so the envelope does not move.
        int elapsed = Math.max(0, observed - this.totalAge);
        this.totalAge = Math.max(this.totalAge, observed);
        gain = ArchitectConfig.MUSIC_VOLUME.get().floatValue();
        // Starts the ending fade. With maxAge 2400 and endingFade 60, it begins at 2340 with 60
        // ticks. If the clock is first seen at 2380, it uses 20 ticks so that it still ends at
        // maxAge.
        if (!this.continuous && !this.looping && this.endingFade > 0
                && this.totalAge >= this.maxAge - this.endingFade && !this.retiring) {
            fadeOut(Math.min(this.endingFade, Math.max(1, this.maxAge - this.totalAge)));
        }
        this.envelopeAge += elapsed;
        this.volume = this.slowEntrance && !this.retiring
                ? this.to * (float)CinematicMath.smooth((double)this.envelopeAge / this.fadeTicks)
                : this.terminalFade && this.retiring
                ? this.from * (float)MusicEnvelope.tail(this.envelopeAge, this.fadeTicks)
                : (float)MusicEnvelope.gain(this.from, this.to, this.envelopeAge, this.fadeTicks);
        // Stops once a retiring fade has run its full length, or once a non-continuous track
        // reaches maxAge.
        if ((this.retiring && this.envelopeAge >= this.fadeTicks) || (!this.continuous && this.totalAge >= this.maxAge)) stop();
    }

}
