/*
 * Wraps a native session handle with calls that add, remove and list mixer slots, bind devices to
 * slots and animate slot transitions. Slot names are checked with validateSlotName before any
 * native call, and invalid names return false or an empty array. Each call first passes
 * checkThread a flag: true for bind, unbind and transition, false for the rest. Each transition
 * gets the next transaction id, and a completion stored under that id runs when onComplete
 * receives it.
 */
package com.amazonaws.ivs.broadcast;

import java.util.HashMap;

// The Mixer allows for dynamic updates of the mixer and stream configuration.
@SuppressWarnings("unused")
public class Mixer {
    private long sessionHandle;
    private TypedLambda<Boolean> checkThread;
    /**
     * The next id to hand out: the first transition uses 0, the next uses 1, and so on, whether or
     * not a completion was given.
     */
    private long transactionId;
    /**
     * An entry is removed after its runnable returns, and onComplete ignores ids that have no
     * entry.
     */
    private HashMap<Long, Runnable> completion;

    Mixer(long sessionHandle, TypedLambda<Boolean> checkThread) {
        this.sessionHandle = sessionHandle;
        this.checkThread = checkThread;
        this.transactionId = 0;
        this.completion = new HashMap<>();
    }

    private String[] getSlotBindings(String slotName) {
        if (!BroadcastConfiguration.validateSlotName(slotName)) {
            return new String[]{};
        }
        checkThread.op(false);
        String[] result = getSlotBinding(sessionHandle, slotName);
        // A null from native code becomes an empty array, so callers always get an array.
        if (result == null) {
            result = new String[]{};
        }
        return result;
    }

    private void onComplete(long transaction) {
        Runnable handler = completion.get(transaction);
        if (handler != null) {
            handler.run();
            completion.remove(transaction);
        }
    }

    private native boolean addSlot(long sessionHandle, BroadcastConfiguration.Mixer.Slot slot);
    private native BroadcastConfiguration.Mixer.Slot[] getSlots(long sessionHandle);
    private native boolean bind(long sessionHandle, String device, int deviceType, String slotName);
    private native boolean unbind(long sessionHandle, String device);
    private native String[] getSlotBinding(long sessionHandle, String slotName);
    private native String getDeviceBinding(long sessionHandle, String deviceName);
    private native boolean removeSlot(long sessionHandle, String slotName);
    private native boolean transition(long sessionHandle,
                                      String slotName,
                                      BroadcastConfiguration.Mixer.Slot source,
                                      double duration,
                                      long transactionId);

    public boolean addSlot(BroadcastConfiguration.Mixer.Slot slot) {
        checkThread.op(false);
        return addSlot(sessionHandle, slot);
    }

    public boolean bind(Device device, String slotName) {
        if (!BroadcastConfiguration.validateSlotName(slotName)) {
            return false;
        }
        checkThread.op(true);
        // Native code receives the device's tag and the ordinal of its descriptor type; for CAMERA
        // that is 1.
        return bind(sessionHandle, device.getTag(), device.getDescriptor().type.ordinal(), slotName);
    }

    public String getDeviceBinding(Device device) {
        checkThread.op(false);
        return getDeviceBinding(sessionHandle, device.getTag());
    }

    public BroadcastConfiguration.Mixer.Slot[] getSlots() {
        checkThread.op(false);
        return getSlots(sessionHandle);
    }

    public boolean removeSlot(String slotName) {
        if (!BroadcastConfiguration.validateSlotName(slotName)) {
            return false;
        }
        checkThread.op(false);
        return removeSlot(sessionHandle, slotName);
    }

    public boolean transition(String slotName, BroadcastConfiguration.Mixer.Slot source, double duration, Runnable completion) {
        if (!BroadcastConfiguration.validateSlotName(slotName)) {
            return false;
        }
        if (completion != null)
            this.completion.put(transactionId, completion);
        checkThread.op(true);
        // The post-increment passes the current id and then advances the counter, so no two
        // transitions share an id.
        return transition(sessionHandle, slotName, source, duration, transactionId++);
    }

    public boolean unbind(Device device) {
        checkThread.op(true);
        return unbind(sessionHandle, device.getTag());
    }
}
