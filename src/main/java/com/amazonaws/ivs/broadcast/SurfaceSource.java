/*
 * Lets an app feed its own frames into a broadcast. The app draws into a Surface backed by a
 * SurfaceTexture, and each new frame is reported to native code through the handle. Size, rotation
 * and preview requests are forwarded to native methods keyed by that same handle. setCheckThread
 * must be called before getTag, either getPreviewView, setSize or isValid; until then checkThread
 * is null and those calls throw NullPointerException.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;

public class SurfaceSource extends ImageDevice {
    /**
     * Shared by all instances and bumped once per descriptor, so each source built in this process
     * gets a distinct id.
     */
    private static int userDeviceIndex;

    private final Device.Descriptor descriptor;
    private final String tag;
    private boolean valid;
    protected boolean shouldRotateOnConfigurationChanges;
    protected long handle;
    protected Context context;
    protected TypedLambda<Boolean> checkThread;
    private final Surface inputSurface;
    private final SurfaceTexture inputSurfaceTexture;

    protected SurfaceSource(Context context, Surface inputSurface, SurfaceTexture inputSurfaceTexture, Handler updateHandler, String userTag, long handle) {
        this.inputSurface = inputSurface;
        this.inputSurfaceTexture = inputSurfaceTexture;
        // The callback runs on updateHandler's thread and reads the handle when a frame arrives,
        // not when it is registered.
        this.inputSurfaceTexture.setOnFrameAvailableListener((sf) -> surfaceUpdated(getHandle()), updateHandler);
        this.handle = handle;
        this.context = context;
        this.tag = userTag;
        this.valid = true;
        this.shouldRotateOnConfigurationChanges = false;
        // Built once per instance, so the id and urn stay fixed for the life of this source.
        this.descriptor = generateDescriptor();
    }

    @Override
    void release() {
        // Only marks the source invalid so isValid reports false; nothing native or
        // surface-related is torn down here.
        valid = false;
    }

    @Override
    int open() {
        return 0;
    }

    protected long getHandle() {
        return handle;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    @Override
    public Device.Descriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public String getTag() {
        // This is the only check here that passes true; the installed lambda decides what the flag
        // means.
        checkThread.op(true);
        return tag;
    }

    private Device.Descriptor generateDescriptor() {
        Device.Descriptor.StreamType[] streams = new Device.Descriptor.StreamType[1];
        streams[0] = Device.Descriptor.StreamType.IMAGE;

        Device.Descriptor descriptor = new Device.Descriptor();
        // The first instance gets deviceId "999" and urn "surface:999", the second "1000" and
        // "surface:1000".
        descriptor.deviceId = Integer.toString(userDeviceIndex++ + 999);
        descriptor.urn = "surface:" + descriptor.deviceId;
        descriptor.streams = streams;
        descriptor.position = Device.Descriptor.Position.UNKNOWN;
        descriptor.friendlyName = "Surface Source";
        descriptor.type = Device.Descriptor.DeviceType.USER_IMAGE;
        return descriptor;
    }

    public ImagePreviewView getPreviewView() {
        checkThread.op(false);
        // Delegates with FIT, so the thread check runs a second time inside the overload.
        return getPreviewView(BroadcastConfiguration.AspectMode.FIT);
    }

    @Override
    public ImagePreviewView getPreviewView(BroadcastConfiguration.AspectMode aspectMode) {
        checkThread.op(false);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The preview is sized to the full display in pixels, and a null result from native code
        // becomes a BroadcastException.
        ImagePreviewView preview = getPreview(handle, context, metrics.widthPixels, metrics.heightPixels, aspectMode.value);
        if (preview == null) {
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }
        return preview;
    }

    public void setSize(int width, int height) {
        checkThread.op(false);
        // Both the texture's producer buffer and the native buffer get the same size, so they
        // agree on frame dimensions.
        inputSurfaceTexture.setDefaultBufferSize(width, height);
        setBufferSize(getHandle(), width, height);
    }

    @Override
    public boolean isValid() {
        checkThread.op(false);
        return valid;
    }

    @Override
    synchronized public boolean willRotateOnConfigurationChanges() {
        return shouldRotateOnConfigurationChanges;
    }

    public synchronized void rotateOnConfigurationChanges(boolean shouldRotateOnConfigurationChanges) {
        this.shouldRotateOnConfigurationChanges = shouldRotateOnConfigurationChanges;
    }

    @Override
    public synchronized void setRotation(float radians) {
        setHandsetRotation(getHandle(), radians);
    }

    void setCheckThread(TypedLambda<Boolean> checkThread) {
        this.checkThread = checkThread;
    }

    private native void surfaceUpdated(long handle);

    private native void setBufferSize(long handle, int width, int height);

    private native void setHandsetRotation(long handle, float radians);

    private native ImagePreviewView getPreview(long handle, Context context, float width, float height, int aspectMode);
}
