package com.amazonaws.ivs.broadcast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceCallback;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main broadcast session controller.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class BroadcastSession implements Releasable {
    private final Context context;
    private Listener listener;

    private final long targetThreadId;
    private long executorThreadId;
    private long handle = 0;

    private final ArrayList<Device> devices;

    private final ExecutorService executor;
    private final Mixer mixer;

    private boolean isReleased;

    private CameraManager.AvailabilityCallback cameraDeviceCallback;
    private AudioDeviceCallback audioDeviceCallback;
    private OrientationEventListener orientationListener;
    private double lastNotifiedOrientation = 0.0;

    private ISystemCaptureService systemCaptureService;
    private Intent systemCapturePermissionGranted;
    private Notification systemCaptureNotification;
    private TypedLambda<List<Device>> onSystemCaptureServiceCreated;

    /**
     * The overall state of the broadcast session
     */
    public enum State {
        /**
         * Default state. Not valid.
         */
        INVALID,
        /**
         * No network connection.
         */
        DISCONNECTED,
        /**
         * Waiting for a good network connection.
         */
        CONNECTING,
        /**
         * Healthy and actively broadcasting.
         */
        CONNECTED,
        /**
         * An error occurred.
         */
        ERROR
    }

    /**
     * A callback for notifying the integrator of asynchronous events such as errors, network changes, and audio
     * stats.
     */
    public static abstract class Listener {
        /**
         * Called when the state of the broadcast session changes.
         *
         * @param state The new state.
         */
        public abstract void onStateChanged(State state);

        /**
         * Called when an error occurs.
         *
         * @param exception Details of the error.
         */
        public abstract void onError(BroadcastException exception);

        /**
         * Called to report audio levels.
         *
         * @param peak The current peak in decibels.
         * @param rms The current RMS in decibels.
         */
        public void onAudioStats(double peak, double rms) {}

        /**
         * Called when the broadcast quality changes.
         *
         * @param quality Value between 0.0 and 1.0 where 0.0 is the worst quality and 1.0 is the best.
         */
        public void onBroadcastQualityChanged(double quality) {}

        /**
         * Called when the network health changes.
         *
         * @param healthRatio Value between 0.0 and 1.0 where 0.0 is the worst health and 1.0 is the best.
         */
        public void onNetworkHealthChanged(double healthRatio) {}

        /**
         * Transmission Statistics related to broadcasting and networking.
         *
         * @param stats Stats relating to broadcasting and networking
         */
        public void onTransmissionStatsChanged(TransmissionStats stats) {}

        /**
         * Miscellaneous analytics, informative in nature.
         *
         * @param type Analytics event type
         * @param value Analytics event value
         */
        public void onAnalyticsEvent(String type, String value) {}

        /**
         * Called when a new device is connected e.g a Bluetooth device is connected or USB camera.
         * <p>
         * Note : The connected device isn't active until it's attached to the broadcast session.
         * </p>
         *
         * @param descriptor bluetooth and USB devices
         */
        public void onDeviceAdded(Device.Descriptor descriptor) {}

        /**
         * Called when a device is removed e.g a Bluetooth device is removed.
         * <p>
         * Note: The removed device must be detached from the BroadcastSession (c.f {@link BroadcastSession#detachDevice(Device)}
         * </p>
         *
         * @param descriptor bluetooth and USB devices
         */
        public void onDeviceRemoved(Device.Descriptor descriptor) {}
    }

    /**
     * The system capture connection to communicate with the service.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder returned by the service must implement ISystemCaptureService for this
            // cast to succeed.
            systemCaptureService = (ISystemCaptureService) service;
            // The service is prepared with the stored notification before the projection is built
            // from its context.
            systemCaptureService.prepare(BroadcastSession.this, systemCaptureNotification);

            Context serviceContext = systemCaptureService.getContext();
            MediaProjection mediaProjection = new MediaProjection(systemCapturePermissionGranted, serviceContext);

            ArrayList<Device> systemCaptureDevices = new ArrayList<>(1);

            Device screenCaptureSource = createScreenCaptureSource(getHandle(), context, mediaProjection);
            if (screenCaptureSource != null) {
                systemCaptureDevices.add(screenCaptureSource);
            } else {
                BroadcastException error = new BroadcastException("BroadcastSession", ErrorType.ERROR, 0,
                        "Failed to create screen capture source", false);

                // With no listener set, the error is thrown out of this service callback.
                // Otherwise it is reported, and the screen source is left out of the list.
                if (listener == null) {
                    throw error;
                } else {
                    listener.onError(error);
                }
            }

            // System audio capture is added only on Android 10 (Q) and later. The list therefore
            // holds 0 to 2 devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                systemCaptureDevices.add(createSystemAudioSource(getHandle(), context, mediaProjection));
            }

            for (Device systemCaptureDevice : systemCaptureDevices) {
                addDevice(systemCaptureDevice);
            }
            // The projection wrapper is released once every source has been created from it.
            mediaProjection.release();

            // ServiceConnection callbacks run on the main thread, so this callback does too.
            if(onSystemCaptureServiceCreated != null) {
                onSystemCaptureServiceCreated.op(systemCaptureDevices);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // When the service goes away, the connection state and stored inputs are cleared. A
            // later createSystemCaptureSources call supplies them again.
            systemCaptureService = null;
            systemCapturePermissionGranted = null;
            systemCaptureNotification = null;
        }
    };

    final DevicesChangedCallback devicesChangedCallback = new DevicesChangedCallback() {
        @Override
        public void devicesAdded(Device.Descriptor[] deviceDescriptors) {
            for (Device.Descriptor device : deviceDescriptors) {
                // Bluetooth microphones are reported to the Bluetooth helper before the listener
                // hears of them.
                if (device.position == Device.Descriptor.Position.BLUETOOTH
                        && device.type == Device.Descriptor.DeviceType.MICROPHONE) {
                    Bluetooth.onNewBluetoothDeviceDiscovered(context, device);
                }
                if (listener != null) {
                    listener.onDeviceAdded(device);
                }
            }
        }

        @Override
        public void devicesRemoved(Device.Descriptor[] deviceDescriptors) {
            for (Device.Descriptor device : deviceDescriptors) {
                if (device.position == Device.Descriptor.Position.BLUETOOTH
                        && device.type == Device.Descriptor.DeviceType.MICROPHONE) {
                    Bluetooth.onBluetoothDeviceDisconnected(context, device);
                }
                if (listener != null) {
                    listener.onDeviceRemoved(device);
                }
            }
        }
    };

    static {
        try {
            // A load failure is only logged. Any later native call then throws
            // UnsatisfiedLinkError.
            System.loadLibrary("broadcastcore");
            Logging.d("Found library broadcastcore");
        } catch (UnsatisfiedLinkError e) {
            Logging.e("Failed to load broadcastcore", e);
        }
    }

    /**
     * @return           The version of Amazon IVS Android Broadcast SDK.
     */
    public static native String getVersion();

    /**
     * Lists the devices available on this system.
     *
     * @param context A reference to the Context.
     * @return The available device descriptors.
     */
    public static Device.Descriptor[] listAvailableDevices(Context context) {
        return Device.listAvailableDevices(context);
    }

    /**
     * Instantiates a new broadcast session.
     *
     * @param context A reference to the Context. Optimally, this is the applicationContext.
     * @param listener The listener for broadcast session events.
     * @param broadcastConfiguration The initial broadcast configuration settings for the session.
     * @param deviceDescriptors The initial list of devices used by the session for broadcasting.
     */
    public BroadcastSession(Context context, Listener listener, BroadcastConfiguration broadcastConfiguration, Device.Descriptor[] deviceDescriptors) {
        this.context = context;
        this.listener = listener;
        // 0 radians is the display rotation index 0 baseline.
        this.lastNotifiedOrientation = 0.0;

        // The package name is passed as the app key, and the log level is passed as its lowercase
        // name.
        this.handle = instantiate(context, context.getPackageName(), broadcastConfiguration, broadcastConfiguration.logLevel.toString().toLowerCase());
        // Every checked public call must come from the thread that constructed the session.
        targetThreadId = Thread.currentThread().getId();
        this.devices = new ArrayList<>();
        // The mixer uses the session's thread check, so it enforces the same thread rule.
        this.mixer = new Mixer(handle, this::checkCurrentThread);
        // The factory records the id of the executor's single thread so that checkCurrentThread
        // can admit it. The thread is created on the first submit, so executorThreadId stays 0
        // until then and matches no thread.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread executorThread = new Thread(r);
            executorThreadId = executorThread.getId();
            return executorThread;
        });
        // When native setup fails, the constructor stops here. No devices are attached, and
        // neither the orientation listener nor the device callbacks are registered. release()
        // copes with those fields still being null.
        if (!isReady(handle)) {
            Logging.e("JNI instantiation failed");
            return;
       }

        if (deviceDescriptors != null) {
            for (Device.Descriptor descriptor : deviceDescriptors) {
                attachDevice(descriptor);
            }
        }

        // Create orientation listener.
        OrientationEventListener orientationEventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Skips readings taken while the device lies flat.
                if(orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                double oldAngleRad = lastNotifiedOrientation;
                // The sensor angle is negated so that it grows in the same direction as the
                // display rotation angle stored below. Values run from 0 down to about -2π.
                double newAngleRad = Math.toRadians(-orientation);

                // Wraps the angle difference into the range -π to π, so a turn across the 0/360
                // boundary counts as small. For example, old 0 and new -350° gives a delta of
                // +10°, not -350°.
                double deltaRad = Math.atan2(Math.sin(newAngleRad - oldAngleRad), Math.cos(newAngleRad - oldAngleRad));
                // Changes under 67.5° are ignored, so the device must swing well toward the next
                // quarter-turn before the display rotation is checked again.
                final double thresholdRad = Math.toRadians(67.5f);
                if(Math.abs(deltaRad) < thresholdRad) {
                    // Ignore when deltaRad changes lower than 67.5deg.
                    return;
                }

                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                double devicePortraitBaseline = Math.PI * 0.5f;
                double deviceRotation = display.getRotation();
                // The stored angle comes from the display rotation, not from the sensor reading.
                // The display rotation index 0..3 is multiplied by π/2 and kept within [0, 2π).
                // For example, a rotation index of 3 gives 3π/2 ≈ 4.712.
                newAngleRad = deviceRotation * devicePortraitBaseline % (Math.PI * 2);

                // Rotation is applied only when the display rotation actually changed. A sensor
                // swing that the display did not follow leaves the devices untouched.
                if (newAngleRad == oldAngleRad) {
                    return;
                }

                lastNotifiedOrientation = newAngleRad;

                // Holds the session lock because the executor thread adds and removes entries in
                // devices under the same lock.
                synchronized (BroadcastSession.this) {
                    for (Device item : devices) {
                        if (item.getDescriptor().hasStream(Device.Descriptor.StreamType.IMAGE)) {
                            setHandsetRotation((ImageDevice)item, (float)newAngleRad);
                        }
                    }
                }
            }
        };
        // Save to object to later disable the listener.
        this.orientationListener = orientationEventListener;
        // If orientation cannot be detected, the listener is kept but never enabled. Disabling it
        // in release() is still harmless.
        if (orientationEventListener.canDetectOrientation()) {
            // Listen for orientation events.
            orientationEventListener.enable();
        }

        // Check for connected devices.
        Handler mainThreadHandler = new Handler(context.getMainLooper());

        // Camera availability callbacks need Android 6.0 (M), and audio device callbacks need
        // Android 8.0 (O). release() unregisters them under the same checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraDeviceCallback = CameraSource.registerDeviceListener(context, mainThreadHandler, devicesChangedCallback);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioDeviceCallback = AudioSource.registerDeviceListener(context, mainThreadHandler, devicesChangedCallback);
        }
    }

    /**
     * Starts a broadcast.
     *
     * @param rtmpUrl An RTMP(S) ingest server URL.
     * @param streamKey The streamKey for the stream.
     */
    public void start(String rtmpUrl, String streamKey) {
        checkCurrentThread();
        if (!isReady(getHandle())) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0,
                    "Not ready", false);
        }
        startImpl(getHandle(), rtmpUrl, streamKey);
    }

    /**
     * Stops a broadcast.
     */
    public void stop() {
        checkCurrentThread();
        stopImpl(getHandle());
    }

    /**
     * Attaches an image or audio device to the broadcast session.
     *
     * @param deviceDescriptor The device to attach to the broadcast session.
     *
     */
    public void attachDevice(Device.Descriptor deviceDescriptor)
    {
        attachDevice(deviceDescriptor, null);
    }

    /**
     * Attaches an image or audio device to the broadcast session.
     *
     * @param deviceDescriptor The device to attach to the broadcast session.
     * @param listener Optional listener for when the device is attached.  The listener is always called on the main
     *                 thread.
     */
    public void attachDevice(Device.Descriptor deviceDescriptor, TypedLambda<Device> listener)
    {
        attachDevice(deviceDescriptor, true, listener);
    }

    /**
     * Attaches an image or audio device to the broadcast session.
     *
     * @param deviceDescriptor The device to attach to the broadcast session.
     * @param updateMixerSlots Whether mixer slots should be updated to accommodate the new device.
     * @param listener Optional listener for when the device is attached.  The listener is always called on the main
     *                 thread.
     */
    public void attachDevice(Device.Descriptor deviceDescriptor, boolean updateMixerSlots, TypedLambda<Device> listener)
    {
        checkCurrentThread();

        // Descriptor validity and readiness are checked on the caller's thread, so those failures
        // throw directly. Later failures arrive through the listener.
        if (!deviceDescriptor.isValid()) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0,
                    "DeviceDescriptor is not in a valid state", false);
        }

        if (!isReady(getHandle())) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Not ready",
                    false);
        }

        // Attach work runs on the single executor thread. This keeps it in submission order with
        // detach, awaitDeviceChanges and release. Tasks that were queued before release and run
        // afterwards return without doing anything.
        executor.submit(() -> {
            if (isReleased) {
                return;
            }
            // A null result is reported to the session listener, not thrown, because the caller
            // has already returned.
            Device attachedDevice = attachDeviceImpl(getHandle(), deviceDescriptor, context, updateMixerSlots);

            if (attachedDevice != null) {
                addDevice(attachedDevice);

                // active bluetooth microphone
                if (deviceDescriptor.type == Device.Descriptor.DeviceType.MICROPHONE && deviceDescriptor.position == Device.Descriptor.Position.BLUETOOTH) {
                    Bluetooth.onBluetoothDeviceActivated(context, attachedDevice);
                }
                // open device
                attachedDevice.open();
                // set handset rotation
                if (deviceDescriptor.hasStream(Device.Descriptor.StreamType.IMAGE)) {
                    // A newly attached camera starts at the last orientation the listener applied.
                    // Before any change, that is the portrait baseline of 0.
                    setHandsetRotation((ImageDevice)attachedDevice, (float)lastNotifiedOrientation);
                }
                // callback
                if(listener != null) {
                    Handler mainThreadHandler = new Handler(context.getMainLooper());
                    mainThreadHandler.post(() -> listener.op(attachedDevice));
                }
            } else {
                Logging.e("Failed to attach device " + deviceDescriptor.deviceId);
                // Refers to the session listener, not the per-attach callback parameter that
                // shadows the name inside this method.
                if (this.listener != null) {
                    this.listener.onError(new BroadcastException("BroadcastSession", ErrorType.ERROR,
                            0, "Failed to attach device " + deviceDescriptor.deviceId, false));
                }
            }
        });
    }

    /**
     * Queues a task on the executor that calls the provided runnable on the user's main thread once
     * the executor's queue is clear/the task has been completed.
     * @param onMainDispatchRunnable The runnable to post to the user's main thread.
     */
    public void awaitDeviceChanges(Runnable onMainDispatchRunnable) {
        checkCurrentThread();
        // Because the executor is single-threaded, the runnable reaches the main thread only after
        // every earlier attach or detach task has finished.
        executor.submit(() -> {
            if (isReleased) {
                return;
            }
            Handler mainThreadHandler = new Handler(context.getMainLooper());
            mainThreadHandler.post(onMainDispatchRunnable);
        });
    }

    private native long instantiate(Context context, String appKey, BroadcastConfiguration broadcastConfiguration, String logLevel);
    private native String getSessionId(long handle);
    private native boolean isReady(long handle);
    private native Device attachDeviceImpl(long handle, Device.Descriptor deviceDescriptor, Context context, boolean updateMixerSlots);
    private native void detachDeviceImpl(long handle, String urn);
    private native void setLogLevel(long handle, String level);
    private native void releaseImpl(long handle);
    private native Device createAudioInputSource(long handle);
    private native Device createImageInputSource(long handle, Context context);
    private native Device createScreenCaptureSource(long handle, Context context, MediaProjection mediaProjection);
    private native AudioDevice createSystemAudioSource(long handle, Context context, MediaProjection mediaProjection);
    private native void startImpl(long handle, String url, String streamKey);
    private native void stopImpl(long handle);
    private native boolean sendTimedMetadata(long handle, String metadata);
    private native ImagePreviewView getPreview(long handle, Context context, float width, float height, int aspectMode);
    private native BroadcastSessionTest recommendedVideoSettingsImpl(long handle, String url, String streamKey, double testDurationSeconds);

    private boolean sendTimedMetadata(String metadata) {
        checkCurrentThread();
        return sendTimedMetadata(getHandle(), metadata);
    }

    long getHandle() {
        return this.handle;
    }

    /**
     * Gets the audio/video mixer for the broadcast session.
     *
     * @return Audio/Video mixer for the session.
     */
    public Mixer getMixer() {
        // Callable from the executor thread as well as the creating thread.
        checkCurrentThread(true);
        return mixer;
    }

    /**
     * Removes the specified device from the broadcast session.
     *
     * @param descriptorToRemove the descriptor of the device to remove.
     */
    public void detachDevice(Device.Descriptor descriptorToRemove) {
        checkCurrentThread();
        executor.submit(() -> {
            if (isReleased) {
                return;
            }
            // The loop breaks right after devices.remove, which keeps iteration valid after the
            // removal. Only the first device matching both deviceId and type is detached. A
            // descriptor that matches nothing is a silent no-op.
            synchronized(BroadcastSession.this) {
                for (Device device : devices) {
                    Device.Descriptor descriptor = device.getDescriptor();
                    if (descriptorToRemove.deviceId.equals(descriptor.deviceId)
                            && descriptorToRemove.type == descriptor.type) {
                        // The Java device is released before its native counterpart is detached by
                        // tag.
                        device.release();
                        detachDeviceImpl(getHandle(), device.getTag());
                        devices.remove(device);
                        break;
                    }
                }
            }});
    }

    /**
     * Removes the specified device from the broadcast session.
     *
     * @param deviceToRemove the device to remove.
     */
    public void detachDevice(Device deviceToRemove) {
        checkCurrentThread();
        detachDevice(deviceToRemove.getDescriptor());
    }

    /**
     * Updates the specified device from the broadcast session.
     * The new descriptor's type field must match that of the old descriptor.
     *
     * @param oldDeviceDescriptor the descriptor to remove
     * @param newDescriptor the descriptor to replace the old device
     * @param onDeviceReplacedListener optional listener with the newly attached device.  The listener is always called on the main thread.
     */
    public void exchangeDevices(Device.Descriptor oldDeviceDescriptor, Device.Descriptor newDescriptor, TypedLambda<Device> onDeviceReplacedListener) {
        checkCurrentThread();
        // Iterates over a copy, so the devices lock is not held during the exchange.
        for (Device device : listAttachedDevices()) {
            if (device.getDescriptor().urn.equals(oldDeviceDescriptor.urn)) {
                exchangeDevices(device, newDescriptor, onDeviceReplacedListener);
                return;
            }
        }
        throw new BroadcastException("session", ErrorType.ERROR_INVALID_PARAMETER, 0,
                "Device not attached", false);
    }

    /**
     * Updates the specified device from the broadcast session.
     * The new descriptor's type field must match that of the old descriptor.
     *
     * @param oldDevice the device to remove
     * @param newDescriptor the descriptor to replace the old device
     * @param onDeviceReplacedListener optional listener with the newly attached device.  The listener is always called on the main thread.
     */
    public void exchangeDevices(Device oldDevice, Device.Descriptor newDescriptor, TypedLambda<Device> onDeviceReplacedListener) {
        checkCurrentThread();
        // The device type must match before any detach is queued.
        if(oldDevice.getDescriptor().type != newDescriptor.type) {
            throw new BroadcastException("session", ErrorType.ERROR_INVALID_PARAMETER, 0,
                    "Device types must match", false);
        } else if(!isReady(getHandle())) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0,
                    "Not ready", false);
        }
        for (Device device : listAttachedDevices()) {
            if (device.getDescriptor().urn.equals(oldDevice.getDescriptor().urn)) {
                // Remove the old binding if there was one.
                String mixerSlot = getMixer().getDeviceBinding(oldDevice);
                detachDevice(oldDevice);
                // Passes false for updateMixerSlots, so the new device only receives the old slot.
                // The detach and the attach are both queued on the single executor, so the detach
                // always runs first.
                attachDevice(newDescriptor, false, (Device newDevice) -> {
                    // Add the new binding if there was one.
                    if(mixerSlot != null) {
                        // Runs on the main thread from the attach callback. An old device with no
                        // binding leaves the new device unbound.
                        getMixer().bind(newDevice, mixerSlot);
                    }
                    if(onDeviceReplacedListener != null) {
                        onDeviceReplacedListener.op(newDevice);
                    }
                });
                return;
            }
        }
        throw new BroadcastException("session", ErrorType.ERROR_INVALID_PARAMETER, 0,
                "Device not attached", false);
    }

    /**
     * Get session ID.
     *
     * @return Session ID.
     */
    public String getSessionId() {
        checkCurrentThread();
        return getSessionId(getHandle());
    }

    /**
     * Checks if the broadcast session isn't in an error state.
     *
     * @return True if not in an error state and able to start a broadcast.
     */
    public boolean isReady() {
        checkCurrentThread();
        return isReady(getHandle());
    }

    /**
     * Lists attached devices.
     *
     * @return A list of devices attached to the broadcast session.
     */
    public synchronized List<Device> listAttachedDevices() {
        // Returns a snapshot. Later attaches and detaches do not change the returned list.
        checkCurrentThread(true);
        return new ArrayList<>(this.devices);
    }

    /**
     * Creates an image input source to add to the broadcast session mixer. This can be used to submit image data into the mixer.
     *
     * @return A SurfaceSource instance.
     */
    public SurfaceSource createImageInputSource() {
        checkCurrentThread();
        if (!isReady(getHandle())) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0,
                    "Not ready", false);
        }
        // The native source is cast to SurfaceSource and is tracked in devices like any attached
        // device.
        SurfaceSource imageInputSource = (SurfaceSource)createImageInputSource(handle, context);
        if (imageInputSource == null) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR, 0,
                    "Failed to create image input source", false);
        }
        addDevice(imageInputSource);
        return imageInputSource;
    }

    /**
     * Creates an audio input source device to add to the broadcast session mixer.
     *
     * @param channels Number of channels for the audio device.
     * @param sampleRate Sample rate for the audio device.
     * @param format Audio format for audio data.
     * @return Audio input source device.
     */
    public AudioDevice createAudioInputSource(int channels, BroadcastConfiguration.AudioSampleRate sampleRate, AudioDevice.Format format) {
        checkCurrentThread();
        // A null source is reported as "Not ready".
        AudioDevice audioDevice = (AudioDevice) createAudioInputSource(handle);
        if (audioDevice == null) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0,
                    "Not ready", false);
        }
        audioDevice.configure(channels, sampleRate, format);
        addDevice(audioDevice);
        return audioDevice;
    }

    /**
     * Creates a system audio source device to add to the broadcast session.
     *
     * @param mediaProjection Media projection instance to use when creating a system audio capture source
     * @param callback Callback that is called with the resulting sources when creation is complete - called on the main thread.
     */
    public void createSystemAudioSource(android.media.projection.MediaProjection mediaProjection, TypedLambda<List<Device>> callback) {
        // Runs on the executor with no thread check. Before Android 10 (Q), the callback receives
        // an empty list.
        executor.submit(() -> {
            MediaProjection wrappedMediaProjection = new MediaProjection(mediaProjection);
            ArrayList<Device> systemAudioDevices = new ArrayList<>(1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                systemAudioDevices.add(createSystemAudioSource(getHandle(), context, wrappedMediaProjection));
                addDevice(systemAudioDevices.get(0));
            }

            wrappedMediaProjection.release();

            Handler mainThreadHandler = new Handler(context.getMainLooper());
            mainThreadHandler.post(() -> {
                // The callback is posted to the main thread and may be null.
                if(callback != null)
                    callback.op(systemAudioDevices);
            });
        });
    }

    /**
     * Creates builder that can be used to build a {@link android.app.Notification} for use with screen
     * capture.
     *
     * @param channelId An identifier for this notification channel, unique within your application
     * @param channelName The user-visible name of the notification channel
     * @param targetActivity Specifies an {@link android.app.Activity} to launch when the notification is tapped
     * @return Notification Builder
     */
    public Notification.Builder createServiceNotificationBuilder(String channelId, String channelName, Intent targetActivity) {
        checkCurrentThread();
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        // Request code 0 with FLAG_IMMUTABLE. The intent cannot be altered by whoever sends it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, targetActivity, PendingIntent.FLAG_IMMUTABLE);

        return new Notification.Builder(context, channelId)
                .setOngoing(true)
                .setContentIntent(contentIntent);
    }

    /**
     * Creates system capture source devices to add to the broadcast session. This is
     * used to capture device audio and video.
     *
     * @param resultIntent Result code and intent from the registration call.
     * @param serviceClassType Class param to a class that extends from SystemCaptureService to use when creating the system capture source.
     * @param notification Use createServiceNotificationBuilder() to create a notification. This has to be passed for Android 26 and higher.
     * @param onSystemCaptureServiceCreated Optional callback when a service is created.
     */
    public void createSystemCaptureSources(Intent resultIntent, Class<?> serviceClassType, Notification notification, TypedLambda<List<Device>> onSystemCaptureServiceCreated) {
        checkCurrentThread();

        // Android 8.0 (O) and later need a notification for the capture service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notification == null) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_PARAMETER, 0,
                    "Notification required for Android 26 and higher", false);
        }

        // Rejects any class that is not SystemCaptureService or a subclass of it.
        if (!SystemCaptureService.class.isAssignableFrom(serviceClassType)) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_PARAMETER, 0,
                    "serviceClass must extend from SystemCaptureService", false);
        }

        // These are stored before binding because onServiceConnected reads them when the service
        // connects.
        systemCapturePermissionGranted = resultIntent;
        systemCaptureNotification = notification;
        this.onSystemCaptureServiceCreated = onSystemCaptureServiceCreated;

        Intent serviceIntent = new Intent(context, serviceClassType);
        // BIND_AUTO_CREATE starts the service if needed. onServiceConnected then runs later,
        // asynchronously.
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    /**
     * Stop the system capture service if the integrator created it via createSystemCaptureSources.
     */
    public void stopSystemCapture() {
        unbindService();
    }

    void unbindService() {
        // Unbinds only while connected. Clearing the field afterwards prevents a second unbind of
        // the same connection.
        if(systemCaptureService != null) {
            context.unbindService(serviceConnection);
            systemCaptureService = null;
        }
    }

    /**
     * Gets an optimal preview view for the broadcast session.
     *
     * @return Optimal preview view for the session.
     */
    public ImagePreviewView getPreviewView() {
        checkCurrentThread(true);
        return getPreviewView(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * Gets an optimal preview view for the broadcast session.
     *
     * @param aspectMode How the preview view fits the output buffer.
     * @return Optimal preview view for the session.
     */
    public ImagePreviewView getPreviewView(BroadcastConfiguration.AspectMode aspectMode) {
        checkCurrentThread(true);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Passes the screen size in pixels and the aspect mode's native value.
        ImagePreviewView preview = getPreview(handle, context, dm.widthPixels, dm.heightPixels, aspectMode.value);
        if (preview == null) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR, 0,
                    "Failed to get preview view", false);
        }
        return preview;
    }

    /**
     * Cleans-up the underlying implementation and destroys the object; reset the state back to the initial state.
     */
    @Override
    public void release() {
        checkCurrentThread();

        // A second release() returns at once.
        if (isReleased) {
            return;
        }

        // Set on the calling thread before the cleanup task is queued, so any earlier-queued
        // attach, detach or await task sees it and skips its work.
        isReleased = true;

        // remove orientation listener.
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }

        if (cameraDeviceCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CameraSource.unregisterDeviceListener(context, cameraDeviceCallback);
            cameraDeviceCallback = null;
        }

        if (audioDeviceCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioSource.unregisterDeviceListener(context, audioDeviceCallback);
            audioDeviceCallback = null;
        }

        // Cleanup runs on the executor, after every task already queued. The native handle is
        // freed there, and then handle becomes 0.
        executor.submit(() -> {
            // clear devices
            devices.clear();

            // release the underlying JNI.
            if (handle != 0) {
                releaseImpl(this.handle);
                handle = 0;
            }

            // stop the system capture service if necessary
            unbindService();

            // reset object reference to the listener
            setListener(null);
        });
        // The queued tasks still run; the executor's thread then ends.
        executor.shutdown();
    }

    /**
     * Sets the listener to receive callbacks from the broadcast session.
     *
     * @param listener Listener to receive callbacks from the session.
     */
    public void setListener(Listener listener) {
        checkCurrentThread(true);
        this.listener = listener;
    }

    /**
     * Sets the native library log level.
     *
     * @param logLevel One of the LogLevel enum values.
     */
    public void setLogLevel(BroadcastConfiguration.LogLevel logLevel) {
        // This has no thread check, unlike most other calls.
        Logging.setLogLevel(logLevel.systemLogLevel());
        setLogLevel(handle, logLevel.toString().toLowerCase());
    }

    synchronized void checkCurrentThread() {
        checkCurrentThread(false);
    }

    // When called from the wrong thread, this stops an active session and then reports
    // ERROR_WRONG_THREAD. With no listener set, the error is thrown to the caller instead.
    // Execution continues after onError returns.
    synchronized void checkCurrentThread(boolean allowExecutorThread) {
        final long callingThreadId = Thread.currentThread().getId();
        if (callingThreadId == targetThreadId || (allowExecutorThread && callingThreadId == executorThreadId)) return;
        // Stops only when the native session reports ready, for example not after the handle was
        // zeroed by release.
        if (isReady(handle)) {
            // Stop the session before reporting the error
            stopImpl(handle);
        }
        BroadcastException exception = new BroadcastException("BroadcastSession",
                ErrorType.ERROR_WRONG_THREAD, 0,
                "Broadcast API called from a thread other than the one it was created on",
                true);
        if (listener == null) {
            throw exception;
        }
        listener.onError(exception);
    }

    /**
     * Action to define the recommended video settings
     *
     * @param rtmpUrl                An RTMP(S) ingest server URL.
     * @param streamKey              The streamKey for the stream.
     * @param testDurationSeconds    A positive number representing the duration of the test.
     * @param callback               A callback for notifying networking result recommendation.
     */
    public BroadcastSessionTest recommendedVideoSettings(String rtmpUrl,
                                                         String streamKey,
                                                         double testDurationSeconds,
                                                         TypedLambda<BroadcastSessionTest.Result> callback) {
        checkCurrentThread();
        if (!isReady(getHandle())) {
            throw new BroadcastException("BroadcastSession",
                    ErrorType.ERROR_INVALID_STATE,
                    0,
                    "Not ready",
                    false);
        }
        BroadcastSessionTest test = recommendedVideoSettingsImpl(handle,
                rtmpUrl,
                streamKey,
                testDurationSeconds);
        // A null test is returned as is, and the callback is never attached.
        if (test != null) {
            test.attachListener(callback);
        }
        return test;
    }

    /**
     * Overload recommendedVideoSettings with default test duration equals 8.0 seconds.
     *
     * @param rtmpUrl                An RTMP(S) ingest server URL.
     * @param streamKey              The streamKey for the stream.
     * @param callback               A callback for notifying networking result recommendation.
     */
    public BroadcastSessionTest recommendedVideoSettings(String rtmpUrl,
                                                         String streamKey,
                                                         TypedLambda<BroadcastSessionTest.Result> callback) {
        checkCurrentThread();
        // Uses the default test duration of 8.0 seconds.
        return recommendedVideoSettings(rtmpUrl, streamKey, 8.0, callback);
    }

    // Null devices are ignored. Each added device gets the session's thread check.
    private synchronized void addDevice(Device device) {
        if (device != null) {
            device.setCheckThread(this::checkCurrentThread);
            devices.add(device);
        }
    }

    private synchronized void removeDevice(Device device) {
        devices.remove(device);
    }

    // Rotation is passed on only to devices that follow configuration changes.
    private static void setHandsetRotation(ImageDevice imageDevice, float rotation) {
        if (imageDevice.willRotateOnConfigurationChanges()) {
            imageDevice.setRotation(rotation);
        }
    }
}
