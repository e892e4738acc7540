package alerts

import android.app.Activity
import android.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows alerts on an activity. */
object AlertHelper {
    /** Shows [message] under [title] with an OK button, on the main thread. */
    suspend fun show(activity: Activity, message: String, title: String? = null) {
        withContext(Dispatchers.Main) {
            AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show()
        }
    }
}
