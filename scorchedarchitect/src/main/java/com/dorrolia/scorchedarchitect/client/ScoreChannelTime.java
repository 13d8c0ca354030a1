package com.dorrolia.scorchedarchitect.client;

import java.util.function.DoubleConsumer;

/** Hooks added to a streaming sound channel. */
public interface ScoreChannelTime {
    /**
     * onTime gets the channel's playback position, and onFinish runs when it ends.
     */
    void architect$watch(DoubleConsumer onTime, Runnable onFinish);

    void architect$spatialRecord();
}
