// Stand-in for the broadcast SDK's native engine (libbroadcastcore): ImagePreviewView's native
// methods, as a Robolectric shadow. The engine draws nothing; it fits the source into the view
// by the view's transform (aspect mode, mirroring), as its renderer would place the image.
package broadcastcore;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;

import com.amazonaws.ivs.broadcast.ImagePreviewView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextureView;

@Implements(value = ImagePreviewView.class, isInAndroidSdk = false)
public class ShadowImagePreviewView extends ShadowTextureView {
    @RealObject
    private ImagePreviewView realView;
    private float sourceWidth, sourceHeight, viewWidth, viewHeight;
    private int aspectMode;
    private boolean mirrored;
    private SurfaceTexture texture;

    static ImagePreviewView create(Context context, long handle, float sourceWidth, float sourceHeight,
                                   float viewWidth, float viewHeight, int aspectMode) {
        SurfaceTexture texture = new SurfaceTexture(0);
        ImagePreviewView view = ShadowBroadcastSession.construct(ImagePreviewView.class,
                new Class<?>[]{Context.class, SurfaceTexture.class, long.class}, context, texture, handle);
        ShadowImagePreviewView shadow = Shadow.extract(view);
        shadow.texture = texture;
        shadow.sourceWidth = sourceWidth;
        shadow.sourceHeight = sourceHeight;
        shadow.aspectMode = aspectMode;
        shadow.surfaceShapeUpdated(handle, (int) viewWidth, (int) viewHeight);
        return view;
    }

    @Implementation
    protected void surfaceShapeUpdated(long handle, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        place();
    }

    @Implementation
    protected void surfaceTextureDestroyed(long handle) {
        texture.release();
    }

    @Implementation
    protected void setMirrored(long handle, boolean mirrored) {
        this.mirrored = mirrored;
        place();
    }

    /** Aspect modes: 0 NONE (source pixels as they are), 1 FIT (whole source shown), 2 FILL (view covered). */
    private void place() {
        if (viewWidth <= 0 || viewHeight <= 0 || sourceWidth <= 0 || sourceHeight <= 0) return;
        float scaleX = sourceWidth / viewWidth, scaleY = sourceHeight / viewHeight;
        if (aspectMode != 0) {
            float fit = aspectMode == 1 ? Math.min(viewWidth / sourceWidth, viewHeight / sourceHeight)
                    : Math.max(viewWidth / sourceWidth, viewHeight / sourceHeight);
            scaleX *= fit;
            scaleY *= fit;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(mirrored ? -scaleX : scaleX, scaleY, viewWidth / 2, viewHeight / 2);
        realView.setTransform(matrix);
    }
}
