package base

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Base of the app's screens.
 */
open class BaseActivity : ComponentActivity() {
    private var permissionCallback: ((Boolean) -> Unit)? = null

    // Registered with the activity, before it starts, as the result API requires.
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            permissionCallback?.invoke(result[Manifest.permission.CAMERA] == true)
        }

    /**
     * Asks for the camera (and the microphone, which the broadcast also uses); [callback] gets
     * whether the camera was granted.
     */
    fun requestCameraPermission(callback: (Boolean) -> Unit) {
        permissionCallback = callback
        permissionRequest.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
    }
}
