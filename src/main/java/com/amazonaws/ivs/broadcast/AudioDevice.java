package com.amazonaws.ivs.broadcast;

import java.nio.ByteBuffer;

/**
 * A device providing PCM audio.
 */
public abstract class AudioDevice extends Device {
    /**
     * PCM sample format. The native side receives the ordinal.
     */
    public enum Format {
        INT16,
        FLOAT32
    }

    /**
     * Receives audio levels: peak and RMS, in decibels.
     */
    public interface StatsCallback {
        void op(float peak, float rms);
    }

    public abstract int appendBuffer(ByteBuffer data, long samples, long timestamp);

    abstract void configure(int channels, BroadcastConfiguration.AudioSampleRate sampleRate, Format format);

    public abstract void setGain(Float gain);

    public abstract void setStatsCallback(StatsCallback cb);
}
