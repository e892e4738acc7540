// Stand-in for the broadcast SDK's native engine (libbroadcastcore): CameraSource's native
// method, as a Robolectric shadow.
package broadcastcore;

import com.amazonaws.ivs.broadcast.CameraSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CameraSource.class, isInAndroidSdk = false)
public class ShadowCameraSource extends ShadowSurfaceSource {
    /** No encoding: the output is not rotated. */
    @Override
    @Implementation
    protected void setHandsetRotation(long handle, float radians) {
    }
}
