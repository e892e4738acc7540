package base

import androidx.fragment.app.Fragment

/** Base of the chat screens' fragments. */
open class BaseFragment : Fragment() {

    /** Handles a back press; true when it was used. */
    open fun onBackPressed(): Boolean = false
}
