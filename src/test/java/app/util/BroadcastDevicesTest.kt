/*
 * Robolectric tests of the camera and microphone helpers on the application context and of
 * BroadcastViewModel. BroadcastRig.phone() sets up a back and a front camera, and one test adds a
 * USB microphone next to the default one. The checks cover device counts, labels, lookups and
 * isExternal, the view model's reaction to a camera disappearing mid-broadcast, and how the view
 * model scales a screen size into a video size.
 */
package app.util

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import com.amazonaws.ivs.broadcast.BroadcastConfiguration
import com.amazonaws.ivs.broadcast.Device
import com.velsarex.velsarex_cms.BroadcastRig
import com.velsarex.velsarex_cms.BroadcastRig.app
import com.velsarex.velsarex_cms.BroadcastRig.settle
import com.velsarex.velsarex_cms.viewModel.BroadcastViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BroadcastDevicesTest {

    @Test
    fun countsLabelsLookupAndExternalFollowTheListedDevices() {
        BroadcastRig.phone()
        val usb = BroadcastRig.usbMicrophone()
        // Registers the USB microphone as an input, giving two microphones.
        shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).addInputDevice(usb, false)
        assertEquals(2, app.countCameras())
        assertEquals(2, app.countMicrophones())
        assertEquals(listOf("Camera 0 (BACK)", "Camera 1 (FRONT)"), app.cameraLabels())
        // The default microphone is listed with id -1 and type UNKNOWN, the USB one by its own id
        // and type.
        assertEquals(listOf("Microphone -1 (UNKNOWN)", "Microphone ${usb.id} (USB)"), app.microphoneLabels())
        assertEquals(Device.Descriptor.Position.FRONT, app.cameraAt(1).position)
        assertEquals(Device.Descriptor.DEFAULT_ID, app.microphoneAt(0).deviceId)
        assertFalse(app.microphoneAt(0).isExternal())
        assertTrue(app.microphoneAt(1).isExternal())
        assertFalse(app.cameraAt(0).isExternal())
    }

    @Test
    fun viewModelNoticesAChangeInTheNumberOfCameras() {
        BroadcastRig.phone()
        val viewModel = BroadcastViewModel(app)
        viewModel.configureCamera(0, 470, 320)
        viewModel.startBroadcast("rtmps://ingest.example.test/app/", "key")
        // Removing camera 1 during a broadcast sets cameraSizeChanged to true.
        // microphoneSizeChanged stays null because the microphones did not change.
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).removeCamera("1")
        assertTrue(settle { viewModel.cameraSizeChanged.value == true })
        assertEquals(1, app.countCameras())
        assertNull(viewModel.microphoneSizeChanged.value)
    }

    @Test
    fun videoSizeIsTheScreenSizeScaledIntoTheSdkLimits() {
        BroadcastRig.phone()
        val viewModel = BroadcastViewModel(app)
        // Pairs are (height, width), and videoSize prints width x height. 2400 by 1080 is scaled
        // by 0.8 to 1920 by 864, 120 by 100 by 1.6 up to 192 by 160, and 1280 by 720 stays as it
        // is.
        val sizes = listOf(2400 to 1080, 1280 to 720, 120 to 100, 3840 to 2160).map { (height, width) ->
            viewModel.configureCamera(0, height, width)
            viewModel.videoSize.let { "${it.x.toInt()}x${it.y.toInt()}" }
        }
        assertEquals(listOf("864x1920", "720x1280", "160x192", "1080x1920"), sizes)
        // The SDK accepts each of them.
        BroadcastConfiguration().video.setSize(viewModel.videoSize)
    }
}
