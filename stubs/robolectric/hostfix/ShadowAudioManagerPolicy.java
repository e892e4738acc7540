// Stand-in for the phone's audio service where Robolectric's audio shadow leaves it out: the
// audio policy that playback capture (AudioRecord with an AudioPlaybackCaptureConfiguration)
// registers is accepted and given a registration id, as the audio service does.
package hostfix;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.concurrent.atomic.AtomicInteger;

@Implements(AudioManager.class)
public class ShadowAudioManagerPolicy extends ShadowAudioManager {
    private static final AtomicInteger registrations = new AtomicInteger();

    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        policy.setRegistration("policy-" + registrations.incrementAndGet());
        return AudioManager.SUCCESS;
    }
}
