// Stand-in for the broadcast SDK's native engine (libbroadcastcore), which cannot be had here.
// This file holds the engine's state; the Shadow* classes beside it are the native methods.
// A plain engine: sessions, devices, mixer slots and bindings, listener states. No encoding and
// no network.
package broadcastcore;

import android.os.Handler;
import android.os.Looper;

import com.amazonaws.ivs.broadcast.BroadcastConfiguration;
import com.amazonaws.ivs.broadcast.BroadcastException;
import com.amazonaws.ivs.broadcast.BroadcastSession;
import com.amazonaws.ivs.broadcast.Device;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class Engine {
    /** Error type values as ErrorType.fromInt reads them. */
    static final int ERROR = 0, ERROR_INVALID_PARAMETER = 2;

    static final AtomicLong nextHandle = new AtomicLong(1);
    static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    static final Handler main = new Handler(Looper.getMainLooper());

    /** One native session: its Java object, configuration, devices and mixer. */
    static final class Session {
        final BroadcastSession owner;
        final BroadcastConfiguration config;
        final String id = UUID.randomUUID().toString();
        final Map<String, Device> devices = new ConcurrentHashMap<>(); // tag -> device; read by capture threads
        final List<BroadcastConfiguration.Mixer.Slot> slots = new ArrayList<>();
        final Map<String, String> bindings = new LinkedHashMap<>(); // device tag -> slot name
        final Map<String, Object> projections = new LinkedHashMap<>(); // screen source tag -> retained projection
        BroadcastSession.State state = BroadcastSession.State.DISCONNECTED;
        int nextTag;

        Session(BroadcastSession owner, BroadcastConfiguration config) {
            this.owner = owner;
            this.config = config;
            for (BroadcastConfiguration.Mixer.Slot slot : config.mixer.slots) {
                slots.add(copy(slot));
            }
        }

        synchronized String newTag(Device.Descriptor.DeviceType type) {
            return type.name().toLowerCase() + "-" + (++nextTag);
        }

        BroadcastConfiguration.Mixer.Slot slot(String name) {
            for (BroadcastConfiguration.Mixer.Slot slot : slots) {
                if (slot.getName().equals(name)) return slot;
            }
            return null;
        }

        /** Binds a new device into the first slot preferring its type that has no such input yet. */
        void bindToPreferredSlot(String tag, Device.Descriptor.DeviceType type, boolean image) {
            for (BroadcastConfiguration.Mixer.Slot slot : slots) {
                Device.Descriptor.DeviceType preferred = image ? slot.getPreferredVideoInput() : slot.getPreferredAudioInput();
                if (preferred == type && !hasInput(slot.getName(), image)) {
                    bindings.put(tag, slot.getName());
                    return;
                }
            }
        }

        private boolean hasInput(String slotName, boolean image) {
            for (Map.Entry<String, String> binding : bindings.entrySet()) {
                Device device = devices.get(binding.getKey());
                if (binding.getValue().equals(slotName) && device != null
                        && device.getDescriptor().hasStream(Device.Descriptor.StreamType.IMAGE) == image) {
                    return true;
                }
            }
            return false;
        }

        /** Tells the session's listener (read when the call runs) on the main thread. */
        void post(java.util.function.Consumer<BroadcastSession.Listener> call) {
            main.post(() -> {
                BroadcastSession.Listener listener = ReflectionHelpers.getField(owner, "listener");
                if (listener != null) call.accept(listener);
            });
        }

        void setState(BroadcastSession.State newState) {
            state = newState;
            post(l -> l.onStateChanged(newState));
        }
    }

    static Session session(long handle) {
        return handle == 0 ? null : sessions.get(handle);
    }

    static BroadcastConfiguration.Mixer.Slot copy(BroadcastConfiguration.Mixer.Slot slot) {
        return ReflectionHelpers.callConstructor(BroadcastConfiguration.Mixer.Slot.class,
                ClassParameter.from(BroadcastConfiguration.Mixer.Slot.class, slot));
    }

    static BroadcastException error(int type, String message) {
        return ReflectionHelpers.callConstructor(BroadcastException.class,
                ClassParameter.from(String.class, "Engine"), ClassParameter.from(int.class, type),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, message),
                ClassParameter.from(boolean.class, false));
    }

    /** An ingest endpoint is an rtmp:// or rtmps:// URL with a host, plus a stream key. */
    static boolean validEndpoint(String url, String key) {
        if (url == null || key == null || key.isEmpty()) return false;
        try {
            java.net.URI uri = new java.net.URI(url);
            return ("rtmp".equals(uri.getScheme()) || "rtmps".equals(uri.getScheme()))
                    && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (java.net.URISyntaxException e) {
            return false;
        }
    }

    private Engine() {
    }
}
