// Stand-in for the broadcast SDK's native engine (libbroadcastcore): Device.Descriptor's native
// device listing, as a Robolectric shadow.
package broadcastcore;

import android.content.Context;

import com.amazonaws.ivs.broadcast.AudioSource;
import com.amazonaws.ivs.broadcast.CameraSource;
import com.amazonaws.ivs.broadcast.Device;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(value = Device.Descriptor.class, isInAndroidSdk = false)
public class ShadowDeviceDescriptor {
    /** The cameras (none if the camera service fails) and then the microphones. */
    @Implementation
    protected static Device.Descriptor[] listAvailableDevices(Context context) {
        List<Device.Descriptor> all = new ArrayList<>();
        try {
            all.addAll(Arrays.asList((Device.Descriptor[]) ReflectionHelpers.callStaticMethod(CameraSource.class,
                    "getCameraDevices", ClassParameter.from(Context.class, context))));
        } catch (RuntimeException e) {
            // CameraAccessException: no cameras listed.
        }
        all.addAll(Arrays.asList((Device.Descriptor[]) ReflectionHelpers.callStaticMethod(AudioSource.class,
                "getAudioDevices", ClassParameter.from(Context.class, context))));
        return all.toArray(new Device.Descriptor[0]);
    }
}
