// Stand-in for the broadcast SDK's native engine (libbroadcastcore): SurfaceSource's native
// methods, as a Robolectric shadow. It keeps the buffer size for the source's previews.
package broadcastcore;

import android.content.Context;

import com.amazonaws.ivs.broadcast.BroadcastConfiguration;
import com.amazonaws.ivs.broadcast.Device;
import com.amazonaws.ivs.broadcast.ImagePreviewView;
import com.amazonaws.ivs.broadcast.SurfaceSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = SurfaceSource.class, isInAndroidSdk = false)
public class ShadowSurfaceSource {
    @RealObject
    private SurfaceSource realSource;
    private int bufferWidth;
    private int bufferHeight;

    /** No encoding: a new frame is dropped. */
    @Implementation
    protected void surfaceUpdated(long handle) {
    }

    @Implementation
    protected void setBufferSize(long handle, int width, int height) {
        bufferWidth = width;
        bufferHeight = height;
    }

    /** No encoding: the output is not rotated. */
    @Implementation
    protected void setHandsetRotation(long handle, float radians) {
    }

    /** The preview of this source alone, sized by its buffer, else its descriptor, else the video size. */
    @Implementation
    protected ImagePreviewView getPreview(long handle, Context context, float width, float height, int aspectMode) {
        Engine.Session session = Engine.session(handle);
        if (session == null) return null;
        Device.Descriptor descriptor = realSource.getDescriptor();
        BroadcastConfiguration.Vec2 size = session.config.video.getSize();
        float w = bufferWidth > 0 ? bufferWidth : descriptor.pixelWidth > 0 ? descriptor.pixelWidth : size.x;
        float h = bufferHeight > 0 ? bufferHeight : descriptor.pixelHeight > 0 ? descriptor.pixelHeight : size.y;
        return ShadowImagePreviewView.create(context, handle, w, h, width, height, aspectMode);
    }
}
