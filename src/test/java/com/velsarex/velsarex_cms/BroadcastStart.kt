/*
 * Runs the broadcast screen end to end from the command line. It takes the endpoint and key from
 * system properties, then prints the saved credentials with the key masked, the session state, the
 * preview views and any error dialog. Given a session, it presses the mic and camera-switch
 * buttons, sends a connectivity change and presses stop twice, printing the model after each step.
 */
package com.velsarex.velsarex_cms

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.util.cameraAt
import com.amazonaws.ivs.broadcast.Device
import com.velsarex.velsarex_cms.BroadcastRig.app
import com.velsarex.velsarex_cms.BroadcastRig.settle
import com.velsarex.velsarex_cms.BroadcastRig.viewModel
import digital.signage.software.editor.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The broadcast app's start (not a test): runs the app under Robolectric on a phone with two
 * cameras, opens the broadcast screen with the given endpoint and stream key, and prints what
 * happens. Run: mvn -q test -Dtest=BroadcastStart -Dendpoint=rtmps://... -Dkey=...
 */
@RunWith(RobolectricTestRunner::class)
class BroadcastStart {
    private fun say(line: String) = println("[broadcast] $line")

    /**
     * Shows none when the model has no session, otherwise its state, with the live and
     * broadcasting flags.
     */
    private fun state() = viewModel.let {
        "session ${if (it.session == null) "none" else it.state}, live=${it.isLive}, broadcasting=${it.isBroadcasting}"
    }

    @Test
    fun start() {
        // error throws IllegalStateException with the hint, so a missing property stops the run
        // before any setup.
        val endpoint = System.getProperty("endpoint") ?: error("give the ingest endpoint: -Dendpoint=rtmps://...")
        val key = System.getProperty("key") ?: error("give the stream key: -Dkey=...")
        BroadcastRig.phone()
        val activity = BroadcastRig.open(key, endpoint).get()
        say("opened BroadCastActivity for $endpoint")
        // A second of main-thread time, then polling until broadcasting starts or a dialog shows;
        // if neither does, settle gives up and the run prints whatever state there is.
        settle(1000) { viewModel.isBroadcasting || ShadowDialog.getLatestDialog() != null }
        activity.cacheProvider.readableDatabase.rawQuery("SELECT id, key, endpoint FROM auth_data", null).use {
            // A 12-character key prints as 12 stars, showing that a key was stored without showing
            // it.
            while (it.moveToNext()) say("saved row: id=${it.getInt(0)} key=${"*".repeat(it.getString(1).length)} endpoint=${it.getString(2)}")
        }
        say(state())
        val preview = activity.findViewById<FrameLayout>(R.id.preview_container)
        say("preview attached: ${(0 until preview.childCount).map { preview.getChildAt(it).javaClass.simpleName }}")
        ShadowDialog.getLatestDialog()?.let {
            say("error dialog: ${it.findViewById<TextView>(R.id.title).text} / " +
                    it.findViewById<TextView>(R.id.message).text)
        }
        // Without a session the button steps have nothing to report on.
        if (viewModel.session == null) return
        // Looked up again on each call, because the attached camera changes with the switch.
        val camera = {
            viewModel.session!!.listAttachedDevices().firstOrNull { it.descriptor.type == Device.Descriptor.DeviceType.CAMERA }?.descriptor
        }
        // Each button is pressed twice, so the log shows a first press and a repeat.
        for ((name, id) in listOf("mic" to R.id.mic_button, "mic" to R.id.mic_button,
            "camera switch" to R.id.camera_switch_button, "camera switch" to R.id.camera_switch_button)) {
            activity.findViewById<View>(id).performClick()
            // Waits until the attached camera matches the one at cameraIndex; after a mic press
            // the camera is unchanged, so this holds once the current camera is attached.
            settle { camera()?.deviceId == app.cameraAt(viewModel.cameraIndex).deviceId }
            say("pressed $name: muted=${viewModel.isMuted} micMode=${viewModel.micMode}, " +
                    "camera ${viewModel.cameraIndex} (${camera()?.deviceId} ${camera()?.position})")
        }
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        settle()
        // getTextOfLatestToast gives the last toast shown so far, which may be from before this
        // broadcast, or null if none was shown.
        say("connectivity change: toast ${ShadowToast.getTextOfLatestToast()}")
        activity.findViewById<View>(R.id.stop_button).performClick()
        settle()
        say("pressed stop: ${state()}, screen finishing=${activity.isFinishing}")
        activity.findViewById<View>(R.id.stop_button).performClick()
        settle()
        say("pressed stop again: ${state()}, screen finishing=${activity.isFinishing}")
    }
}
