/*
 * Robolectric tests that drive the broadcast session API against faked Android services: shadow
 * camera manager entries, hand-built audio input ports and a dynamic-proxy media projection.
 * Before each test, two cameras and three audio inputs are registered, and each test then finds
 * them by urn through listAvailableDevices. Sessions come from session(), which waits for device
 * attachment with awaitDeviceChanges and the main looper, then clears the shared events list. As a
 * result, each test sees only the listener callbacks caused by its own calls. States, error types
 * and "+"/"-" urn strings all land in that one ordered list, so assertions compare a mixed
 * sequence.
 */
package com.amazonaws.ivs.broadcast;

import static com.amazonaws.ivs.broadcast.BroadcastConfiguration.AspectMode.*;
import static com.amazonaws.ivs.broadcast.BroadcastSession.State.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.*;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.*;
import android.util.Size;

import com.amazonaws.ivs.broadcast.BroadcastConfiguration.Mixer.Slot;
import com.amazonaws.ivs.broadcast.net.HttpClientFactory;
import com.amazonaws.ivs.broadcast.net.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BroadcastSdkTest {
    /**
     * The accepted ingest endpoint; other tests contrast it with http and ftp URLs that are
     * expected to be rejected.
     */
    private static final String URL = "rtmps://ingest.example.net:443/app/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    /**
     * A synchronized list, so appends from whatever thread delivers a callback do not race with
     * reads on the test thread; sessionErrors makes calls from a second thread.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Incremented by the proxy built in projectionGrant each time stop() reaches it;
     * screenAndSystemAudio reads it to tell when a projection has been ended.
     */
    private int projectionStops;
    private final BroadcastSession.Listener listener = new BroadcastSession.Listener() {
        @Override public void onStateChanged(BroadcastSession.State state) { events.add(state); }
        @Override public void onError(BroadcastException e) { events.add(e.getError()); }
        // Device events are stored as "+urn" or "-urn" strings so they can sit in the same list as
        // states and error types.
        @Override public void onDeviceAdded(Device.Descriptor d) { events.add("+" + d.urn); }
        @Override public void onDeviceRemoved(Device.Descriptor d) { events.add("-" + d.urn); }
    };

    @Before
    public void devices() {
        // listDevices expects this back camera to report 1920x1080 at 90 degrees, so neither the
        // larger 3840x2160 nor the 4032x3024 size is the one reported.
        camera("0", CameraCharacteristics.LENS_FACING_BACK, 90,
                new Size(3840, 2160), new Size(1280, 720), new Size(1920, 1080), new Size(4032, 3024));
        // The front camera is expected to report 1280x960 at 270 degrees.
        camera("1", CameraCharacteristics.LENS_FACING_FRONT, 270, new Size(640, 480), new Size(1280, 960));
        // The built-in mic gets two channel masks and is listed with 2 channels, while the headset
        // gets one mask and is listed with 1. The telephony input with an empty address must not
        // appear in the list at all.
        shadowOf(audio).setInputDevices(Arrays.asList(mic(7, AudioDeviceInfo.TYPE_BUILTIN_MIC, "bottom", 16, 12),
                mic(8, AudioDeviceInfo.TYPE_WIRED_HEADSET, "jack", 16), mic(10, AudioDeviceInfo.TYPE_TELEPHONY, "", 16)));
    }

    @Test
    public void configureBroadcast() {
        // with() hands a fresh configuration to the lambda and keeps whatever the lambda returns.
        BroadcastConfiguration base = BroadcastConfiguration.with(c -> {
            c.video.setSize(1280, 720);
            c.video.setAutoBitrateProfile(BroadcastConfiguration.AutomaticBitrateProfile.FAST_INCREASE);
            c.video.enableTransparency(true);
            c.mixer.slots = new Slot[]{Slot.with(s -> { s.setName("camera"); s.setAspect(FILL); return s; })};
            return c;
        });
        // changing() works on a copy: the asserts below show that base keeps width 1280 and gain
        // 1, while changed gets 1080 and 2. The profile and transparency set on base carry over
        // into the copy.
        BroadcastConfiguration changed = base.changing(c -> { c.video.setSize(1080, 1920); c.mixer.slots[0].setGain(2f); return c; });
        assertEquals(1280, base.video.getSize().x, 0);
        assertEquals(1f, base.mixer.slots[0].getGain(), 0);
        assertEquals(1080, changed.video.getSize().x, 0);
        assertEquals(2f, changed.mixer.slots[0].getGain(), 0);
        assertEquals(BroadcastConfiguration.AutomaticBitrateProfile.FAST_INCREASE, changed.video.getAutoBitrateProfile());
        assertTrue(changed.video.isTransparencyEnabled());
        // A slot given an explicit aspect reports no canvas aspect matching, yet it still follows
        // the canvas size because setSize was never called.
        assertFalse(changed.mixer.slots[0].getMatchCanvasAspectMode());
        assertTrue(changed.mixer.slots[0].getMatchCanvasSize());

        BroadcastConfiguration c = new BroadcastConfiguration();
        c.audio.setBitrate(64_000);
        c.video.setKeyframeInterval(5);
        // Each call must throw IllegalArgumentException. The rejected values sit just past the
        // accepted ones: 1920x1200 is refused although 1080x1920 was taken above, bitrate 160_001
        // and initial bitrate 99_999 are both out of range, and gain 2.01 fails where 2 succeeded.
        // A colour alpha of 1.5 is also refused.
        for (ThrowingRunnable bad : new ThrowingRunnable[]{() -> c.video.setSize(1920, 1200), () -> c.video.setSize(159, 720),
                () -> c.audio.setBitrate(160_001), () -> c.audio.setChannels(3), () -> c.video.setKeyframeInterval(0.5f),
                () -> c.video.setTargetFramerate(61), () -> c.video.setInitialBitrate(99_999),
                () -> c.mixer.slots[0].setGain(2.01f), () -> c.mixer.slots[0].setTransparency(-0.1f),
                () -> c.mixer.slots[0].setFillColor(new BroadcastConfiguration.Vec4(0, 0, 0, 1.5f))}) {
            assertThrows(IllegalArgumentException.class, bad);
        }
        // None of the rejected calls changed anything: the default width of 720 and the values set
        // before the loop are still in place.
        assertEquals(720, c.video.getSize().x, 0);
        assertEquals(64_000, c.audio.getBitrate());
        assertEquals(5f, c.video.getKeyframeInterval(), 0);
    }

    @Test
    public void listDevices() {
        List<String> seen = new ArrayList<>();
        // Each descriptor is formatted as urn and position, followed by WxH@rotation for cameras
        // or sampleRate/channelCount for audio.
        for (Device.Descriptor d : BroadcastSession.listAvailableDevices(app)) {
            seen.add(d.urn + " " + d.position + " " + (d.type == Device.Descriptor.DeviceType.CAMERA
                    ? d.pixelWidth + "x" + d.pixelHeight + "@" + (int) d.rotation : d.sampleRate + "/" + d.channelCount));
        }
        // Cameras are listed first, then microphones. A default "microphone:-1" at 48000/2 is
        // listed even though no port backs it, and the telephony input with id 10 is absent.
        assertEquals(Arrays.asList("camera:0 BACK 1920x1080@90", "camera:1 FRONT 1280x960@270",
                "microphone:-1 UNKNOWN 48000/2", "microphone:7:bottom FRONT 44100/2", "microphone:8:jack AUX 44100/1"), seen);
        assertTrue(find("microphone:-1").isDefault);
    }

    @Test
    public void runSession() {
        BroadcastSession s = session(find("camera:0"), find("microphone:-1"));
        List<Device> attached = s.listAttachedDevices();
        assertTrue(attached.get(0) instanceof CameraSource);
        assertEquals("microphone:-1", attached.get(1).getDescriptor().urn);
        // Connection runs asynchronously; idle() drains the main looper so the listener sees
        // CONNECTING and then CONNECTED.
        s.start(URL, "sk_live_key");
        idle();
        assertEquals(Arrays.asList(CONNECTING, CONNECTED), events);
        assertNotNull(s.getSessionId());
        s.stop();
        idle();
        assertEquals(DISCONNECTED, events.get(2));
        s.release();
        // Release finishes asynchronously, so the test polls isReady; afterwards start throws
        // instead of reporting through the listener.
        waitFor(() -> !s.isReady());
        assertEquals("Not ready", assertThrows(BroadcastException.class, () -> s.start(URL, "k")).getDetail());
    }

    @Test
    public void sessionErrors() throws Exception {
        BroadcastSession s = session();
        // A descriptor with an empty deviceId is rejected synchronously with ERROR_INVALID_STATE,
        // and nothing reaches the listener.
        Device.Descriptor invalid = new Device.Descriptor();
        invalid.deviceId = "";
        invalid.streams = new Device.Descriptor.StreamType[]{Device.Descriptor.StreamType.PCM};
        assertEquals(ErrorType.ERROR_INVALID_STATE, assertThrows(BroadcastException.class, () -> s.attachDevice(invalid)).getError());
        // This is a real camera descriptor pointed at id 9, which no camera registers. Attaching
        // it does not throw; the failure arrives later through the listener.
        Device.Descriptor missing = find("camera:1");
        missing.deviceId = "9";
        s.attachDevice(missing);
        settle(s);
        s.start("http://ingest.example.net/app/", "key");
        s.start(URL, "");
        idle();
        // Bare ERROR here is the State constant from the static import, while error types are
        // written as ErrorType.X. The list therefore interleaves onError and onStateChanged calls
        // caused by the missing camera, the http URL and the empty key.
        assertEquals(Arrays.asList(ErrorType.ERROR, ERROR, ErrorType.ERROR_INVALID_PARAMETER, ERROR, ErrorType.ERROR_INVALID_PARAMETER), events);

        events.clear();
        s.start(URL, "key");
        idle();
        // Calling stop from a thread other than the one that built the session reports
        // ERROR_WRONG_THREAD to the listener, and DISCONNECTED still follows.
        Thread other = new Thread(s::stop);
        other.start();
        other.join();
        idle();
        assertEquals(Arrays.asList(CONNECTING, CONNECTED, ErrorType.ERROR_WRONG_THREAD, DISCONNECTED), events);
        // With no listener, the wrong-thread call throws instead. The one-element array carries
        // the exception out of the other thread so it can be checked for isFatal.
        s.setListener(null);
        BroadcastException[] thrown = new BroadcastException[1];
        other = new Thread(() -> { try { s.getSessionId(); } catch (BroadcastException e) { thrown[0] = e; } });
        other.start();
        other.join();
        assertTrue(thrown[0].isFatal());
    }

    @Test
    public void changeDevices() throws Exception {
        BroadcastSession s = session(find("camera:0"), find("microphone:-1"));
        Device[] replaced = new Device[1];
        // The callback receives the newly attached camera 1. The new camera takes over the
        // "default" mixer slot that camera 0 was bound to.
        s.exchangeDevices(s.listAttachedDevices().get(0), find("camera:1"), d -> replaced[0] = d);
        settle(s);
        idle();
        assertEquals("camera:1", replaced[0].getDescriptor().urn);
        assertEquals("default", s.getMixer().getDeviceBinding(replaced[0]));
        // Exchanging a camera for a microphone throws, and so does exchanging a camera 0 that is
        // no longer attached.
        assertThrows(BroadcastException.class, () -> s.exchangeDevices(replaced[0], find("microphone:7:bottom"), null));
        assertThrows(BroadcastException.class, () -> s.exchangeDevices(find("camera:0"), find("camera:1"), null));
        s.detachDevice(find("microphone:-1"));
        settle(s);
        assertEquals(Collections.singletonList(replaced[0]), s.listAttachedDevices());

        // A camera released before its open callback arrives is closed when it opens.
        s.attachDevice(find("camera:0"));
        s.detachDevice(find("camera:0"));
        // Submitting an empty task to the session's private executor and waiting on it ensures the
        // attach and detach queued before it have both run before the looper delivers the camera's
        // open callback.
        ReflectionHelpers.<ExecutorService>getField(s, "executor").submit(() -> {}).get();
        idle();
        // lastDevice is the shadow camera manager's most recently opened device. Its
        // createCaptureRequest throwing IllegalStateException shows that it was closed.
        CameraDevice opened = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertThrows(IllegalStateException.class, () -> opened.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));

        events.clear();
        // SCO is started before any SCO input exists. Adding the headset then registers a receiver
        // for SCO state updates, and removing the headset unregisters it.
        Bluetooth.startBluetoothSco(app);
        AudioDeviceInfo headset = mic(9, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "AA:BB", 12);
        shadowOf(audio).addInputDevice(headset, true);
        idle();
        assertTrue(scoReceiverRegistered());
        shadowOf(audio).removeInputDevice(headset, true);
        idle();
        assertFalse(scoReceiverRegistered());
        // After a disconnected update, stopping SCO still unregisters the receiver.
        shadowOf(audio).addInputDevice(headset, true);
        idle();
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        idle();
        Bluetooth.stopBluetoothSco(app);
        assertFalse(scoReceiverRegistered());
        // Only the device add and remove callbacks for the headset reach the listener; the SCO
        // state broadcast adds no event.
        assertEquals(Arrays.asList("+microphone:9:AA:BB", "-microphone:9:AA:BB", "+microphone:9:AA:BB"), events);
        s.release();
    }

    @Test
    public void mixer() {
        BroadcastSession s = session(find("camera:0"));
        Mixer m = s.getMixer();
        Device camera = s.listAttachedDevices().get(0);
        Slot pip = Slot.with(x -> { x.setName("pip"); x.setSize(320, 180); return x; });
        assertTrue(m.addSlot(pip));
        // A slot whose name is already present is refused, so the count stays at 2 (default plus
        // pip).
        assertFalse(m.addSlot(pip));
        assertEquals(2, m.getSlots().length);
        assertEquals("default", m.getDeviceBinding(camera));
        assertTrue(m.bind(camera, "pip"));
        // Binding to an empty or unknown slot name returns false and leaves the binding on "pip".
        assertFalse(m.bind(camera, ""));
        assertFalse(m.bind(camera, "absent"));
        assertEquals("pip", m.getDeviceBinding(camera));

        boolean[] done = new boolean[2];
        // The pip transition lasts 0.5 while the default one has duration 0. The first completion
        // callback can therefore only run after looper time advances.
        assertTrue(m.transition("pip", Slot.with(x -> { x.setSize(640, 360); return x; }), 0.5, () -> done[0] = true));
        assertTrue(m.transition("default", pip, 0, () -> done[1] = true));
        assertFalse(m.transition("absent", pip, 0, null));
        idle();
        // Idling without advancing the clock completes only the zero-duration transition.
        assertArrayEquals(new boolean[]{false, true}, done);
        // Transitioning "default" to the pip slot's settings keeps the target slot named
        // "default".
        assertEquals("default", m.getSlots()[0].getName());
        // Advancing 500 ms finishes the pip transition, which then takes the 640x360 size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(done[0]);
        assertEquals(new BroadcastConfiguration.Vec2(640, 360), m.getSlots()[1].getSize());

        assertTrue(m.unbind(camera));
        assertNull(m.getDeviceBinding(camera));
        assertFalse(m.unbind(camera));
        assertTrue(m.removeSlot("pip"));
        assertFalse(m.removeSlot("pip"));
        assertEquals(1, m.getSlots().length);
    }

    @Test
    public void customSources() {
        BroadcastSession s = session(find("microphone:-1"));
        SurfaceSource image = s.createImageInputSource();
        image.setSize(1280, 720);
        assertEquals(Device.Descriptor.DeviceType.USER_IMAGE, image.getDescriptor().type);
        // In NONE mode, the 1280-wide image laid out 640 wide reports an x scale of 2, the ratio
        // of image width to view width.
        assertEquals(2f, scales(image.getPreviewView(NONE), 640, 360)[0], 0.001);

        AudioDevice input = s.createAudioInputSource(1, BroadcastConfiguration.AudioSampleRate.RATE_44100, AudioDevice.Format.INT16);
        assertEquals(44100, input.getDescriptor().sampleRate);
        assertEquals(1, input.getDescriptor().channelCount);
        float[] stats = new float[2];
        input.setStatsCallback((peak, rms) -> { stats[0] = peak; stats[1] = rms; });
        // The direct buffer in native byte order holds two int16 samples: full-scale negative and
        // half scale. Peak is therefore 0 dBFS, and RMS is sqrt((1 + 0.25) / 2) ≈ 0.79, which is
        // about -2.04 dB.
        ByteBuffer pcm = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
        pcm.putShort(0, Short.MIN_VALUE).putShort(2, (short) 16384);
        // appendBuffer returns 0 on success; stats are delivered on the main looper, which is why
        // idle() is needed.
        assertEquals(0, input.appendBuffer(pcm, 4, 0));
        idle();
        assertEquals(0f, stats[0], 0.01);
        assertEquals(-2.04f, stats[1], 0.01);
        // Gain 0.5 halves the peak to 0.5, giving 20·log10(0.5) ≈ -6.02 dB.
        input.setGain(0.5f);
        input.appendBuffer(pcm, 4, 20_000);
        idle();
        assertEquals(-6.02f, stats[0], 0.01);

        // A heap buffer is rejected with -1, as is a length of 5 that exceeds the 4-byte buffer
        // and is not a whole number of 16-bit samples.
        assertEquals(-1, input.appendBuffer(ByteBuffer.allocate(4), 4, 0));
        assertEquals(-1, input.appendBuffer(pcm, 5, 0));
        // An oversized direct buffer is rejected, and so is appending to the attached platform
        // microphone instead of a custom source.
        assertEquals(-1, input.appendBuffer(ByteBuffer.allocateDirect(5_760_001), 5_760_001, 0));
        assertEquals(-1, ((AudioDevice) s.listAttachedDevices().get(0)).appendBuffer(pcm, 4, 0));
        // Three channels are refused with ERROR_INVALID_PARAMETER.
        assertEquals(ErrorType.ERROR_INVALID_PARAMETER, assertThrows(BroadcastException.class, () ->
                s.createAudioInputSource(3, BroadcastConfiguration.AudioSampleRate.RATE_48000, AudioDevice.Format.INT16)).getError());
    }

    @Test
    public void screenAndSystemAudio() {
        BroadcastSession s = session();
        SystemCaptureService service = Robolectric.buildService(SystemCaptureService.class).create().get();
        // Bind requests for SystemCaptureService are routed to this already-created service, so
        // foreground notifications can be read from its shadow.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SystemCaptureService.class), service.onBind(null));
        // Building the notification also creates the "capture" channel.
        Notification notification = s.createServiceNotificationBuilder("capture", "Screen capture", new Intent(app, Activity.class)).build();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("capture"));
        // A null notification fails, as does a class that is not the capture service.
        assertThrows(BroadcastException.class, () -> s.createSystemCaptureSources(projectionGrant(), SystemCaptureService.class, null, null));
        assertThrows(BroadcastException.class, () -> s.createSystemCaptureSources(projectionGrant(), Activity.class, notification, null));

        List<List<Device>> created = new ArrayList<>();
        // The callback receives one list, with the screen source first and system audio second.
        s.createSystemCaptureSources(projectionGrant(), SystemCaptureService.class, notification, created::add);
        idle();
        List<Device> sources = created.get(0);
        assertEquals(Device.Descriptor.DeviceType.SCREEN, sources.get(0).getDescriptor().type);
        assertEquals(Device.Descriptor.DeviceType.SYSTEM_AUDIO, sources.get(1).getDescriptor().type);
        assertSame(notification, shadowOf(service).getLastForegroundNotification());
        // Stopping system capture unbinds the one service connection.
        s.stopSystemCapture();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // Both sources share one projection: detaching the screen leaves it running, and stop
        // reaches it only after system audio is detached too.
        s.detachDevice(sources.get(0));
        settle(s);
        assertEquals(0, projectionStops);
        s.detachDevice(sources.get(1));
        settle(s);
        assertEquals(1, projectionStops);

        // This projection is supplied by the caller rather than created by the session. Detaching
        // its audio source leaves projectionStops at 1, so the session does not stop it.
        android.media.projection.MediaProjection platform = app.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, projectionGrant());
        s.createSystemAudioSource(platform, created::add);
        waitFor(() -> created.size() == 2);
        s.detachDevice(created.get(1).get(0));
        settle(s);
        assertEquals(1, projectionStops);
        s.release();

        // The wrapper is reference counted. A retain followed by a release leaves it running, the
        // final release stops it once, a further release stops nothing, and a retain after that
        // yields no projection.
        MediaProjection owned = new MediaProjection(projectionGrant(), app);
        owned.retain().release();
        assertEquals(1, projectionStops);
        owned.release();
        assertEquals(2, projectionStops);
        owned.release();
        assertNull(owned.retain().getProjection());
    }

    @Test
    public void previews() {
        BroadcastSession s = session(find("camera:0"));
        // The camera's 1920x1080 output rotated by 90 is portrait. Fitted into a square, the x
        // scale is 1080/1920 = 0.5625; FILL widens x to 1 and y becomes 1920/1080 ≈ 1.7778.
        assertArrayEquals(new float[]{0.5625f, 1f}, scales(s.getPreviewView(), 1000, 1000), 0.001f);
        assertArrayEquals(new float[]{1f, 1.7778f}, scales(s.getPreviewView(FILL), 1000, 1000), 0.001f);
        ImagePreviewView camera = ((ImageDevice) s.listAttachedDevices().get(0)).getPreviewView(NONE);
        // The device preview in NONE mode shows 1920x1080 in a 960x540 view at scale 2 on both
        // axes; mirroring negates the x scale.
        assertArrayEquals(new float[]{2f, 2f}, scales(camera, 960, 540), 0.001f);
        camera.setMirrored(true);
        assertEquals(-2f, scales(camera, 960, 540)[0], 0.001f);
        s.release();
        waitFor(() -> !s.isReady());
        // After release, the session preview is unavailable and the detail says so.
        assertEquals("Failed to get preview view", assertThrows(BroadcastException.class, s::getPreviewView).getDetail());
    }

    @Test
    public void recommendedVideoSettings() {
        BroadcastSession s = session();
        BroadcastSessionTest.Result[] result = new BroadcastSessionTest.Result[1];
        // With a duration of 2, a handle comes back at once but the callback waits for looper
        // time. After 1 s no result has arrived; after 2 s progress is 1.0 and the first
        // recommendation is 720 wide.
        assertNotNull(s.recommendedVideoSettings(URL, "key", 2, r -> result[0] = r));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(result[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1.0, result[0].progress, 0);
        assertEquals(720, result[0].recommendations[0].video.getSize().x, 0);
        // An ftp endpoint is refused at once with a null handle.
        assertNull(s.recommendedVideoSettings("ftp://ingest.example.net", "key", r -> result[0] = null));
    }

    @Test
    public void smallRules() {
        // Ten shader resources, es2 and es3 variants of base and each bgra/nv12 conversion pair,
        // must all contain main and end with "}\n". Only the es3 ones start with the GLSL ES 3.00
        // version line.
        for (String name : new String[]{"es2_base", "es2_bgra_bgra", "es2_bgra_nv12", "es2_nv12_nv12", "es2_nv12_bgra",
                "es3_base", "es3_bgra_bgra", "es3_bgra_nv12", "es3_nv12_nv12", "es3_nv12_bgra"}) {
            String shader = Platform.readResource(app, name);
            assertTrue(name, shader.contains("void main()") && shader.endsWith("}\n"));
            assertEquals(name, name.startsWith("es3"), shader.startsWith("#version 300 es\n"));
        }
        // An unknown resource name yields null rather than throwing.
        assertNull(Platform.readResource(app, "es4_base"));
        assertTrue(HttpClientFactory.create(app) instanceof OkHttpClient);

        // Only the outcomes are pinned here: these values yield NEAR_MAXIMUM and HIGH, while zeros
        // with a NaN yield LOW and BAD.
        assertTrue(new TransmissionStats(2e6, 3e6, 0.05, 0.76, 0.75).toString()
                .endsWith(";broadcastQuality=NEAR_MAXIMUM;networkHealth=HIGH"));
        TransmissionStats low = new TransmissionStats(0, 0, 0, 0.01, Double.NaN);
        assertEquals(TransmissionStats.BroadcastQuality.LOW, low.broadcastQuality);
        assertEquals(TransmissionStats.NetworkHealth.BAD, low.networkHealth);
        // The message format is [FATAL|ERR] [source] TYPE (uid - code): detail. The unknown type
        // 99 falls back to ERROR with uid -1, while the six-argument form takes the uid explicitly
        // (5) and maps type 2 to ERROR_INVALID_PARAMETER.
        BroadcastException unknown = new BroadcastException("Session", 99, 42, "boom", true);
        assertEquals("[FATAL] [Session] ERROR (-1 - 42): boom", unknown.getMessage());
        assertEquals("Error is: boom; code=42; uid=-1; source=Session", unknown.toString());
        assertEquals("[ERR] [Engine] ERROR_INVALID_PARAMETER (5 - 1): x", new BroadcastException("Engine", 2, 1, 5, "x", false).getMessage());

        BroadcastSession s = session();
        // At DEBUG the debug line is logged; at ERROR the warning is dropped while the error line
        // still passes. Only messages ending in " line" are compared, so other output under the
        // tag is ignored.
        s.setLogLevel(BroadcastConfiguration.LogLevel.DEBUG);
        Logging.d("debug line");
        s.setLogLevel(BroadcastConfiguration.LogLevel.ERROR);
        Logging.w("warning line");
        Logging.e("error line");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logging.TAG)) {
            if (item.msg.endsWith(" line")) logged.add(item.msg);
        }
        assertEquals(Arrays.asList("debug line", "error line"), logged);
    }

    private BroadcastSession session(Device.Descriptor... devices) {
        // Every session starts from a default configuration and the shared listener, and events is
        // cleared only after attachment settles.
        BroadcastSession s = new BroadcastSession(app, listener, new BroadcastConfiguration(), devices);
        settle(s);
        idle();
        events.clear();
        return s;
    }

    private Device.Descriptor find(String urn) {
        for (Device.Descriptor d : BroadcastSession.listAvailableDevices(app)) {
            if (d.urn.equals(urn)) return d;
        }
        // Fails the test with the missing urn when no listed device matches.
        throw new AssertionError(urn);
    }

    private static void settle(BroadcastSession s) {
        boolean[] done = new boolean[1];
        // The callback is delivered asynchronously, so waitFor pumps the main looper until it
        // arrives.
        s.awaitDeviceChanges(() -> done[0] = true);
        waitFor(() -> done[0]);
    }

    private static void waitFor(BooleanSupplier condition) {
        // A 10-second wall-clock deadline. Each pass drains the main looper so posted callbacks
        // run, and yields so background threads can progress.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
            Thread.yield();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Horizontal and vertical scale of the preview laid out at this size. */
    private static float[] scales(ImagePreviewView view, int width, int height) {
        // Layout must happen first so that the transform reflects this size.
        view.layout(0, 0, width, height);
        float[] values = new float[9];
        view.getTransform(null).getValues(values);
        return new float[]{values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]};
    }

    private boolean scoReceiverRegistered() {
        // True while any registered receiver filters on SCO state updates.
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
    }

    private void camera(String id, int facing, int orientation, Size... sizes) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // Every size given is offered as an output size, from which the SDK chooses the reported
        // one.
        for (Size size : sizes) map.addOutputSize(size);
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, c);
    }

    /** An input device as the audio service lists it. */
    private static AudioDeviceInfo mic(int id, int type, String address, int... channelMasks) {
        // AudioHandle and this AudioDevicePort constructor are hidden platform APIs, reached by
        // reflection. Each port offers 44100 and 96000 Hz and 16-bit PCM, and the public device
        // type is converted to its internal input type.
        Class<Object> handle = (Class<Object>) ReflectionHelpers.loadClass(AudioManager.class.getClassLoader(), "android.media.AudioHandle");
        int[] none = {};
        return new AudioDeviceInfo(ReflectionHelpers.callConstructor(AudioDevicePort.class,
                from(handle, ReflectionHelpers.callConstructor(handle, from(int.class, id))), from(String.class, "mic" + id),
                from(int[].class, new int[]{44100, 96000}), from(int[].class, channelMasks), from(int[].class, none),
                from(int[].class, new int[]{AudioFormat.ENCODING_PCM_16BIT}), from(AudioGain[].class, new AudioGain[0]),
                from(int.class, AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type)), from(String.class, address),
                from(int[].class, none), from(int[].class, none)));
    }

    /** A granted screen capture request's result, holding a projection token. */
    private Intent projectionGrant() {
        // The proxy counts stop() calls. Every other method returns true, 0 or null according to
        // its return type, so platform callers get benign defaults.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("stop")) projectionStops++;
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) 0 : null;
                });
        Bundle extras = new Bundle();
        // Returning the proxy from queryLocalInterface lets the standard AIDL asInterface use it
        // directly instead of building a remote stub.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder() {
            @Override public IInterface queryLocalInterface(String descriptor) { return projection; }
        });
        return new Intent().putExtras(extras);
    }
}
