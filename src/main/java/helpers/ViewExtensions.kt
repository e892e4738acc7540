package helpers

import android.view.View
import ui.UiUtil
import viewutils.ViewUtil

/** View helpers of the chat views. */
fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

/** A card look: the colour with 8dp rounded corners. */
fun View.setCardBackground(color: Int) {
    ViewUtil.applyRoundedBackground(this, UiUtil.dpToPx(8f), color, 0, 0, false)
}

/** Rounded corners of radius px, a fill (0 for none) and a stroke of strokeWidth px. */
fun View.setRoundedBackground(radius: Int, fillColor: Int, strokeWidth: Int, strokeColor: Int, ripple: Boolean) {
    ViewUtil.applyRoundedBackground(this, radius, fillColor, strokeWidth, strokeColor, ripple)
}
