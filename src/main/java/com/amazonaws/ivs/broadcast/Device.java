package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;

@SuppressWarnings({"RedundantSuppression", "unused"})
public abstract class Device {
    abstract void setRotation(float radians);
    abstract void setCheckThread(TypedLambda<Boolean> checkThread);

    abstract int open();
    abstract void release();

    public abstract boolean isValid();
    public abstract String getTag();

    public abstract Descriptor getDescriptor();

    static Descriptor[] listAvailableDevices(Context context) {
        return Descriptor.availableDevices(context);
    }

    public static class Descriptor {
        /**
         * Each value field equals the ordinal. Mixer.bind passes ordinal(), so new constants must
         * keep the two in step.
         */
        public enum DeviceType {
            UNKNOWN(0),
            CAMERA(1),
            MICROPHONE(2),
            SCREEN(3),
            SYSTEM_AUDIO(4),
            USER_IMAGE(5), // A user-provided image as input to the mixer.
            USER_AUDIO(6); // User-provided audio as input to the mixer.

            private int value;

            DeviceType(int value) {
                this.value = value;
            }
        }

        // Tells you what streams this device provides.
        public enum StreamType {
            PCM(0),
            IMAGE(1);

            private int value;

            StreamType(int value) {
                this.value = value;
            }
        }

        // Where is this device relative to the handset?
        public enum Position {
            UNKNOWN(0),
            FRONT(1),
            BACK(2),
            USB(3),
            BLUETOOTH(4),
            AUX(5);

            private int value;

            Position(int value) {
                this.value = value;
            }
        }

        public static final String DEFAULT_ID = "-1";

        // An ID specific to this device.
        public String deviceId;
        // A friendly name for this device that you could show to users.
        public String friendlyName;
        public StreamType[] streams;
        public Position position;
        public DeviceType type;
        public int pixelWidth;
        public int pixelHeight;
        public AudioDevice.Format audioFormat;
        public float rotation;
        public boolean isDefault;
        public int channelCount; // For PCM audio devices.
        public int sampleRate; // For PCM audio devices.
        // A URN for this device, such as `camera:${deviceId}` for a camera.
        public String urn;

        public CameraCharacteristics cameraCharacteristics;

        private static Descriptor[] availableDevices(Context context) {
            return listAvailableDevices(context);
        }

        private static native Descriptor[] listAvailableDevices(Context context);

        /**
         * Requires streams to be non-null.
         */
        public boolean hasStream(StreamType type) {
            for (StreamType candidate : streams) {
                if (candidate == type)
                    return true;
            }
            return false;
        }

        /**
         * Requires deviceId and streams to be non-null. An empty ID or an empty stream list is
         * invalid.
         */
        public boolean isValid() {
            return deviceId.length() != 0 && streams.length > 0;
        }
    }
}
