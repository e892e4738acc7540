package app.util

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Simple implementation of [ViewModelProvider.Factory] that will contain only the code
 * required to create a ViewModel.
 */
class CreatorViewModelFactory<T>(
    private val creator: () -> T
) : ViewModelProvider.Factory {
    override fun <VM : ViewModel> create(modelClass: Class<VM>): VM {
        // modelClass is ignored, so creator must produce the requested ViewModel type or the
        // unchecked cast fails later.
        @Suppress("UNCHECKED_CAST") //NOSONAR
        return creator() as VM
    }
}
