/*
 * Each broadcast makes the receiver read the device's active network and pass the result to the
 * one listener in the companion object, which all instances share; while it is null nothing is
 * reported.
 */
package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Tells the current [listener] whether the device is online each time connectivity changes.
 */
class ConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null, and the == true comparison turns that
        // into false.
        listener?.onConnectivityChanged(manager.activeNetworkInfo?.isConnected == true)
    }

    interface Listener {
        fun onConnectivityChanged(isConnected: Boolean)
    }

    companion object {
        var listener: Listener? = null
    }
}
