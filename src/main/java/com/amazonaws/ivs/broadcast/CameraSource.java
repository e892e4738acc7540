/*
 * Lists the device's Camera2 cameras as Device.Descriptor records, reports cameras as they come
 * and go, and streams one chosen camera into the input surface inherited from SurfaceSource. Both
 * the static listing and the availability callback build records through getDescriptor, which
 * reads each camera's characteristics to pick a capture size and a sensor rotation. Streaming is
 * asynchronous: open requests the camera, onOpened stores it and runs setupSession, and
 * onConfigured sets auto control and a frame-rate range and then starts the repeating request. The
 * stopping flag, guarded by the instance lock, lets release and camera errors close a device even
 * if it finishes opening afterwards.
 */
package com.amazonaws.ivs.broadcast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class CameraSource extends SurfaceSource {
    /**
     * Set once in the constructor; open uses its deviceId, and onConfigured reads the frame-rate
     * ranges from its cameraCharacteristics.
     */
    private Device.Descriptor deviceDescriptor;
    private Handler handler;

    private CameraDevice device;
    /**
     * Set by safelyCloseDevice and not cleared anywhere in this class, so after a release or a
     * camera failure, any device that later reports onOpened is closed by setupSession instead of
     * being streamed.
     */
    private boolean stopping = false;
    /**
     * Created in setupSession and finished in onConfigured, which adds the control mode and
     * frame-rate range before building the repeating request.
     */
    private CaptureRequest.Builder captureBuilder;
    private CameraCaptureSession captureSession;

    CameraSource(Device.Descriptor deviceDescriptor,
                 Context context, Surface surface, SurfaceTexture texture, Handler handler,
                 String tag, long handle) {
        super(context, surface, texture, handler, tag, handle);

        this.deviceDescriptor = deviceDescriptor;
        this.handler = handler;

        shouldRotateOnConfigurationChanges = true;
    }

    /**
     * Builds a descriptor for each id the camera service reports and drops ids whose
     * characteristics cannot be read. An empty id list yields an empty array, and a
     * CameraAccessException from getCameraIdList propagates to the caller.
     */
    static Device.Descriptor[] getCameraDevices(Context context) throws CameraAccessException {
        CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);

        PackageManager pm = context.getPackageManager();
        // This is only a warning: the full id list below is still read and used.
        if (pm != null && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_EXTERNAL))
            Logging.w("External cameras are not supported on this device, not listing USB devices");

        String[] ids = manager.getCameraIdList();

        ArrayList<Device.Descriptor> descriptorList = new ArrayList<Device.Descriptor>();
        for (String deviceId : ids) {
            Device.Descriptor descriptor = getDescriptor(deviceId, manager);
            if (descriptor != null)
                descriptorList.add(descriptor);
        }

        return descriptorList.toArray(new Device.Descriptor[0]);
    }

    /**
     * Returns null instead of throwing when any step fails, so callers can skip that camera.
     */
    @SuppressLint("DefaultLocale")
    private static Device.Descriptor getDescriptor(String deviceId, CameraManager manager) {
        Device.Descriptor.StreamType[] streams = { Device.Descriptor.StreamType.IMAGE };
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(deviceId);
            // Unboxing a missing LENS_FACING value throws NullPointerException, which the catch
            // turns into a null result; any facing other than front or back maps to UNKNOWN.
            int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            Device.Descriptor.Position position =
                    (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) ? Device.Descriptor.Position.FRONT :
                            (lensFacing == CameraCharacteristics.LENS_FACING_BACK) ? Device.Descriptor.Position.BACK :
                                    Device.Descriptor.Position.UNKNOWN;

            Device.Descriptor descriptor = new Device.Descriptor();

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] availableSizes = map.getOutputSizes(SurfaceTexture.class);
            // A camera with no SurfaceTexture output sizes cannot feed this source, so it is not
            // listed.
            if (availableSizes == null) return null;

            // Pick the largest size closest to 16:9, capped at 1920x1080 pixels
            Size bestSize = new Size(1, 1);
            float bestAspect = 1f;
            // A size replaces the current best only if it is at least as close to 16:9, has at
            // least as many pixels, and stays within 2,073,600 pixels. For 640x480, 1280x720,
            // 1920x1080 and 3840x2160 in that order, 640x480 beats the 1x1 start, then 1280x720
            // and 1920x1080 each win, and 3840x2160 exceeds the cap, leaving 1920x1080. If nothing
            // qualifies, 1x1 with aspect 1 is reported.
            for (Size size : availableSizes) {
                float aspect = (float)size.getWidth() / size.getHeight();
                int pixels = size.getWidth() * size.getHeight();
                if (Math.abs(1.7777778F - aspect) <= Math.abs(1.7777778F - bestAspect) &&
                        pixels >= bestSize.getWidth() * bestSize.getHeight() &&
                        pixels <= 2.0736E06F) {
                    bestAspect = aspect;
                    bestSize = size;
                }
            }
            Logging.d(String.format("Using size %dx%d (%f)", bestSize.getWidth(), bestSize.getHeight(), bestAspect));

            descriptor.deviceId = deviceId;
            descriptor.streams = streams;
            descriptor.position = position;
            // Uses the Position enum name, for example "Camera FRONT".
            descriptor.friendlyName = "Camera " + descriptor.position.toString();
            descriptor.urn = "camera:" + deviceId;
            descriptor.cameraCharacteristics = characteristics;
            descriptor.type = Device.Descriptor.DeviceType.CAMERA;
            descriptor.pixelWidth = bestSize.getWidth();
            descriptor.pixelHeight = bestSize.getHeight();
            // requireNonNull turns a missing orientation into a NullPointerException, which is
            // caught below; the value is stored in degrees as the camera service reports it.
            descriptor.rotation = Objects.requireNonNull(characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
            return descriptor;
        } catch (CameraAccessException | IllegalArgumentException | AssertionError | NullPointerException e) {
            Logging.w(String.format("Exception getting camera characteristics for %s", deviceId), e);
            return null;
        }
    }

    /**
     * Notifications arrive on the given handler; the returned callback must be kept and passed to
     * unregisterDeviceListener to stop them.
     */
    static CameraManager.AvailabilityCallback registerDeviceListener(
            Context context, Handler handler, DevicesChangedCallback callback) {
        CameraManager.AvailabilityCallback cb = new CameraManager.AvailabilityCallback() {
            @Override
            public void onCameraAvailable(String cameraId) {
                super.onCameraAvailable(cameraId);

                // Each camera that becomes available is described in full; if that fails, nothing
                // is reported.
                Device.Descriptor descriptor = CameraSource.getDescriptor(cameraId,
                        (CameraManager)context.getSystemService(Context.CAMERA_SERVICE));
                if (descriptor != null)
                    callback.devicesAdded(new Device.Descriptor[]{descriptor});
            }

            @Override
            public void onCameraUnavailable(String cameraId) {
                super.onCameraUnavailable(cameraId);

                // An unavailable camera gets only its id, urn and type, using the same "camera:"
                // plus id urn format as getDescriptor, since its characteristics are not read
                // here.
                Device.Descriptor descriptor = new Device.Descriptor();
                descriptor.deviceId = cameraId;
                descriptor.urn = "camera:" + cameraId;
                descriptor.type = Device.Descriptor.DeviceType.CAMERA;
                callback.devicesRemoved(new Device.Descriptor[]{descriptor});
            }

        };
        ((CameraManager)context.getSystemService(Context.CAMERA_SERVICE)).registerAvailabilityCallback(cb, handler);
        return cb;
    }

    /**
     * Synchronized with setupSession, so the stopping flag and the device field change together.
     * It is called from release, from onDisconnected and, through the handler, from onError.
     * Closing the CameraDevice also ends its capture session.
     */
    private synchronized void safelyCloseDevice() {
        stopping = true;

        captureSession = null;
        if (device != null) {
            device.close();
            device = null;
        }
    }

    private native void setHandsetRotation(long handle, float rotation);

    private synchronized void setupSession() throws CameraAccessException {
        // If the source was released between the open request and onOpened, the device that
        // has just opened is closed instead of set up.
        if (stopping) {
            safelyCloseDevice();
            return;
        }

        // The input surface is both this request's target and the session's only output.
        captureBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        Surface surface = getInputSurface();
        captureBuilder.addTarget(surface);
        device.createCaptureSession(Collections.singletonList(surface), sessionStateCallback, null);
    }

    static void unregisterDeviceListener(Context context, CameraManager.AvailabilityCallback callback) {
        ((CameraManager)context.getSystemService(Context.CAMERA_SERVICE)).unregisterAvailabilityCallback(callback);
    }

    /**
     * A failed configuration is only logged, which leaves the camera open with no repeating
     * request.
     */
    private final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Logging.e("Camera Configuration failed");
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            captureSession = session;

            try {
                captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                Range<Integer>[] range = deviceDescriptor.cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                // The search starts at 1-15 fps, and a candidate wins only if its span is at least
                // the current span and its upper bound is higher. For [15,15], [7,30], [30,30],
                // [15,30], only [7,30] wins (span 23); [15,30] then fails with span 15. If no
                // range qualifies, 1-15 is requested.
                Range<Integer> best = new Range<>(1, 15);
                for (Range<Integer> candidate : range) {
                    int bestDistance = Math.abs(best.getUpper() - best.getLower());
                    int candDistance = Math.abs(candidate.getUpper() - candidate.getLower());
                    if (candDistance >= bestDistance && candidate.getUpper() > best.getUpper()) {
                        best = candidate;
                    }
                }
                Logging.d(String.format("Using fps range %d->%d", best.getLower(), best.getUpper()));
                captureBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, best);
                // Any failure in this block, including a null range array, is caught and logged,
                // leaving the session configured with no repeating request.
                session.setRepeatingRequest(captureBuilder.build(), null, handler);
            } catch (Exception e) {
                Logging.e("Caught " + e);
            }

        }
    };

    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Logging.d("Camera disconnected");
            safelyCloseDevice();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Logging.e(String.format("Camera error %d", error));
            // Unlike onDisconnected, the close is posted to the handler instead of run inline.
            handler.post(() -> safelyCloseDevice());
        }

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // Stored before setupSession so that its stopping check can close this device.
            device = cameraDevice;
            try {
                setupSession();
            } catch (CameraAccessException e) {
                Logging.d("CameraCaptureSession " + "Caught exception " + e.toString());
            }
        }
    };

    @Override
    public Device.Descriptor getDescriptor() {
        return deviceDescriptor;
    }

    @Override
    @SuppressLint("MissingPermission")
    int open() {
        CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        try {
            manager.openCamera(deviceDescriptor.deviceId, cameraStateCallback, handler);
            return 0;
        } catch (CameraAccessException e) {
            return -1;
        }
    }

    @Override
    void release() {
        super.release();
        safelyCloseDevice();
    }

    @Override
    public synchronized void setRotation(float radians) {
        setHandsetRotation(getHandle(), radians);
    }
}
