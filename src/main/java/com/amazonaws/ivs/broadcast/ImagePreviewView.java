/*
 * Shows an externally produced SurfaceTexture in a TextureView and reports size changes,
 * destruction and mirroring to native code under a long handle. release sets the handle to 0, and
 * later calls pass that 0.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

public class ImagePreviewView extends TextureView {
    private long handle;

    ImagePreviewView(Context context, SurfaceTexture texture, long handle) {
        super(context);

        this.handle = handle;
        // The texture is detached from its current GL context before the view takes it over.
        texture.detachFromGLContext();
        setSurfaceTexture(texture);
        setSurfaceTextureListener(surfaceTextureListener);
    }

    synchronized void release() {
        handle = 0;
    }

    private native void surfaceShapeUpdated(long handle, int width, int height);
    private native void surfaceTextureDestroyed(long handle);
    private native void setMirrored(long handle, boolean mirrored);

    protected final SurfaceTextureListener surfaceTextureListener = new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            surfaceShapeUpdated(handle, width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            surfaceTextureDestroyed(handle);
            // Returning false tells TextureView not to release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    public synchronized void setMirrored(boolean mirror) {
        setMirrored(handle, mirror);
    }
}
