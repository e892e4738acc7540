/*
 * Builds a fake phone under Robolectric for the broadcast screen: shadow cameras, granted
 * permissions, a Wi-Fi network whose connected state can be flipped, a USB microphone and a
 * screen-capture grant backed by a proxy projection. phone is meant to run before open, so that
 * everything is in place when setup() starts the activity. Callers then drive the screen, using
 * settle to run main-thread tasks and poll a condition, and viewModel to read the model the screen
 * uses.
 */
package com.velsarex.velsarex_cms

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.media.AudioDeviceInfo
import android.media.AudioPort
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.util.Range
import android.util.Size
import androidx.lifecycle.ViewModelProvider
import com.velsarex.velsarex_cms.viewModel.BroadcastViewModel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.time.Duration

/** The phone the broadcast app runs on under Robolectric: its cameras, permissions and network. */
object BroadcastRig {
    /**
     * Robolectric's current application, cast to the app's App class; any other application class
     * makes this cast throw.
     */
    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** Two cameras (0 back, 1 front), camera and microphone granted unless [grant] is false, online. */
    fun phone(grant: Boolean = true) {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        online(true)
    }

    /**
     * Registers a camera with the shadow CameraManager under id. It starts from empty
     * characteristics and sets a facing, sensor orientation 90, frame-rate ranges 15–30 and 30–30,
     * and output sizes 1920x1080 and 1280x720, so the two cameras from phone differ only in
     * facing.
     */
    fun addCamera(id: String, facing: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
        shadow.set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1920, 1080)).addOutputSize(Size(1280, 720)).build()
        )
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera(id, characteristics)
    }

    /**
     * Replaces the active network with a Wi-Fi NetworkInfo that is always marked available;
     * connected sets both the detailed state and the connected flag, so online(false) gives
     * DISCONNECTED and not connected.
     */
    fun online(connected: Boolean) {
        val state = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, connected)
        )
    }

    /** Opens the broadcast screen with its two extras, as the app is started. */
    fun open(key: String, endpoint: String): ActivityController<BroadCastActivity> =
        Robolectric.buildActivity(
            BroadCastActivity::class.java,
            Intent(app, BroadCastActivity::class.java).putExtra("BroadCastKey", key).putExtra("BroadCastEndpoint", endpoint)
        ).setup()

    /** A USB microphone as the audio service lists it. */
    fun usbMicrophone(): AudioDeviceInfo {
        // The builder gives a USB-type device, and its hidden port is then edited by reflection:
        // ROLE_SOURCE marks it as an input, and the rate, channel-mask and format arrays are set
        // empty.
        val info = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()
        val port = ReflectionHelpers.getField<Any>(info, "mPort")
        ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SOURCE)
        for (field in listOf("mSamplingRates", "mChannelMasks", "mChannelIndexMasks", "mFormats")) {
            ReflectionHelpers.setField(port, field, IntArray(0))
        }
        return info
    }

    /** The result of a granted screen-capture request: it holds the system's projection token. */
    fun captureGrant(): Intent {
        // Proxy that answers every IMediaProjection call with true for boolean returns, 0 for int
        // returns and null for anything else, void included.
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when (method.returnType) { Boolean::class.javaPrimitiveType -> true; Int::class.javaPrimitiveType -> 0; else -> null }
        } as IMediaProjection
        // AIDL's asInterface asks a binder for its local interface first, so this binder hands the
        // proxy straight to whoever reads the token.
        val token = object : Binder() {
            override fun queryLocalInterface(descriptor: String): IInterface = projection
        }
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
    }

    /**
     * Keyed on the app's store, so each call returns the same BroadcastViewModel instance while
     * that store is not cleared.
     */
    val viewModel: BroadcastViewModel get() = ViewModelProvider(app).get(BroadcastViewModel::class.java)

    /** Lets [ms] of main-thread time pass, then waits until [done] (session work runs on its own thread). */
    fun settle(ms: Long = 0, done: () -> Boolean = { true }): Boolean {
        // idleFor moves the main looper's clock forward by ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Up to 500 rounds of idle, check and 10 ms sleep, about five seconds; with the default
        // done this returns true after one idle, and false means done never held.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }
}
