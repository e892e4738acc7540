package utils

import androidx.appcompat.widget.Toolbar

/** Toolbar helpers of the chat screens. */
object ToolbarUtils {
    fun setSubtitle(toolbar: Toolbar, subtitle: String) {
        toolbar.subtitle = subtitle
    }
}
