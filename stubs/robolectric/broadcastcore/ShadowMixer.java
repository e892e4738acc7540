// Stand-in for the broadcast SDK's native engine (libbroadcastcore): Mixer's native methods, as a
// Robolectric shadow. Slots and device bindings live in the Engine session; a transition takes
// the target slot's settings after its duration and then calls back its completion.
package broadcastcore;

import com.amazonaws.ivs.broadcast.BroadcastConfiguration;
import com.amazonaws.ivs.broadcast.Mixer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps each session's slots as copies in Engine.Session, so callers never hold the stored
 * objects, and keeps bindings as a map from device tag to slot name; both are changed only under
 * the session's lock. A transition here replaces the whole slot at once when its delay on the main
 * looper ends, whereas the SDK's mixer moves the slot's settings gradually over the duration.
 */
@Implements(value = Mixer.class, isInAndroidSdk = false)
public class ShadowMixer {
    @RealObject
    private Mixer realMixer;

    @Implementation
    protected boolean addSlot(long handle, BroadcastConfiguration.Mixer.Slot slot) {
        Engine.Session session = Engine.session(handle);
        if (session == null) return false;
        synchronized (session) {
            if (session.slot(slot.getName()) != null) return false;
            return session.slots.add(Engine.copy(slot));
        }
    }

    @Implementation
    protected BroadcastConfiguration.Mixer.Slot[] getSlots(long handle) {
        Engine.Session session = Engine.session(handle);
        if (session == null) return new BroadcastConfiguration.Mixer.Slot[0];
        synchronized (session) {
            List<BroadcastConfiguration.Mixer.Slot> copies = new ArrayList<>();
            for (BroadcastConfiguration.Mixer.Slot slot : session.slots) copies.add(Engine.copy(slot));
            return copies.toArray(new BroadcastConfiguration.Mixer.Slot[0]);
        }
    }

    @Implementation
    protected boolean bind(long handle, String device, int deviceType, String slotName) {
        Engine.Session session = Engine.session(handle);
        if (session == null) return false;
        synchronized (session) {
            if (session.slot(slotName) == null || !session.devices.containsKey(device)) return false;
            session.bindings.put(device, slotName);
            return true;
        }
    }

    @Implementation
    protected boolean unbind(long handle, String device) {
        Engine.Session session = Engine.session(handle);
        if (session == null) return false;
        synchronized (session) {
            return session.bindings.remove(device) != null;
        }
    }

    @Implementation
    protected String[] getSlotBinding(long handle, String slotName) {
        Engine.Session session = Engine.session(handle);
        if (session == null) return null;
        synchronized (session) {
            if (session.slot(slotName) == null) return null;
            List<String> devices = new ArrayList<>();
            for (Map.Entry<String, String> binding : session.bindings.entrySet()) {
                if (binding.getValue().equals(slotName)) devices.add(binding.getKey());
            }
            return devices.toArray(new String[0]);
        }
    }

    @Implementation
    protected String getDeviceBinding(long handle, String device) {
        Engine.Session session = Engine.session(handle);
        if (session == null) return null;
        synchronized (session) {
            return session.bindings.get(device);
        }
    }

    @Implementation
    protected boolean removeSlot(long handle, String slotName) {
        Engine.Session session = Engine.session(handle);
        if (session == null) return false;
        synchronized (session) {
            BroadcastConfiguration.Mixer.Slot slot = session.slot(slotName);
            if (slot == null) return false;
            session.slots.remove(slot);
            session.bindings.values().removeIf(slotName::equals);
            return true;
        }
    }

    @Implementation
    protected boolean transition(long handle, String slotName, BroadcastConfiguration.Mixer.Slot target,
                                 double duration, long transactionId) {
        Engine.Session session = Engine.session(handle);
        if (session == null || session.slot(slotName) == null) return false;
        BroadcastConfiguration.Mixer.Slot next = Engine.copy(target);
        next.setName(slotName);
        Engine.main.postDelayed(() -> {
            synchronized (session) {
                int index = session.slots.indexOf(session.slot(slotName));
                if (index >= 0) session.slots.set(index, next);
            }
            ReflectionHelpers.callInstanceMethod(realMixer, "onComplete", ClassParameter.from(long.class, transactionId));
        }, (long) (duration * 1000));
        return true;
    }
}
