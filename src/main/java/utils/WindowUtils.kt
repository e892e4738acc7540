package utils

import android.app.Activity
import android.view.View

/** Window helpers of the chat screens. */
object WindowUtils {
    /** Shows the status and navigation bars, or hides them for a full-screen view. */
    @Suppress("DEPRECATION")
    fun setSystemUiVisible(activity: Activity?, visible: Boolean) {
        activity?.window?.decorView?.systemUiVisibility = if (visible) {
            View.SYSTEM_UI_FLAG_VISIBLE
        } else {
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
}
