package app.util

import android.app.Activity
import android.app.Dialog
import android.util.Log
import android.view.View
import android.view.Window
import app.databinding.ErrorDialogBinding
import digital.signage.software.editor.R
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * SupervisorJob keeps one failed launch from cancelling its siblings. These scopes are never
 * cancelled, so jobs outlive any Activity.
 */
private val backgroundScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
private val mainScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

/**
 * Launches a task in background using a supervisor scope
 */
fun launchIo(block: suspend CoroutineScope.() -> Unit): Job {
    // Uncaught failures are only logged here instead of reaching the thread's default handler.
    val handler = CoroutineExceptionHandler { _, exception ->
        Log.d("AmazonIVS", "Coroutine failed ${exception.localizedMessage}")
    }
    // Runs on Dispatchers.Default, not Dispatchers.IO.
    return backgroundScope.launch(handler, block = block)
}

/**
 * Launches a task in main scope using a supervisor scope
 */
fun launchMain(block: suspend CoroutineScope.() -> Unit): Job {
    val handler = CoroutineExceptionHandler { _, exception ->
        Log.d("AmazonIVS", "Coroutine failed ${exception.localizedMessage}")
    }
    return mainScope.launch(handler, block = block)
}

/**
 * Shows an error message for user
 *
 * @param title Title to show
 * @param message String to show
 */
fun Activity.showErrorDialog(title: String, message: String) {
    val messageBoxBinding = ErrorDialogBinding.inflate(layoutInflater)
    val dialog = Dialog(this)
    // Window features must be requested before setContentView, or Android throws.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    // Back press and outside touches do not close it; only the OK button does.
    dialog.setCancelable(false)
    dialog.setContentView(messageBoxBinding.root)
    messageBoxBinding.title.text = getString(R.string.error_happened_template, title)
    messageBoxBinding.message.text = message
    messageBoxBinding.okButton.setOnClickListener {
        dismissDialog(dialog, it)
    }
    dialog.show()
}

/**
 * Dismisses the error dialog when its button is clicked
 * @param dialog Dialog to hide
 */
private fun dismissDialog(dialog: Dialog, view: View) {
    Log.d("GGGGGGG", "Onclick") //NOSONAR
    dialog.dismiss()
}
