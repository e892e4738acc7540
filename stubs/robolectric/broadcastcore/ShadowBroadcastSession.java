// Stand-in for the broadcast SDK's native engine (libbroadcastcore): BroadcastSession's native
// methods, as a Robolectric shadow. State lives in Engine.
package broadcastcore;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.amazonaws.ivs.broadcast.AudioDevice;
import com.amazonaws.ivs.broadcast.BroadcastConfiguration;
import com.amazonaws.ivs.broadcast.BroadcastSession;
import com.amazonaws.ivs.broadcast.BroadcastSessionTest;
import com.amazonaws.ivs.broadcast.CameraSource;
import com.amazonaws.ivs.broadcast.Device;
import com.amazonaws.ivs.broadcast.ImagePreviewView;
import com.amazonaws.ivs.broadcast.SurfaceSource;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

/**
 * Maps each BroadcastSession native call onto the Engine.Session found by the handle that
 * instantiate hands out. After releaseImpl, or with handle 0, calls find no session and return
 * null, false or nothing. Devices are built by reflection with a per-session tag and stored under
 * the session's lock. Listener callbacks are posted to the main looper rather than made on the
 * calling thread.
 */
@Implements(value = BroadcastSession.class, isInAndroidSdk = false)
public class ShadowBroadcastSession {
    private static final String PROJECTION = "com.amazonaws.ivs.broadcast.MediaProjection";

    @RealObject
    private BroadcastSession realSession;

    @Implementation
    protected static String getVersion() {
        // A fixed string, where the SDK's call gives the SDK's own release version.
        return "stand-in engine 1.0";
    }

    @Implementation
    protected long instantiate(Context context, String appKey, BroadcastConfiguration configuration, String logLevel) {
        long handle = Engine.nextHandle.getAndIncrement();
        Engine.sessions.put(handle, new Engine.Session(realSession, configuration.changing(c -> c)));
        return handle;
    }

    @Implementation
    protected String getSessionId(long handle) {
        Engine.Session session = Engine.session(handle);
        return session == null ? null : session.id;
    }

    @Implementation
    protected boolean isReady(long handle) {
        return Engine.session(handle) != null;
    }

    @Implementation
    protected Device attachDeviceImpl(long handle, Device.Descriptor descriptor, Context context, boolean updateMixerSlots) {
        Engine.Session session = Engine.session(handle);
        if (session == null || !canOpen(context, descriptor)) return null;
        String tag = session.newTag(descriptor.type);
        Device device;
        if (descriptor.type == Device.Descriptor.DeviceType.CAMERA) {
            SurfaceTexture texture = new SurfaceTexture(0);
            device = construct(CameraSource.class, new Class<?>[]{Device.Descriptor.class, Context.class, Surface.class,
                    SurfaceTexture.class, Handler.class, String.class, long.class},
                    descriptor, context, new Surface(texture), texture, new Handler(Looper.getMainLooper()), tag, handle);
        } else {
            device = construct(com.amazonaws.ivs.broadcast.AudioSource.class,
                    new Class<?>[]{Device.Descriptor.class, String.class, long.class}, descriptor, tag, handle);
        }
        synchronized (session) {
            session.devices.put(tag, device);
            if (updateMixerSlots) {
                session.bindToPreferredSlot(tag, descriptor.type, descriptor.type == Device.Descriptor.DeviceType.CAMERA);
            }
        }
        return device;
    }

    /** Cameras the camera service lists and microphones the audio service lists can be opened. */
    private static boolean canOpen(Context context, Device.Descriptor descriptor) {
        try {
            if (descriptor.type == Device.Descriptor.DeviceType.CAMERA) {
                CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                return Arrays.asList(cameras.getCameraIdList()).contains(descriptor.deviceId);
            }
            if (descriptor.type == Device.Descriptor.DeviceType.MICROPHONE) {
                if (Device.Descriptor.DEFAULT_ID.equals(descriptor.deviceId)) return true;
                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                for (AudioDeviceInfo info : audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                    if (Integer.toString(info.getId()).equals(descriptor.deviceId)) return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    @Implementation
    protected void detachDeviceImpl(long handle, String tag) {
        Engine.Session session = Engine.session(handle);
        if (session == null) return;
        Object projection;
        synchronized (session) {
            release(session.devices.remove(tag));
            session.bindings.remove(tag);
            projection = session.projections.remove(tag);
        }
        if (projection != null) ReflectionHelpers.callInstanceMethod(projection, "release");
    }

    /** The engine writes no log of its own. */
    @Implementation
    protected void setLogLevel(long handle, String level) {
    }

    @Implementation
    protected void releaseImpl(long handle) {
        Engine.Session session = Engine.sessions.remove(handle);
        if (session == null) return;
        synchronized (session) {
            // Sources the engine still runs are stopped, and the projections it holds given back.
            for (Device device : session.devices.values()) {
                ReflectionHelpers.callInstanceMethod(device, "release");
                release(device);
            }
            session.devices.clear();
            for (Object projection : session.projections.values()) {
                ReflectionHelpers.callInstanceMethod(projection, "release");
            }
            session.projections.clear();
        }
        if (session.state == BroadcastSession.State.CONNECTING || session.state == BroadcastSession.State.CONNECTED) {
            session.setState(BroadcastSession.State.DISCONNECTED);
        }
    }

    /** The engine gives back the surface it made for an image source. */
    private static void release(Device device) {
        if (device instanceof SurfaceSource) ((SurfaceSource) device).getInputSurface().release();
    }

    @Implementation
    protected Device createAudioInputSource(long handle) {
        Engine.Session session = Engine.session(handle);
        if (session == null) return null;
        String tag = session.newTag(Device.Descriptor.DeviceType.USER_AUDIO);
        Device device = construct(com.amazonaws.ivs.broadcast.AudioSource.class,
                new Class<?>[]{String.class, long.class}, tag, handle);
        synchronized (session) {
            session.devices.put(tag, device);
        }
        return device;
    }

    @Implementation
    protected Device createImageInputSource(long handle, Context context) {
        Engine.Session session = Engine.session(handle);
        return session == null ? null : newSurfaceSource(session, handle, context, Device.Descriptor.DeviceType.USER_IMAGE);
    }

    private static SurfaceSource newSurfaceSource(Engine.Session session, long handle, Context context, Device.Descriptor.DeviceType type) {
        String tag = session.newTag(type);
        SurfaceTexture texture = new SurfaceTexture(0);
        SurfaceSource source = construct(SurfaceSource.class, new Class<?>[]{Context.class, Surface.class,
                SurfaceTexture.class, Handler.class, String.class, long.class},
                context, new Surface(texture), texture, new Handler(Looper.getMainLooper()), tag, handle);
        synchronized (session) {
            session.devices.put(tag, source);
        }
        return source;
    }

    /** The screen is a surface source fed by a virtual display made from the projection. */
    @Implementation
    protected Device createScreenCaptureSource(long handle, Context context, @ClassName(PROJECTION) Object projection) {
        Engine.Session session = Engine.session(handle);
        android.media.projection.MediaProjection platform = ReflectionHelpers.callInstanceMethod(projection, "getProjection");
        if (session == null || platform == null) return null;
        SurfaceSource source = newSurfaceSource(session, handle, context, Device.Descriptor.DeviceType.SCREEN);
        Device.Descriptor descriptor = source.getDescriptor();
        descriptor.type = Device.Descriptor.DeviceType.SCREEN;
        descriptor.friendlyName = "Screen";
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        descriptor.pixelWidth = metrics.widthPixels;
        descriptor.pixelHeight = metrics.heightPixels;
        String tag = ReflectionHelpers.getField(source, "tag");
        synchronized (session) {
            session.projections.put(tag, ReflectionHelpers.callInstanceMethod(projection, "retain"));
        }
        // The display goes when the projection stops.
        VirtualDisplay[] display = new VirtualDisplay[1];
        platform.registerCallback(new android.media.projection.MediaProjection.Callback() {
            @Override
            public void onStop() {
                if (display[0] != null) display[0].release();
            }
        }, Engine.main);
        display[0] = platform.createVirtualDisplay("screen-" + tag, metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, source.getInputSurface(), null, null);
        return source;
    }

    @Implementation
    protected AudioDevice createSystemAudioSource(long handle, Context context, @ClassName(PROJECTION) Object projection) {
        Engine.Session session = Engine.session(handle);
        if (session == null) return null;
        String tag = session.newTag(Device.Descriptor.DeviceType.SYSTEM_AUDIO);
        try {
            AudioDevice device = ReflectionHelpers.callConstructor(
                    (Class<AudioDevice>) Class.forName("com.amazonaws.ivs.broadcast.SystemAudioSource"),
                    ClassParameter.from(Class.forName(PROJECTION), projection),
                    ClassParameter.from(String.class, tag), ClassParameter.from(long.class, handle));
            synchronized (session) {
                session.devices.put(tag, device);
            }
            return device;
        } catch (ClassNotFoundException e) {
            throw new LinkageError(e.toString(), e);
        }
    }

    @Implementation
    protected void startImpl(long handle, String url, String streamKey) {
        Engine.Session session = Engine.session(handle);
        if (session == null) return;
        if (!Engine.validEndpoint(url, streamKey)) {
            session.setState(BroadcastSession.State.ERROR);
            session.post(l -> l.onError(Engine.error(Engine.ERROR_INVALID_PARAMETER,
                    "Invalid endpoint or stream key: " + url)));
            return;
        }
        // Both states are posted at once and no connection is made, unlike the SDK, which reaches
        // CONNECTED only after it has connected to the ingest server.
        session.setState(BroadcastSession.State.CONNECTING);
        session.setState(BroadcastSession.State.CONNECTED);
    }

    @Implementation
    protected void stopImpl(long handle) {
        Engine.Session session = Engine.session(handle);
        if (session != null && session.state != BroadcastSession.State.DISCONNECTED) {
            session.setState(BroadcastSession.State.DISCONNECTED);
        }
    }

    @Implementation
    protected boolean sendTimedMetadata(long handle, String metadata) {
        Engine.Session session = Engine.session(handle);
        // Reports success whenever the session is connected but sends nothing, where the SDK puts
        // the metadata into the outgoing stream.
        return session != null && session.state == BroadcastSession.State.CONNECTED;
    }

    /** The mixed output's preview, sized by the configured video size. */
    @Implementation
    protected ImagePreviewView getPreview(long handle, Context context, float width, float height, int aspectMode) {
        Engine.Session session = Engine.session(handle);
        if (session == null) return null;
        BroadcastConfiguration.Vec2 size = session.config.video.getSize();
        return ShadowImagePreviewView.create(context, handle, size.x, size.y, width, height, aspectMode);
    }

    /** With no network to measure, the test recommends the session's own configuration. */
    @Implementation
    protected BroadcastSessionTest recommendedVideoSettingsImpl(long handle, String url, String streamKey, double seconds) {
        Engine.Session session = Engine.session(handle);
        if (session == null || !Engine.validEndpoint(url, streamKey)) return null;
        BroadcastSessionTest test = new BroadcastSessionTest();
        BroadcastSessionTest.Result result = ReflectionHelpers.callConstructor(BroadcastSessionTest.Result.class,
                ClassParameter.from(double.class, 1.0),
                ClassParameter.from(BroadcastConfiguration[].class, new BroadcastConfiguration[]{session.config.changing(c -> c)}));
        Engine.main.postDelayed(() -> ReflectionHelpers.callInstanceMethod(test, "onResult",
                ClassParameter.from(BroadcastSessionTest.Result.class, result)), (long) (seconds * 1000));
        return test;
    }

    static <T> T construct(Class<T> type, Class<?>[] types, Object... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[types.length];
        for (int i = 0; i < types.length; i++) {
            params[i] = ClassParameter.from((Class<Object>) types[i], args[i]);
        }
        return ReflectionHelpers.callConstructor(type, params);
    }
}
