/*
 * Robolectric tests for the broadcast activity and the shared view model it drives, run on a fake
 * phone that BroadcastRig prepares before every test. Each test opens the activity with a key and
 * endpoint through open(), then uses settle to poll until the asynchronous session work shows up
 * in the view model, the attached devices or the UI. Button clicks, connectivity broadcasts,
 * permission and capture results, and lifecycle steps on the controller are the inputs. The
 * assertions check session state, device bindings, drawables, toasts, dialogs and stored
 * credentials.
 */
package com.velsarex.velsarex_cms

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import adapter.DeviceAdapter
import androidx.core.content.ContextCompat
import com.amazonaws.ivs.broadcast.BroadcastSession
import com.amazonaws.ivs.broadcast.Device
import com.amazonaws.ivs.broadcast.ImagePreviewView
import com.amazonaws.ivs.broadcast.SystemCaptureService
import com.velsarex.velsarex_cms.BroadcastRig.app
import com.velsarex.velsarex_cms.BroadcastRig.open
import com.velsarex.velsarex_cms.BroadcastRig.settle
import com.velsarex.velsarex_cms.BroadcastRig.viewModel
import digital.signage.software.editor.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BroadCastActivityTest {
    private val endpoint = "rtmps://ingest.example.test:443/app/"
    private val key = "sk_test_key"

    @Before
    fun phone() = BroadcastRig.phone()

    /**
     * Returns only after the session is broadcasting with at least one camera and a microphone
     * attached, so every test that uses it starts from a live, fully attached session.
     */
    private fun live(): BroadCastActivity {
        val activity = open(key, endpoint).get()
        assertTrue(settle(1000) { viewModel.isBroadcasting && cameraIds().isNotEmpty() && micAttached() })
        return activity
    }

    /**
     * The device ids of attached cameras, used to tell which lens is in use ("0" back, "1" front).
     */
    private fun cameraIds() = viewModel.session!!.listAttachedDevices()
        .filter { it.descriptor.type == Device.Descriptor.DeviceType.CAMERA }.map { it.descriptor.deviceId }

    private fun micAttached() = viewModel.session!!.listAttachedDevices().any { it.descriptor.type == Device.Descriptor.DeviceType.MICROPHONE }

    private fun BroadCastActivity.button(id: Int) = findViewById<Button>(id)

    /**
     * Compares constant states to learn which drawable resource currently backs the view's
     * background.
     */
    private fun View.shows(drawable: Int) =
        background.constantState == ContextCompat.getDrawable(app, drawable)!!.constantState

    @Test
    fun startBuildsComponentOpensFullScreenAndSavesTheKeyAndEndpoint() {
        val activity = open(key, endpoint).get()
        assertNotNull(App.getComponent())
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        val rows = mutableListOf<String>()
        // The credentials are written asynchronously, so the query is repeated until a row exists;
        // exactly one row with id 1 is expected.
        assertTrue(settle {
            activity.cacheProvider.readableDatabase.rawQuery("SELECT id, key, endpoint FROM auth_data", null).use {
                rows.clear()
                while (it.moveToNext()) rows += "${it.getInt(0)} ${it.getString(1)} ${it.getString(2)}"
            }
            rows.isNotEmpty()
        })
        assertEquals(listOf("1 $key $endpoint"), rows)
    }

    @Test
    fun cameraPermissionIsAskedThenGrantStartsAndDenialDoesNot() {
        for (granted in listOf(false, true)) {
            // The permission is denied before each open so that the activity has to ask for it.
            // The same result is then filled in for every requested permission.
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
            val controller = open(key, endpoint)
            val activity = controller.get()
            val request = shadowOf(activity).lastRequestedPermission
            assertTrue(Manifest.permission.CAMERA in request.requestedPermissions)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { result })
            // In the denied pass the condition is true at once, so settle returns without waiting.
            settle(1000) { !granted || viewModel.isBroadcasting }
            assertEquals(granted, viewModel.isBroadcasting)
            assertEquals(granted, viewModel.session != null)
            // The controller is torn down so the next pass opens a fresh activity.
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun broadcastStartsWithCameraMicrophoneAndPreview() {
        val activity = live()
        val session = viewModel.session!!
        val types = session.listAttachedDevices().map { it.descriptor.type }.toSet()
        assertEquals(setOf(Device.Descriptor.DeviceType.CAMERA, Device.Descriptor.DeviceType.MICROPHONE), types)
        // The back camera "0" is the first one attached.
        assertEquals(listOf("0"), cameraIds())
        val preview = activity.findViewById<FrameLayout>(R.id.preview_container)
        assertEquals(1, preview.childCount)
        assertTrue(preview.getChildAt(0) is ImagePreviewView)
        assertEquals(BroadcastSession.State.CONNECTED, viewModel.state)
        assertTrue(viewModel.isLive)
    }

    @Test
    fun micButtonTogglesMute() {
        val activity = live()
        // The microphone's gain is read from its shadow by reflection; it is null while no
        // microphone is attached.
        val gain = {
            viewModel.session!!.listAttachedDevices().firstOrNull { it.descriptor.type == Device.Descriptor.DeviceType.MICROPHONE }
                ?.let { ReflectionHelpers.getField<Float>(Shadow.extract(it), "gain") }
        }
        // The session starts muted with gain 0. Each click flips the mode between 0 and 1 and the
        // gain between 1 and 0.
        assertTrue(viewModel.isMuted)
        assertTrue(settle { gain() == 0f })
        activity.button(R.id.mic_button).performClick()
        assertTrue(activity.button(R.id.mic_button).shows(R.drawable.mic_on_vc))
        assertEquals(Triple(false, 0, 1f), Triple(viewModel.isMuted, viewModel.micMode, gain()))
        activity.button(R.id.mic_button).performClick()
        assertTrue(activity.button(R.id.mic_button).shows(R.drawable.mic_off_vc))
        assertEquals(Triple(true, 1, 0f), Triple(viewModel.isMuted, viewModel.micMode, gain()))
    }

    @Test
    fun cameraSwitchTogglesFrontAndBack() {
        val activity = live()
        // Each click swaps the attached camera and the button icon; two clicks return to camera
        // "0" and index 0.
        activity.button(R.id.camera_switch_button).performClick()
        assertTrue(activity.button(R.id.camera_switch_button).shows(R.drawable.camera_switch_font))
        assertTrue(settle { cameraIds() == listOf("1") })
        activity.button(R.id.camera_switch_button).performClick()
        assertTrue(activity.button(R.id.camera_switch_button).shows(R.drawable.camera_switch_back))
        assertTrue(settle { cameraIds() == listOf("0") })
        assertEquals(0, viewModel.cameraIndex)
    }

    @Test
    fun stopEndsABroadcastThenLeaves() {
        val activity = live()
        // The first click ends the session and disables reconnecting without leaving; only a
        // second click finishes the activity.
        activity.button(R.id.stop_button).performClick()
        assertNull(viewModel.session)
        assertFalse(viewModel.autoReconnect)
        assertFalse(activity.isFinishing)
        activity.button(R.id.stop_button).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun connectivityShowsOnlineAndOfflineEndsAndLeaves() {
        val activity = live()
        // A connectivity broadcast while online shows "Online". Once the rig reports offline, the
        // same broadcast ends the session and finishes the activity.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        settle()
        assertEquals("Online", ShadowToast.getTextOfLatestToast())
        BroadcastRig.online(false)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        settle()
        assertEquals("Offline", ShadowToast.getTextOfLatestToast())
        assertNull(viewModel.session)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sessionErrorOpensTheErrorDialog() {
        // An http endpoint makes the session fail. The dialog title is the template filled with
        // the error type, the message includes the endpoint, and OK dismisses the dialog.
        open(key, "http://not-an-ingest").get()
        assertTrue(settle(1000) { ShadowDialog.getLatestDialog() != null })
        val dialog = ShadowDialog.getLatestDialog()
        val title = dialog.findViewById<TextView>(R.id.title).text.toString()
        assertEquals(app.getString(R.string.error_happened_template, "ERROR_INVALID_PARAMETER"), title)
        assertTrue(dialog.findViewById<TextView>(R.id.message).text.contains("http://not-an-ingest"))
        assertEquals(BroadcastSession.State.ERROR, viewModel.state)
        assertFalse(viewModel.isLive)
        dialog.findViewById<Button>(R.id.ok_button).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun deviceListsAreRefilledWhenTheCountChanges() {
        val activity = live()
        // The adapters are lazy delegates read through their generated field names. An external
        // camera is listed as UNKNOWN, and the USB microphone appears as the second entry.
        BroadcastRig.addCamera("2", android.hardware.camera2.CameraCharacteristics.LENS_FACING_EXTERNAL)
        val cameras = ReflectionHelpers.getField<Lazy<DeviceAdapter>>(activity, "cameraAdapter\$delegate")
        assertTrue(settle { cameras.isInitialized() && cameras.value.count == 3 })
        assertEquals("Camera 2 (UNKNOWN)", cameras.value.getItem(2))
        val usb = BroadcastRig.usbMicrophone()
        shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).addInputDevice(usb, true)
        val microphones = ReflectionHelpers.getField<Lazy<DeviceAdapter>>(activity, "microphoneAdapter\$delegate")
        assertTrue(settle { microphones.isInitialized() && microphones.value.count == 2 })
        assertEquals("Microphone ${usb.id} (USB)", microphones.value.getItem(1))
    }

    /** Robolectric does not see startActivityIfNeeded; this makes it the request for a result it is. */
    @Implements(Activity::class)
    class ShadowStartIfNeeded : ShadowActivity() {
        /**
         * Forwards to startActivityForResult on the real activity and reports true, so the request
         * becomes visible as a started activity for result.
         */
        @Implementation
        protected fun startActivityIfNeeded(intent: Intent, requestCode: Int): Boolean {
            ReflectionHelpers.getField<Activity>(this, "realActivity").startActivityForResult(intent, requestCode)
            return true
        }
    }

    @Test
    @Config(shadows = [ShadowStartIfNeeded::class])
    fun grantedScreenCaptureBuildsNotificationStartsProjectionAndSession() {
        val first = open(key, endpoint)
        settle(1000) { viewModel.isBroadcasting }
        // Binding to the capture service resolves to this instance, so its foreground notification
        // can be checked.
        val service = Robolectric.buildService(SystemCaptureService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SystemCaptureService::class.java), service.onBind(Intent()))
        // The screen opened again over its live session asks for screen capture.
        first.pause().stop()
        val second = open(key, endpoint).get()
        settle(1000)
        val request = shadowOf(second).nextStartedActivityForResult
        // Screen capture is requested with code 0x1000. Granting it attaches a screen source to
        // the running session and posts the notification with the app's broadcast title.
        assertEquals(0x1000, request.requestCode)
        shadowOf(second).receiveResult(request.intent, Activity.RESULT_OK, BroadcastRig.captureGrant())
        assertTrue(settle { viewModel.session!!.listAttachedDevices().any { it.descriptor.type == Device.Descriptor.DeviceType.SCREEN } })
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.broadcast_notification_title), shadowOf(notification).contentTitle)
        assertTrue(viewModel.isBroadcasting)
        assertEquals(1, second.findViewById<FrameLayout>(R.id.preview_container).childCount)
    }

    @Test
    fun leavingEndsASessionThatIsNotLiveAndDestroyStopsSco() {
        val controller = open(key, endpoint)
        settle(1000) { viewModel.isBroadcasting }
        controller.pause()
        // A pause keeps a live session. Once the session has stopped and reconnecting is off, the
        // next pause ends the session and finishes the activity.
        assertNotNull("a live session outlasts a pause", viewModel.session)
        controller.resume()
        viewModel.session!!.stop()
        viewModel.autoReconnect = false
        settle { !viewModel.isLive }
        controller.pause()
        assertNull(viewModel.session)
        assertTrue(controller.get().isFinishing)
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // SCO stays on until destroy turns it off.
        assertTrue(audio.isBluetoothScoOn)
        controller.stop().destroy()
        assertFalse(audio.isBluetoothScoOn)
    }

    @Test
    fun disconnectWhileBroadcastingReconnects() {
        live()
        val session = viewModel.session!!
        // Stopping the session from outside while broadcasting marks it disconnected, and it
        // reconnects on the same session object.
        session.stop()
        assertTrue(settle { viewModel.disconnected.value == true && viewModel.isBroadcasting })
        assertTrue(session === viewModel.session)
    }

    @Test
    fun emptyKeyStartsNothingButStopStillLeaves() {
        // An empty key creates no session, yet the stop button still finishes the activity.
        val activity = open("", endpoint).get()
        settle(1000)
        assertNull(viewModel.session)
        activity.button(R.id.stop_button).performClick()
        assertTrue(activity.isFinishing)
    }
}
