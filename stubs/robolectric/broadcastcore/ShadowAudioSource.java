// Stand-in for the broadcast SDK's native engine (libbroadcastcore): AudioSource's native
// methods, as a Robolectric shadow. Appended PCM is measured (peak and RMS, in dBFS, after gain)
// and reported through the source's stats; nothing is encoded.
package broadcastcore;

import com.amazonaws.ivs.broadcast.AudioDevice;
import com.amazonaws.ivs.broadcast.AudioSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(value = AudioSource.class, isInAndroidSdk = false)
public class ShadowAudioSource {
    @RealObject
    private AudioSource realSource;
    private float gain = 1f;
    private AudioDevice.Format format;

    /** The third argument is the byte count and the fourth the timestamp in µs, as the callers pass them. */
    @Implementation
    protected int appendBuffer(long handle, ByteBuffer data, long byteCount, long timestampUs) {
        Engine.Session session = Engine.session(handle);
        if (session == null || !session.devices.containsValue(realSource)) return -1;
        AudioDevice.Format fmt = format != null ? format
                : ReflectionHelpers.<com.amazonaws.ivs.broadcast.Device.Descriptor>getField(realSource, "descriptor").audioFormat;
        ByteBuffer pcm = data.duplicate().order(ByteOrder.nativeOrder());
        int sampleBytes = fmt == AudioDevice.Format.FLOAT32 ? 4 : 2;
        int samples = (int) (byteCount / sampleBytes);
        double peak = 0, sumSquares = 0;
        for (int i = 0; i < samples; i++) {
            double v = (fmt == AudioDevice.Format.FLOAT32 ? pcm.getFloat(i * 4) : pcm.getShort(i * 2) / 32768.0) * gain;
            peak = Math.max(peak, Math.abs(v));
            sumSquares += v * v;
        }
        double rms = samples == 0 ? 0 : Math.sqrt(sumSquares / samples);
        ReflectionHelpers.callInstanceMethod(realSource, "onStats",
                ClassParameter.from(float.class, decibels(peak)), ClassParameter.from(float.class, decibels(rms)));
        return 0;
    }

    private static float decibels(double level) {
        return level <= 0 ? -100f : (float) Math.max(-100, 20 * Math.log10(level));
    }

    @Implementation
    protected void setConfiguration(long handle, int channels, int sampleRate, int inputFormat) {
        this.format = AudioDevice.Format.values()[inputFormat];
    }

    @Implementation
    protected void setGain(long handle, float gain) {
        this.gain = gain;
    }
}
