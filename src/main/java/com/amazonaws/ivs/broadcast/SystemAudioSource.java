/*
 * Captures audio that other apps are playing, for the media, game and unknown usages, through a
 * retained MediaProjection. The audio is 48 kHz stereo float PCM. The constructor sets up the
 * recorder, tells native code the format and then starts a background thread. That thread reads
 * fixed-size blocks, stamps each with a running timestamp and hands it to native code until
 * running is cleared. release stops and joins the thread, then frees the recorder and the
 * projection.
 */
package com.amazonaws.ivs.broadcast;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;

import java.nio.ByteBuffer;

class SystemAudioSource extends AudioSource {
    private static final int SampleRate = 48000;
    private static final int ChannelCount = 2;
    private static final int SampleCount = 960;
    private static final int BufferCount = 3;
    /**
     * 960 samples × 2 channels × 4 bytes = 7680 bytes per block.
     */
    private static final int BufferSize = SampleCount * ChannelCount * Float.BYTES;
    /**
     * 1000000 × 960 / 48000 = 20000, the length of one block in microseconds.
     */
    private static final long BufferTime = 1000000 * SampleCount / SampleRate;
    private final Thread recordThread;
    private MediaProjection projection;
    private AudioRecord record;
    private boolean running;
    private long pts = 0;

    SystemAudioSource(MediaProjection projection, String userTag, long handle) {
        super(userTag, handle);

        this.recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The three direct buffers are used in turn, so a given buffer is refilled only on
                // every third read.
                ByteBuffer[] buffers = new ByteBuffer[BufferCount];

                for (int i = 0; i < BufferCount; ++i) {
                    buffers[i] = ByteBuffer.allocateDirect(BufferSize);
                }

                for (int bufferIndex = 0; ; bufferIndex = (bufferIndex + 1) % BufferCount) {
                    // The lock is held across the blocking read. setRunning(false) in release
                    // therefore waits until the current read returns.
                    synchronized (SystemAudioSource.this) {
                        if (!running) break;
                        int result = record.read(buffers[bufferIndex], BufferSize, AudioRecord.READ_BLOCKING);
                        if (result > 0) {
                            // Passes the byte count actually read, which may be less than
                            // BufferSize.
                            appendBuffer(SystemAudioSource.this.handle, buffers[bufferIndex], result, pts);
                        } else if (result == AudioRecord.ERROR_DEAD_OBJECT) {
                            Logging.d("AudioRecord object has completed");
                            // A dead recorder ends the loop for good; recording is not restarted.
                            break;
                        } else {
                            Logging.e("Audio error " + result);
                        }
                        // Runs after errors and short reads too, so pts always advances by one
                        // full block per pass.
                        pts += BufferTime;
                    }
                }
            }
        }, "AudioRecorder Thread");

        // Retained so the projection outlives the caller's reference; the matching release happens
        // in release().
        this.projection = projection.retain();

        AudioPlaybackCaptureConfiguration configuration = (new AudioPlaybackCaptureConfiguration.Builder(projection.getProjection()))
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build();

        record = new AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(configuration)
                .setBufferSizeInBytes(BufferSize)
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                        .setSampleRate(SampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                        .build())
                .build();

        // The native side learns the channel count, rate and sample format before the first buffer
        // is appended.
        setConfiguration(handle, ChannelCount, SampleRate, AudioDevice.Format.FLOAT32.ordinal());
        startRecording();
    }

    public Device.Descriptor getDescriptor() {
        Device.Descriptor desc = super.getDescriptor();
        desc.type = Device.Descriptor.DeviceType.SYSTEM_AUDIO;
        desc.friendlyName = "System Audio Source";
        return desc;
    }

    private synchronized void setRunning(boolean running) {
        this.running = running;
    }

    private void startRecording() {
        record.startRecording();
        setRunning(true);
        recordThread.start();
    }

    @Override
    void release() {
        // Clearing running stops the loop at its next check. The join then waits at most one
        // second for the thread to finish.
        setRunning(false);

        try {
            if (recordThread.isAlive()) {
                recordThread.join(1000);
            }
        } catch (Exception e) {
            Logging.e(e.toString());
        }

        if (record != null) {
            record.stop();
            record.release();
            // Nulling the fields makes a second release skip the stop and release calls.
            record = null;
        }

        if (projection != null) {
            projection.release();
            projection = null;
        }

        super.release();
    }
}
