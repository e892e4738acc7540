package app.util

import android.content.Context
import android.util.Log
import com.amazonaws.ivs.broadcast.BroadcastSession
import com.amazonaws.ivs.broadcast.Device
import digital.signage.software.editor.R

/**
 * Returns the number of cameras reported by the broadcast SDK.
 */
fun Context.countCameras(): Int =
    BroadcastSession.listAvailableDevices(this).filter {
        // Each call queries the SDK afresh, so counts reflect devices present at call time.
        it.type == Device.Descriptor.DeviceType.CAMERA
    }.size

/**
 * Returns the number of microphones reported by the broadcast SDK.
 */
fun Context.countMicrophones(): Int =
    BroadcastSession.listAvailableDevices(this).filter {
        it.type == Device.Descriptor.DeviceType.MICROPHONE
    }.size

/**
 * Builds display labels for all available cameras.
 *
 * @return A list of camera labels, in the order of [sortedCameras].
 */
fun Context.cameraLabels(): List<String> =
    sortedCameras()
        .map { device ->
            getString(
                R.string.txt_camera_device_template,
                device.deviceId,
                device.position,
            )
        }
        .also {
            Log.d("tag", it.toString())
        }

/**
 * Builds display labels for all available microphones.
 *
 * @return A list of microphone labels, in the order of [sortedMicrophones].
 */
fun Context.microphoneLabels(): List<String> =
    sortedMicrophones()
        .map {device ->
            getString(
                R.string.txt_microphone_device_template,
                device.deviceId,
                device.position,
            )
        }
        .also {
            Log.d("tag", it.toString())
        }

/**
 * Retrieves the camera at a specific index of [sortedCameras].
 *
 * @param index Zero-based entry position within the camera list.
 * @return Descriptor of the targeted camera.
 */
fun Context.cameraAt(index: Int): Device.Descriptor = sortedCameras()[index]

/**
 * Retrieves the microphone at a specific index of [sortedMicrophones].
 *
 * @param index Zero-based entry position within the microphone list.
 * @return Descriptor of the targeted microphone.
 */
fun Context.microphoneAt(index: Int): Device.Descriptor =
    sortedMicrophones()[index]

/**
 * Orders cameras by their device IDs to provide consistent UI representations.
 *
 * @return A deterministic sorted list of camera descriptors.
 */
fun Context.sortedCameras(): List<Device.Descriptor> =
    BroadcastSession.listAvailableDevices(this)
        .sortedBy { it.deviceId }
        .filter { it.type == Device.Descriptor.DeviceType.CAMERA }

/**
 * Orders microphones by their device IDs to provide consistent UI representations.
 *
 * @return A deterministic sorted list of microphone descriptors.
 */
fun Context.sortedMicrophones(): List<Device.Descriptor> =
    BroadcastSession.listAvailableDevices(this)
        .sortedBy { it.deviceId }
        .filter { it.type == Device.Descriptor.DeviceType.MICROPHONE }

/** Returns {@code true} when the descriptor is attached via USB, Bluetooth or AUX. */
fun Device.Descriptor.isExternal(): Boolean {
    // Any other position counts as not external.
    return position == Device.Descriptor.Position.USB
            || position == Device.Descriptor.Position.BLUETOOTH
            || position == Device.Descriptor.Position.AUX
}
