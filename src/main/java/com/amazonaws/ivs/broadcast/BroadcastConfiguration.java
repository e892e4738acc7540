package com.amazonaws.ivs.broadcast;

import android.util.Log;

import com.amazonaws.ivs.broadcast.experiments.ExperimentData;

/**
 * Holds configuration data for audio, video, and device mixing.
 */
@SuppressWarnings("WeakerAccess")
public class BroadcastConfiguration {

    /**
     * Configuration data for audio/video adaptive bitrate
     */
    public enum AutomaticBitrateProfile {
        /**
         * The explicit value, not the ordinal, is what each constant carries, so reordering or
         * inserting constants does not change the value of existing ones.
         */
        CONSERVATIVE(0),
        FAST_INCREASE(1),
        ;

        final int value;

        AutomaticBitrateProfile (int value) {
            this.value = value;
        }
    }

    /**
     * Log level can be used to control the logs Broadcast SDK would print.
     */
    public enum LogLevel {
        /**
         * Provides a lot of information about what is going on, reveals expected and unexpected events,
         * generally is used for debugging purposes but is verbose.
         */
        DEBUG(Log.DEBUG),
        /**
         * Reveals high level information at runtime.
         */
        INFO(Log.INFO),
        /**
         * Warns about unexpected situations.
         */
        WARNING(Log.WARN),
        /**
         * Reports about errors.
         */
        ERROR(Log.ERROR);

        /**
         * Values rise with severity, from DEBUG at 3 to ERROR at 6. Keep that order if a level is
         * added so that comparing values still compares severity.
         */
        private final int systemLogLevel;

        LogLevel(int systemLogLevel) {
            this.systemLogLevel = systemLogLevel;
        }

        int systemLogLevel() {
            return systemLogLevel;
        }
    }

    /**
     * How to aspect correct the content
     *
     * FIT - Fit the original content within given size, preserving aspect, adding borders if needed
     * FILL - Scale the content to cover the given size, preserving aspect, cropping the content if needed
     * NONE - Remain at original size, regardless of size parameter
     */
    public enum AspectMode {
        NONE(0),
        FIT(1),
        FILL(2),
        ;

        public int value;

        private AspectMode(int value) {
            this.value = value;
        }
    }

    private enum AudioCodec {
        AAC,
    }

    /**
     * Each value is the rate in samples per second. The setter that uses this enum is private, so
     * outside callers always get the 48,000 default.
     */
    public enum AudioSampleRate {
        RATE_8000(8000),
        RATE_16000(16000),
        RATE_22050(22050),
        RATE_24000(24000),
        RATE_44100(44100),
        RATE_48000(48000),
        RATE_88200(88200),
        RATE_96000(96000),
        ;

        final int value;

        AudioSampleRate(int value) {
            this.value = value;
        }
    }

    private enum VideoCodec {
        AVC,
    }

    /**
     * Configuration data for audio
     *
     * Do not construct this class directly.
     * Use static method {@code with} of the parent class {@link BroadcastConfiguration#with(Builder)}
     */
    public static class Audio {
        Audio() {}

        // for copying
        Audio(Audio that) {
            bitrate = that.bitrate;
            channels = that.channels;
            codec = that.codec;
            sampleRate = that.sampleRate;
        }

        // properties not settable from outside:
        private AudioCodec codec = AudioCodec.AAC;
        /**
         * Codec, sample rate and compression have only private setters. Outside this class every
         * Audio stays at AAC, 48,000 and compression off.
         */
        private AudioSampleRate sampleRate = AudioSampleRate.RATE_48000;
        private boolean enableCompression = false;

        // the rest are settable
        private int bitrate = 96_000;
        /**
         * The defaults lie inside the ranges their setters enforce: 96,000 is within
         * 64,000–160,000, and 2 is within 1–2.
         */
        private int channels = 2;

        private AudioCodec getCodec() {
            return codec;
        }

        private boolean getEnableCompression() {
            return enableCompression;
        }

        private AudioSampleRate getSampleRate() {
            return sampleRate;
        }

        private void setCodec(AudioCodec codec) {
            this.codec = codec;
        }

        private void setEnableCompression(boolean enableCompression) {
            this.enableCompression = enableCompression;
        }

        private void setSampleRate(AudioSampleRate sampleRate) {
            this.sampleRate = sampleRate;
        }

        public int getBitrate() {
            return bitrate;
        }

        public int getChannels() {
            return channels;
        }

        /**
         * @param bitrate; valid values are 64_000 to 160_000
         */
        public void setBitrate(int bitrate) {
            // Both bounds are inclusive, so 64,000 and 160,000 are accepted. A rejected value
            // throws before assignment, so the previous bitrate is kept.
            if (bitrate < 64_000 || bitrate > 160_000)
                throw new IllegalArgumentException("Audio bitrate must be between 64,000 and 160,000");

            this.bitrate = bitrate;
        }

        /**
         * @param channels; only 1 or 2 are valid.
         */
        public void setChannels(int channels) {
            // Only 1 and 2 are accepted. A rejected value leaves the current channel count
            // unchanged.
            if (channels > 2 || channels < 1)
                throw new IllegalArgumentException("Audio channels must be 1 or 2");

            this.channels = channels;
        }
    }

    /**
     * Configuration data for video
     *
     * Do not construct this class directly.
     */
    public static class Video {
        Video() {}

        // for copying
        Video(Video other) {
            codec = other.codec;
            initialBitrate = other.initialBitrate;
            keyframeInterval = other.keyframeInterval;
            maxBitrate = other.maxBitrate;
            minBitrate = other.minBitrate;
            // Vec2 has public mutable fields. A fresh Vec2 here keeps later edits to the copy's
            // size from reaching the source.
            size = new Vec2(other.size);
            targetFramerate = other.targetFramerate;
            useAutoBitrate = other.useAutoBitrate;
            useBFrames = other.useBFrames;
            enableTransparency = other.enableTransparency;
            autoBitrateProfile = other.autoBitrateProfile;
        }

        private VideoCodec codec = VideoCodec.AVC;
        /**
         * The defaults satisfy min ≤ initial ≤ max (300,000 ≤ 2,100,000 ≤ 6,000,000). The default
         * size of 720 × 1280 is 921,600 pixels, under the pixel cap in setSize.
         */
        private int initialBitrate = 2_100_000;
        private float keyframeInterval = 2.0f;
        private int maxBitrate = 6_000_000;
        private int minBitrate = 300_000;
        private Vec2 size = new Vec2(720, 1280);
        private int targetFramerate = 30;
        private boolean useBFrames = true;
        private boolean useAutoBitrate = true;
        private boolean enableTransparency = false;
        private AutomaticBitrateProfile autoBitrateProfile = AutomaticBitrateProfile.CONSERVATIVE;

        /**
         * These are the inclusive bounds shared by the initial, min and max bitrate setters. The
         * values are in bits per second, as the getters state.
         */
        static private final int MIN_BITRATE = 100_000;
        static private final int MAX_BITRATE = 8_500_000;

        private VideoCodec getCodec() {
            return codec;
        }

        private void setCodec(VideoCodec codec) {
            this.codec = codec;
        }

        /**
         * @return AutomaticBitrateProfile configured.
         */
        public AutomaticBitrateProfile getAutoBitrateProfile() {
            return autoBitrateProfile;
        }

        /**
         * @return The initial bitrate to start encoding, in bits per second.
         */
        public int getInitialBitrate() {
            return initialBitrate;
        }

        /**
         * @return The time between keyframes, in seconds.
         */
        public float getKeyframeInterval() {
            return keyframeInterval;
        }

        /**
         * @return The maximum bitrate, in bits per second.
         */
        public int getMaxBitrate() {
            return maxBitrate;
        }

        /**
         * @return The minimum bitrate, in bits per second.
         */
        public int getMinBitrate() {
            return minBitrate;
        }

        /**
         * @return The video size, in pixels.
         */
        public Vec2 getSize() {
            return size;
        }

        /**
         * @return The FPS target to attempt.
         */
        public int getTargetFramerate() {
            return targetFramerate;
        }

        /**
         * @return true if transparency is enabled
         */
        public boolean isTransparencyEnabled() { return enableTransparency; }

        /**
         * @return true if using automatic bitrate adaptation
         */
        public boolean isUseAutoBitrate() {
            return useAutoBitrate;
        }

        public boolean isUseBFrames() {
            return useBFrames;
        }

        /**
         * Sets what profile to use for automatic bitrate selection.
         */
        public void setAutoBitrateProfile(AutomaticBitrateProfile profile) {
            autoBitrateProfile = profile;
        }

        /**
         *
         * @param bitrate Initial bitrate to use for streaming; valid values are 100_000 to 8_500_000.
         */
        public void setInitialBitrate(int bitrate) {
            // Only the absolute range is checked. This setter does not compare the value against
            // minBitrate or maxBitrate, so the three can be set in any order.
            if (bitrate < MIN_BITRATE || bitrate > MAX_BITRATE)
                throw new IllegalArgumentException("initialBitrate must be between " + MIN_BITRATE + " and " + MAX_BITRATE);

            this.initialBitrate = bitrate;
        }

        /**
         *
         * @param seconds; valid values are 1 to 5
         */
        public void setKeyframeInterval(float seconds) {
            // The bounds are inclusive: 1.0 and 5.0 pass, while 0.5 and 5.5 throw.
            if (seconds < 1 || seconds > 5)
                throw new IllegalArgumentException("keyframeInterval must be between 1 and 5");

            this.keyframeInterval = seconds;
        }

        /**
         *
         * @param bitrate; valid values are 100_000 to 8_500_000
         */
        public void setMaxBitrate(int bitrate) {
            if (bitrate < MIN_BITRATE || bitrate > MAX_BITRATE)
                throw new IllegalArgumentException("maxBitrate must be between " + MIN_BITRATE + " and " + MAX_BITRATE);

            this.maxBitrate = bitrate;
        }

        /**
         *
         * @param bitrate ; valid values are 100_000 to 8_500_000
         */
        public void setMinBitrate(int bitrate) {
            if (bitrate < MIN_BITRATE || bitrate > MAX_BITRATE)
                throw new IllegalArgumentException("minBitrate must be between " + MIN_BITRATE + " and " + MAX_BITRATE);

            this.minBitrate = bitrate;
        }

        /**
         * @param width; valid values are 160-1920 pixels
         * @param height; valid values are 160-1920 pixels
         */
        public void setSize(int width, int height) {
            setSize(new Vec2(width, height));
        }

        /**
         * @param dimensions; see setSize(int, int)
         */
        public void setSize(Vec2 dimensions) {
            // Each side must be within 160–1920, inclusive. The product must not exceed 2,073,600,
            // which is 1920 × 1080. For example, 1080 × 1920 passes exactly at the cap, while 1920
            // × 1200 (2,304,000) throws.
            if (dimensions.x < 160 || dimensions.x > 1920 || dimensions.y < 160 || dimensions.y > 1920 || dimensions.x * dimensions.y > 2_073_600)
                throw new IllegalArgumentException("Size width and height must be between 160 and 1920, and total pixels must be fewer than 2,073,600");

            // The caller's Vec2 is kept as is, so later changes to its fields change this size
            // without being checked again.
            this.size = dimensions;
        }

        /**
         * @param targetFramerate; valid values are 10 to 60
         */
        public void setTargetFramerate(int targetFramerate) {
            // The bounds are inclusive, so 10 and 60 are accepted.
            if (targetFramerate < 10 || targetFramerate > 60)
                throw new IllegalArgumentException("targetFramerate must be between 10 and 60");

            this.targetFramerate = targetFramerate;
        }

        /**
         * @param useAutoBitrate; enables automatic bitrate adaptation; default true.
         */
        public void setUseAutoBitrate(boolean useAutoBitrate) {
            this.useAutoBitrate = useAutoBitrate;
        }

        /**
         * Configures the encoder to use B-Frames
         *
         * @param useBFrames; enables B-Frame encoding; default true.
         */
        public void setUseBFrames(boolean useBFrames) {
            this.useBFrames = useBFrames;
        }

        /**
         * Configures the encoder to produce frames with transparency.
         *
         * @param enableTransparency; default is false.
         */
        public void enableTransparency(boolean enableTransparency) { this.enableTransparency = enableTransparency; }
    }

    /***
     * Configuration data for audio and video mixing
     *
     * Do not construct this class directly.
     * Use static method {@code with} of the parent class {@link BroadcastConfiguration#with(Builder)}
     */
    @SuppressWarnings("WeakerAccess")
    public static class Mixer {
        /**
         * A new Mixer starts with a single default Slot. Callers may replace the array.
         */
        public Slot[] slots;
        private AspectMode canvasAspectMode = AspectMode.FIT;

        Mixer() {
            slots = new Slot[] {new Slot()};
        }

        // for copying
        Mixer(Mixer other) {
            slots = new Slot[] {new Slot()};
            slots = new Slot[other.slots.length];

            // Each slot is rebuilt through the Slot copy constructor, so the copy shares no Slot
            // or vector objects with the source.
            for (int i = 0; i < other.slots.length ; ++i)
                slots[i] = new Slot(other.slots[i]);

            canvasAspectMode = other.canvasAspectMode;
        }

        public static Mixer with(Builder<Mixer> op) {
            return op.op(new Mixer());
        }

        /**
         * Unlike BroadcastConfiguration.changing, this edits and returns this same Mixer without
         * copying it first.
         */
        public Mixer changing(Builder<Mixer> op) {
            return op.op(this);
        }

        /**
         * @return the aspect mode of the Canvas used to produce the mixer mix
         */
        public AspectMode getCanvasAspectMode() { return canvasAspectMode; }

        public void setCanvasAspectMode(AspectMode aspectMode) { canvasAspectMode = aspectMode; }

        /***
         * Configuration data for a mixer slot
         *
         * Do not construct this class directly.
         */
        public static class Slot {
            Slot() {}

            // for copying
            Slot(Slot other) {
                // Only the vectors need new objects, because their fields are mutable. The
                // remaining fields are primitives, enums or a String, and are copied by value or
                // shared safely.
                aspect = other.aspect;
                fillColor = new Vec4(other.fillColor);
                gain = other.gain;
                matchCanvasAspectMode = other.matchCanvasAspectMode;
                matchCanvasSize = other.matchCanvasSize;
                name = other.name;
                position = new Vec2(other.position);
                preferredVideoInput = other.preferredVideoInput;
                preferredAudioInput = other.preferredAudioInput;
                size = new Vec2(other.size);
                transparency = other.transparency;
                zIndex = other.zIndex;
            }

            /**
             * Both match flags start true and are cleared only by setAspect or setSize. Nothing
             * shown here sets them back to true.
             */
            private AspectMode aspect = AspectMode.FIT;
            private Vec4 fillColor = new Vec4(0, 0, 0, 0);
            private float gain = 1.0f;
            private boolean matchCanvasAspectMode = true;
            private boolean matchCanvasSize = true;
            private String name = "default";
            private Vec2 position = new Vec2(0, 0);
            private Device.Descriptor.DeviceType preferredVideoInput = Device.Descriptor.DeviceType.CAMERA;
            private Device.Descriptor.DeviceType preferredAudioInput = Device.Descriptor.DeviceType.MICROPHONE;
            /**
             * The default slot size equals the default Video size of 720 × 1280.
             */
            private Vec2 size = new Vec2(720, 1280);
            private float transparency = 0.0f;
            private int zIndex = 0;

            public static Slot with(Builder<Slot> op) {
                return op.op(new Slot());
            }

            /**
             * This mutates and returns this same Slot. It does not work on a copy.
             */
            public Slot changing(Builder<Slot> op) {
                return op.op(this);
            }

            /**
             * @return the aspect mode used to fill slot with video content
             */
            public AspectMode getAspect() {
                return aspect;
            }

            public Vec4 getFillColor() {
                return fillColor;
            }

            /**
             * @return the relative gain of audio content within the mixer
             */
            public float getGain() {
                return gain;
            }

            public boolean getMatchCanvasAspectMode() {
                return matchCanvasAspectMode;
            }

            public boolean getMatchCanvasSize() {
                return matchCanvasSize;
            }

            /**
             * @return the name of the mixer slot
             */
            public String getName() {
                return name;
            }

            /**
             * @return the top-left corner beyond which the slot's content will be placed
             */
            public Vec2 getPosition() {
                return position;
            }

            public Device.Descriptor.DeviceType getPreferredAudioInput() {
                return preferredAudioInput;
            }

            /**
             * @return the preferred video input device type
             */
            public Device.Descriptor.DeviceType getPreferredVideoInput() {
                return preferredVideoInput;
            }

            /**
             * @return The 2D dimensions of this slot in pixels.
             */
            public Vec2 getSize() {
                return size;
            }

            /**
             * @return the amount of transparency when the mixer slot is rendered, normalized between 0.0 and 1.0
             */
            public float getTransparency() {
                return transparency;
            }

            /**
             * @return the z-axis index order of the slot
             */
            public int getzIndex() {
                return zIndex;
            }

            /**
             * If given explicitly, will set matchCanvasAspectMode to false
             */
            public void setAspect(AspectMode aspect) {
                // Setting an aspect explicitly opts the slot out of following the canvas aspect
                // mode. The flag is cleared even if the aspect value equals the current one.
                setMatchCanvasAspectMode(false);

                this.aspect = aspect;
            }

            public void setFillColor(Vec4 fillColor) {
                // Every component must lie in 0–1, inclusive. The loop throws before assignment,
                // so a bad color leaves the previous fillColor in place.
                for (float f : fillColor.asArray()) {
                    if (f < 0.0f || f > 1.0f)
                        throw new IllegalArgumentException("All elements in fillColor must be between 0 and 1");
                }

                this.fillColor = fillColor;
            }

            /**
             * @param gain 0 - 2
             */
            public void setGain(float gain) {
                // The bounds are inclusive. 1.0 is the default, and 0 and 2 are both accepted.
                if (gain < 0.0f || gain > 2.0f)
                    throw new IllegalArgumentException("Gain must be between 0 and 2");

                this.gain = gain;
            }

            /**
             * This is package-private. From outside, the flag changes only as a side effect of
             * setAspect.
             */
            void setMatchCanvasAspectMode(boolean matchCanvasAspectMode) {
                this.matchCanvasAspectMode = matchCanvasAspectMode;
            }

            void setMatchCanvasSize(boolean matchCanvasSize) {
                this.matchCanvasSize = matchCanvasSize;
            }

            /**
             * @param name; must be a valid Slot name: 1-50 characters in length
             */
            public void setName(String name) {
                // validateSlotName also returns false for null, so a null name throws here rather
                // than being stored.
                if (!validateSlotName(name))
                    throw new IllegalArgumentException("name must be between 1 and 50 characters in length");

                this.name = name;
            }

            /**
             * @param position position in pixels
             */
            public void setPosition(Vec2 position) {
                // The position has no range check, and the caller's Vec2 is stored without
                // copying.
                this.position = position;
            }

            /**
             * @param preferredAudioInput if there are multiple audio input devices
             */
            public void setPreferredAudioInput(Device.Descriptor.DeviceType preferredAudioInput) {
                this.preferredAudioInput = preferredAudioInput;
            }

            /**
             * @param preferredVideoInput if there are multiple video input devices
             */
            public void setPreferredVideoInput(Device.Descriptor.DeviceType preferredVideoInput) {
                this.preferredVideoInput = preferredVideoInput;
            }

            /**
             * Set the size of the slot
             * If given explicitly, will set matchCanvasSize to false
             */
            public void setSize(int width, int height) {
                setSize(new Vec2(width, height));
            }

            public void setSize(Vec2 size) {
                // setSize(int, int) routes here too, so both overloads clear matchCanvasSize. The
                // size itself has no range check.
                setMatchCanvasSize(false);

                this.size = size;
            }

            /**
             * Change the transparency of this slot
             *
             * @param transparency within the range of 0 to 1.0
             */
            public void setTransparency(float transparency) {
                // The bounds are inclusive: 0 and 1 are accepted, and the default is 0.
                if (transparency < 0 || transparency > 1)
                    throw new IllegalArgumentException("transparency must be between 0 and 1");

                this.transparency = transparency;
            }

            /**
             * Any int is accepted; no range is enforced.
             */
            public void setzIndex(int zIndex) {
                this.zIndex = zIndex;
            }
        }
    }

    public static class Vec2 {
        public float x;
        public float y;

        public Vec2(float x, float y) {
            this.x = x;
            this.y = y;
        }

        // for copying
        Vec2(Vec2 other) {
            this.x = other.x;
            this.y = other.y;
        }

        private float[] asArray() {
            return new float[] {x, y};
        }

        @Override
        public boolean equals(Object other) {
            // The getClass comparison rejects subclasses, so a subclass instance never equals a
            // Vec2.
            if (getClass() != other.getClass())
                return false;
            else if (other == this)
                return true;

            final Vec2 that = (Vec2) other;
            // Float == treats 0.0 and -0.0 as equal, and a NaN component never matches, so such a
            // vector is not equal even to a copy of itself.
            return this.x == that.x && this.y == that.y;
        }
    }

    public static class Vec4 {
        public float x;
        public float y;
        public float z;
        public float w;

        public Vec4(float x, float y, float z, float w) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
        }

        // for copying
        Vec4(Vec4 other) {
            this.x = other.x;
            this.y = other.y;
            this.z = other.z;
            this.w = other.w;
        }

        /**
         * setFillColor validates this array, so the component order here matches the order that
         * check walks.
         */
        private float[] asArray() {
            return new float[] {x, y, z, w};
        }

        @Override
        public boolean equals(Object other) {
            if (getClass() != other.getClass())
                return false;
            else if (other == this)
                return true;

            final Vec4 that = (Vec4) other;
            return this.x == that.x && this.y == that.y && this.z == that.z && this.w == that.w;
        }
    }

    public Audio audio = new Audio();
    public Video video = new Video();
    public Mixer mixer = new Mixer();

    /**
     * Log level used by the Broadcast SDK.
     * If not set, defaults to DEBUG when Logging is verbose, otherwise ERROR.
     */
    public LogLevel logLevel = Logging.isVerbose() ? LogLevel.DEBUG : LogLevel.ERROR;


    /***
     *
     * EXPERIMENTS
     *
     * These public methods provide access to experimental features.
     *
     */

    private ExperimentData[] experiments = new ExperimentData[] {};

    /**
     * @return experimental data
     */
    public ExperimentData[] getExperiments() {
        // The stored array is returned itself, so changes to its elements affect this
        // configuration.
        return experiments;
    }

    public void setExperiments(ExperimentData[] experiments) {
        this.experiments = experiments;
    }

    /**
     * PRIVATE IMPLEMENTATION
     */

    static boolean validateSlotName(String name) {
        // The bounds are inclusive and counted in String.length units. An empty string is
        // rejected, and exactly 50 characters pass.
        return name != null && name.length() >= 1 && name.length() <= 50;
    }

    public BroadcastConfiguration() {}

    // for copying
    BroadcastConfiguration(BroadcastConfiguration other) {
        // These copy constructors give the new configuration its own Audio, Video and Mixer, so
        // edits made through changing never reach the original.
        audio = new Audio(other.audio);
        video = new Video(other.video);
        mixer = new Mixer(other.mixer);
        logLevel = other.logLevel;

        // The experiments array is shared with the source, not copied. Element changes show in
        // both configurations.
        experiments = other.experiments;
    }

    public static BroadcastConfiguration with(Builder<BroadcastConfiguration> op) {
        // The builder receives a fresh default configuration. The result is whatever the builder
        // returns.
        return op.op(new BroadcastConfiguration());
    }

    public BroadcastConfiguration changing(Builder<BroadcastConfiguration> op) {
        // The builder works on a copy, so this configuration stays unchanged.
        return op.op(new BroadcastConfiguration(this));
    }
}
