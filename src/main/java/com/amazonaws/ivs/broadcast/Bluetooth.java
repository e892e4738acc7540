/*
 * Manages a single process-wide Bluetooth SCO audio link for Bluetooth microphones, using static
 * state. startBluetoothSco enables connections. After that, device discovery or activation calls
 * establishScoConnection, which registers a receiver for SCO state broadcasts and starts SCO.
 * teardownScoConnection unregisters that receiver and stops SCO, and it runs when the target
 * device changes, disconnects, reports an error, or stopBluetoothSco is called.
 */
package com.amazonaws.ivs.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Used to create, manage, and stop the bluetooth SCO connections used by bluetooth
 * microphones. Connections are only made after @ref startBluetoothSco() has been called,
 * and @ref stopBluetoothSco() tears them down.
 */
public class Bluetooth {
    /**
     * Updated by the receiver from SCO broadcasts. It is used to skip a reconnect to the same
     * device.
     */
    private static State state = State.DISCONNECTED;
    /**
     * Gate set only by startBluetoothSco and cleared by stopBluetoothSco. While it is false,
     * establishScoConnection does nothing.
     */
    private static boolean userRequestedScoOn = false;
    /**
     * Device the link belongs to. A non-null value means a receiver may be registered and needs a
     * teardown.
     */
    private static String currentDeviceId = null;
    /**
     * At most one receiver exists at a time. It is replaced only after the previous one has been
     * torn down.
     */
    private static BroadcastReceiver receiver;

    private enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    };

    static void establishScoConnection(Context applicationContext, String deviceId) {
        // Only connect if the user has called Bluetooth.startBluetoothSco
        if (!userRequestedScoOn) {
            return;
        }

        if (deviceId.equals(currentDeviceId) && (state == State.CONNECTED || state == State.CONNECTING)) {
            return;
        }

        // Switching to a different device first tears down the old link and its receiver.
        if (currentDeviceId != null) {
            teardownScoConnection(applicationContext);
        }
        currentDeviceId = deviceId;
        state = State.CONNECTING;
        try {
            // Maps SCO broadcast states onto State. An unknown or missing extra (-1) leaves the
            // state unchanged.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    Logging.i("Bluetooth audio SCO changed to " + scoState);
                    switch (scoState) {
                        case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                            state = State.CONNECTED;
                            break;
                        case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                            state = State.DISCONNECTED;
                            break;
                        case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                            state = State.CONNECTING;
                            break;
                        // On an error, the whole link is torn down, which clears currentDeviceId
                        // and unregisters this receiver.
                        case AudioManager.SCO_AUDIO_STATE_ERROR:
                            teardownScoConnection(context);
                            break;
                        default:
                            break;
                    }
                }
            };

            final AudioManager audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
            applicationContext.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));

            Logging.w("Attempting to establish bluetooth connection with " + deviceId);
            audioManager.startBluetoothSco();
        } catch (Exception e) {
            Logging.w("Could not establish bluetooth connection with " + deviceId + ": " + e.toString());
            state = State.DISCONNECTED;
        }
    }

    /**
     * Both activation and discovery go through the same gated connect path.
     */
    static void onBluetoothDeviceActivated(Context applicationContext, Device device) {
        establishScoConnection(applicationContext, device.getDescriptor().deviceId);
    }

    static void onBluetoothDeviceDisconnected(Context applicationContext, Device.Descriptor descriptor) {
        if (descriptor.deviceId.equals(currentDeviceId)) {
            teardownScoConnection(applicationContext);
        }
    }

    static void onNewBluetoothDeviceDiscovered(Context applicationContext, Device.Descriptor descriptor) {
        establishScoConnection(applicationContext, descriptor.deviceId);
    }

    /// Turns bluetooth SCO on and allows bluetooth SCO connections to be established
    /// for bluetooth microphones.
    public static void startBluetoothSco(Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only enables the gate. No connection starts until a device is discovered or activated.
        audioManager.setBluetoothScoOn(true);
        userRequestedScoOn = true;
    }

    /// Terminates any bluetooth SCO connection, turns bluetooth SCO off and stops
    /// further connections from being established.
    public static void stopBluetoothSco(Context context)
    {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Tears down before clearing the gate, so any open link and its receiver are released.
        teardownScoConnection(context);
        audioManager.setBluetoothScoOn(false);
        userRequestedScoOn = false;
    }

    static void teardownScoConnection(Context applicationContext) {
        // Tear down only if a device was requested. Its receiver stays registered after a
        // disconnected update, so that state alone does not skip the teardown.
        if (currentDeviceId == null) {
            return;
        }

        // Kept only for the log line, since the field is cleared first.
        String deviceId = currentDeviceId;
        currentDeviceId = null;
        state = State.DISCONNECTED;

        if (receiver != null) {
            applicationContext.unregisterReceiver(receiver);
            receiver = null;
        }

        final AudioManager audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
        Logging.w("Tearing down bluetooth connection with " + deviceId);
        audioManager.stopBluetoothSco();
    }
}
