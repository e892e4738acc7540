/*
 * Describes audio inputs as device descriptors and feeds user audio into the broadcast. Static
 * helpers list the system inputs, build one descriptor per usable input, and turn audio device
 * add/remove events into descriptor callbacks. Each instance wraps a native handle. Public methods
 * first call the injected thread check, so setCheckThread must run before any of them. Stats are
 * posted to a shared main-looper handler, which is created only when the device list is first
 * built.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/// <ignore/>
/**
 * If this type of device is defined: @ref Device.DeviceType.USER_AUDIO, the @ref Device.Descriptor is used by the
 * device to communicate back to it's audio device source the audio format that it
 * should provide to this object for inclusion in the IVS livestream.
 *
 */
public class AudioSource extends AudioDevice {
    /**
     * Byte limit for one appendBuffer call: 48000 * 2 * 2 * 30 = 5,760,000.
     */
    private static final long MaxByteSize = 48000 * 2 * 2 * 30;
    /**
     * Shared by all instances. It is set only in getAudioDevices, so stats are dropped until that
     * method has run once.
     */
    private static Handler handler;
    /**
     * Counter behind user-audio device ids. The first user device gets "999", the next "1000", and
     * so on.
     */
    static int userDeviceIndex = 0;
    protected AudioDevice.StatsCallback statsCallback;
    protected long handle;
    protected Device.Descriptor descriptor;
    protected String tag;
    protected boolean valid;
    /**
     * Called with true by getDescriptor and getTag and with false by the other public methods. It
     * is null until setCheckThread is called.
     */
    protected TypedLambda<Boolean> checkThread;

    /**
     * Wraps a descriptor that was built elsewhere, such as one from getAudioDevices.
     */
    AudioSource(Device.Descriptor descriptor, String inTag, long inHandle) {
        this.descriptor = descriptor;
        this.handle = inHandle;
        this.tag = inTag;
        valid = true;
    }

    /**
     * Builds a USER_AUDIO descriptor whose starting format is 48 kHz, two channels, INT16.
     * configure can later change that format.
     */
    AudioSource(String inTag, long inHandle) {
        //setup for user audio
        handle = inHandle;

        Device.Descriptor desc = new Device.Descriptor();
        // Post-increment, so the id uses the current counter value and the next device gets one
        // more.
        desc.deviceId = Integer.toString(999 + userDeviceIndex++);
        desc.urn = "audio-input:" + desc.deviceId;
        desc.type = Device.Descriptor.DeviceType.USER_AUDIO;
        desc.position = Device.Descriptor.Position.UNKNOWN;
        desc.streams = new Device.Descriptor.StreamType[]{Device.Descriptor.StreamType.PCM};
        desc.sampleRate = BroadcastConfiguration.AudioSampleRate.RATE_48000.value;
        desc.channelCount = 2;
        desc.audioFormat = Format.INT16;
        desc.isDefault = false;
        desc.friendlyName = "User-supplied audio";
        descriptor = desc;
        valid = true;
        tag = inTag;
    }

    // Returns whichever of a and b is nearer to target; ties go to b.
    private static int closer(int a, int b, int target) {
        return Math.abs(a - target) >= Math.abs(b - target) ? b : a;
    }

    private static Device.Descriptor[] getAudioDevices(Context applicationContext) {
        // A default system microphone descriptor is always listed first.
        ArrayList<Device.Descriptor> descriptorList = new ArrayList<>();

        // Created lazily on the main looper, so onStats callbacks always run on the main thread.
        if (handler == null) {
            handler = new Handler(applicationContext.getMainLooper());
        }

        Device.Descriptor desc = new Device.Descriptor();
        desc.deviceId = "-1";
        desc.urn = "microphone:" + desc.deviceId;
        desc.type = Device.Descriptor.DeviceType.MICROPHONE;
        desc.position = Device.Descriptor.Position.UNKNOWN;
        desc.sampleRate = BroadcastConfiguration.AudioSampleRate.RATE_48000.value;
        desc.channelCount = 2;
        desc.audioFormat = Format.INT16;
        desc.streams = new Device.Descriptor.StreamType[]{Device.Descriptor.StreamType.PCM};
        desc.isDefault = true;
        desc.friendlyName = "System Primary Mic Device";
        descriptorList.add(desc);

        // Below Android O, no devices are queried and only the default microphone descriptor is
        // returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return descriptorList.toArray(new Device.Descriptor[0]);
        }

        AudioManager manager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] devs = manager.getDevices(AudioManager.GET_DEVICES_INPUTS);

        // Inputs that getDescriptor rejects are skipped, so the list holds the default entry plus
        // each accepted input.
        for (AudioDeviceInfo dev : devs) {
            Device.Descriptor descriptor = getDescriptor(dev);
            if (descriptor != null) {
                descriptorList.add(descriptor);
            }
        }

        return descriptorList.toArray(new Device.Descriptor[0]);
    }

    /**
     * Returns null for outputs and for device types the switch does not map. Otherwise it picks
     * the rate and channel count nearest to 48000 and 2.
     */
    private static Device.Descriptor getDescriptor(AudioDeviceInfo dev) {
        int[] sampleRates = dev.getSampleRates();
        int[] channelCounts = dev.getChannelCounts();
        int[] encodingList = dev.getEncodings();
        boolean isSource = dev.isSource();

        // Bluetooth SCO inputs are reported as 8000 Hz mono.
        if (dev.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && isSource) {
            Logging.d("Bluetooth device: " + dev.getId());
            sampleRates = new int[]{8000};
            channelCounts = new int[]{1};
        }

        // Empty capability arrays are replaced with defaults, so the reductions below always see
        // at least one value.
        if (sampleRates.length == 0) {
            sampleRates = new int[]{48000};
        }

        if (channelCounts.length == 0) {
            channelCounts = new int[]{2};
        }

        if (encodingList.length == 0) {
            encodingList = new int[]{AudioFormat.ENCODING_PCM_16BIT};
        }

        // Outputs are rejected only after the defaults are applied, so the Bluetooth log above can
        // only fire for inputs.
        if (!isSource) {
            return null;
        }

        Device.Descriptor desc = new Device.Descriptor();
        desc.deviceId = Integer.toString(dev.getId());
        desc.urn = "microphone:" + desc.deviceId;
        // Starts from 0 and keeps the nearer value at each step. For {44100, 48000}:
        // closer(0,44100) gives 44100, then closer(44100,48000) gives 48000.
        desc.sampleRate = Arrays.stream(sampleRates).reduce(0, (prev, next) -> closer(prev, next, 48000));
        desc.channelCount = Arrays.stream(channelCounts).reduce(0, (prev, next) -> closer(prev, next, 2));
        // FLOAT32 wins whenever the device lists PCM float, even if it also lists 16-bit.
        desc.audioFormat = Arrays.stream(encodingList).anyMatch((enc) -> (enc == AudioFormat.ENCODING_PCM_FLOAT)) ? Format.FLOAT32 : Format.INT16;

        // Adds the device address so the URN also identifies the physical device, not just its
        // numeric id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            desc.urn += ":" + dev.getAddress();
        }

        Device.Descriptor.Position pos;
        // Only these types are accepted. Any other input type returns null and never shows up in
        // device lists or add/remove callbacks.
        switch (dev.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                pos = Device.Descriptor.Position.FRONT;
                break;
            case AudioDeviceInfo.TYPE_AUX_LINE:
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                pos = Device.Descriptor.Position.AUX;
                break;
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                pos = Device.Descriptor.Position.BLUETOOTH;
                break;
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                pos = Device.Descriptor.Position.USB;
                break;
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                pos = Device.Descriptor.Position.USB;
                break;
            default:
                return null;
        }

        desc.type = Device.Descriptor.DeviceType.MICROPHONE;
        desc.position = pos;
        desc.streams = new Device.Descriptor.StreamType[]{Device.Descriptor.StreamType.PCM};
        desc.isDefault = false;
        // For example "Microphone USB" plus the product name, and on P and later also the address.
        desc.friendlyName = "Microphone " + pos.toString();
        desc.friendlyName += " " + dev.getProductName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            desc.friendlyName += " " + dev.getAddress();
        }
        return desc;
    }

    /**
     * Copies the fields into locals so the null check and the post use the same values. A callback
     * that was captured before release still fires once.
     */
    private void onStats(float peak, float rms) {
        AudioDevice.StatsCallback cb = statsCallback;
        Handler hndlr = handler;

        if (cb != null && hndlr != null) {
            hndlr.post(() -> {
                cb.op(peak, rms);
            });
        }
    }

    /**
     * Turns add/remove events into descriptor arrays, filtered through getDescriptor, and calls op
     * only when at least one descriptor is left. The caller keeps the returned callback and passes
     * it to unregisterDeviceListener.
     */
    static AudioDeviceCallback registerDeviceListener(Context context, Handler handler, DevicesChangedCallback op) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceCallback callback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                super.onAudioDevicesAdded(addedDevices);

                ArrayList<Device.Descriptor> descriptorList = new ArrayList<>();
                for (AudioDeviceInfo info : addedDevices) {
                    Device.Descriptor desc = getDescriptor(info);
                    if (desc != null) {
                        descriptorList.add(desc);
                    }
                }
                if (descriptorList.size() > 0) {
                    op.devicesAdded(descriptorList.toArray(new Device.Descriptor[0]));
                }
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                super.onAudioDevicesRemoved(removedDevices);

                ArrayList<Device.Descriptor> descriptorList = new ArrayList<>();
                for (AudioDeviceInfo info : removedDevices) {
                    // Removed devices are described by the same getDescriptor logic, so their
                    // deviceIds match those reported when they were added.
                    Device.Descriptor desc = getDescriptor(info);
                    if (desc != null) {
                        descriptorList.add(desc);
                    }
                }
                if (descriptorList.size() > 0) {
                    op.devicesRemoved(descriptorList.toArray(new Device.Descriptor[0]));
                }
            }
        };

        // Events arrive on the given handler's thread.
        audioManager.registerAudioDeviceCallback(callback, handler);

        return callback;
    }

    static void unregisterDeviceListener(Context context, AudioDeviceCallback callback) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.unregisterAudioDeviceCallback(callback);
    }

    protected native int appendBuffer(long handle, ByteBuffer data, long timestamp, long userData);

    /// <ignore/>
    /**
     * Append PCM data to an USER_AUDIO device.
     * @param[in] data A direct @ref java.nio.ByteBuffer holding the PCM data.
     * @param[in] samples Size of the data; must not exceed the buffer's capacity or @ref MaxByteSize.
     * @param[in] timestamp Timestamp passed on to the native layer.
     * @return the native result, or -1 if the device or buffer is rejected
     */
    @Override
    public int appendBuffer(ByteBuffer data, long samples, long timestamp) {
        // Only USER_AUDIO sources accept data. Other types return -1 without reaching native code.
        checkThread.op(false);

        if (descriptor.type != Device.Descriptor.DeviceType.USER_AUDIO) {
            return -1;
        }

        // Requires a direct buffer whose capacity is at least samples, and samples at most
        // MaxByteSize. Otherwise it returns -1.
        if (!data.isDirect() || data.capacity() < samples || samples > MaxByteSize) {
            return -1;
        }

        return appendBuffer(handle, data, samples, timestamp);
    }

    @Override
    void configure(int channels, BroadcastConfiguration.AudioSampleRate samplerate, Format inputFormat) {
        // Only user-audio sources can be reconfigured, and only to 1 or 2 channels. Otherwise it
        // throws BroadcastException.
        if (descriptor.type != Device.Descriptor.DeviceType.USER_AUDIO) {
            throw new BroadcastException("BroadcastSession",
                    ErrorType.ERROR_INVALID_STATE,
                    0, "Cannot configure AudioDevice when DeviceType is not USER_AUDIO (type=" +
                    descriptor.type.toString() + ")",
                    false);
        }
        if (channels > 2 || channels < 1) {
            throw new BroadcastException("BroadcastSession",
                    ErrorType.ERROR_INVALID_PARAMETER,
                    0, "Invalid AudioDevice configuration parameters (channels=" +
                    channels + ")",
                    false);
        }
        // Format is passed by its ordinal, so reordering the Format constants changes the value
        // the native side receives.
        setConfiguration(handle, channels, samplerate.value, inputFormat.ordinal());

        // The descriptor is updated only after the native call returns, so a throw leaves the old
        // format in place.
        descriptor.channelCount = channels;
        descriptor.sampleRate = samplerate.value;
        descriptor.audioFormat = inputFormat;
    }

    protected native void setConfiguration(long handle, int channels, int samplerate, int inputFormat);

    /// @ignore
    @Override
    public Device.Descriptor getDescriptor() {
        checkThread.op(true);

        return descriptor;
    }

    /// @ignore
    @Override
    public String getTag() {
        checkThread.op(true);

        return tag;
    }

    /// @ignore
    @Override
    public boolean isValid() {
        checkThread.op(false);

        return valid;
    }

    /// @ignore
    @Override
    int open() {
        // Returns 0 and does nothing else.
        return 0;
    }

    /// @ignore
    protected native void setGain(long handle, float gain);

    /// @ignore
    @Override
    public void setGain(Float gain) {
        checkThread.op(false);

        setGain(handle, gain.floatValue());
    }

    /// @ignore
    @Override
    void setRotation(float radians) {
    }

    /// @ignore
    @Override
    void release() {
        // Clears only the stats callback. The handle and valid flag are left unchanged.
        statsCallback = null;
    }

    /// @ignore
    @Override
    void setCheckThread(TypedLambda<Boolean> cb) {
        // Must be called before any public method, because those methods dereference checkThread.
        checkThread = cb;
    }

    /// @ignore
    @Override
    public void setStatsCallback(AudioDevice.StatsCallback cb) {
        checkThread.op(false);

        statsCallback = cb;
    }
}
