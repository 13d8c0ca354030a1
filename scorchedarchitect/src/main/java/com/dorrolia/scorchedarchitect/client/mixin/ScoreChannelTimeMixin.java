/*
 * Adds playback-time tracking to OpenAL channels through the ScoreChannelTime interface. watch
 * registers an observer and a finish callback. Each time processed stream buffers are unqueued,
 * their durations are added to a running total. After every stream update, and on stop, the
 * observer receives that total plus the source's current offset. destroy runs the finish callback
 * only when stop was never called on the channel. spatialRecord switches on soft source
 * spatialization when the extension is available.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.mojang.blaze3d.audio.Channel;
import com.dorrolia.scorchedarchitect.client.ScoreChannelTime;

import java.util.function.DoubleConsumer;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Channel.class)
public abstract class ScoreChannelTimeMixin implements ScoreChannelTime {
    @Shadow @Final private int source;
    /**
     * Null means no one is watching; unqueue accounting and sampling both do nothing then.
     */
    @Unique private DoubleConsumer architect$observer;
    /**
     * Seconds of audio in buffers already unqueued since the last watch call.
     */
    @Unique private double architect$completed;
    @Unique private Runnable architect$finished;
    /**
     * Set by stop and never reset, not even by watch, so a stopped channel's later destroy skips
     * the finish callback.
     */
    @Unique private boolean architect$explicitStop;

    @Override
    public void architect$spatialRecord() {
        if (AL.getCapabilities().AL_SOFT_source_spatialize) {
            // 4628: AL_SOURCE_SPATIALIZE_SOFT
            AL10.alSourcei(source, 4628, AL10.AL_TRUE);
        }
    }

    @Override
    public void architect$watch(DoubleConsumer observer, Runnable finished) {
        architect$observer = observer;
        architect$finished = finished;
        // Resets the total and samples at once, so the observer gets a starting reading right
        // away.
        architect$completed = 0;
        architect$sample();
    }

    @Inject(method = "stop", at = @At("HEAD"))
    private void architect$stopping(CallbackInfo callback) {
        // Sampled before the observer is dropped, so it gets one last reading at the stop
        // position.
        architect$sample();
        architect$explicitStop = true;
        architect$observer = null;
    }

    @Inject(method = "destroy", at = @At("HEAD"))
    private void architect$destroying(CallbackInfo callback) {
        if (!architect$explicitStop && architect$finished != null) {
            architect$finished.run();
        }
        architect$observer = null;
        architect$finished = null;
    }

    @Redirect(method = "removeProcessedBuffers",
            at = @At(value = "INVOKE", remap = false,
                    target = "Lorg/lwjgl/openal/AL10;alSourceUnqueueBuffers(I[I)V"))
    private void architect$unqueue(int source, int[] buffers) {
        // The original unqueue still happens first; it fills the array with the buffer ids that
        // are then queried for their format.
        AL10.alSourceUnqueueBuffers(source, buffers);
        if (architect$observer == null) {
            return;
        }
        for (int buffer : buffers) {
            int bytes = AL10.alGetBufferi(buffer, AL10.AL_SIZE);
            int bits = AL10.alGetBufferi(buffer, AL10.AL_BITS);
            int channels = AL10.alGetBufferi(buffer, AL10.AL_CHANNELS);
            int rate = AL10.alGetBufferi(buffer, AL10.AL_FREQUENCY);
            if (bits > 0 && channels > 0 && rate > 0) {
                // Duration is bytes / (bytes per sample × channels × rate). For example, 176400
                // bytes of 16-bit stereo at 44100 Hz gives 176400 / (2 × 2 × 44100) = 1 second.
                // Buffers that report zero bits, channels or rate are skipped, which avoids
                // dividing by zero.
                architect$completed += bytes / ((bits / 8D) * channels * rate);
            }
        }
    }

    @Inject(method = "updateStream", at = @At("TAIL"))
    private void architect$updated(CallbackInfo callback) {
        architect$sample();
    }

    @Unique
    private void architect$sample() {
        if (architect$observer != null) {
            architect$observer.accept(
                    architect$completed + Math.max(0F, AL10.alGetSourcef(source, AL11.AL_SEC_OFFSET)));
        }
    }
}
