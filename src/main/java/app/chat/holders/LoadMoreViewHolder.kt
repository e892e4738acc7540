/*
 * Draws a load-more row: two gradient lines, a rounded background built from the accent color, and
 * a text that gives way to a spinner when tapped. bindMessage stores the message to pass along and
 * puts the row back in its text state. A tap switches to the spinner and hands that message to the
 * listener's onLoadMoreRequested. The listener is captured by the click lambda in init rather than
 * kept as a field.
 */
package app.chat.holders

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ProgressBar
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.ViewIds
import countrycodes.ThemeUtil
import helpers.setRoundedBackground
import listeners.MessageActionListener
import model.ChatAttachment
import ui.UiUtil

/**
 * Shows either the "load more" text or a spinner in its place; both start hidden or shown
 * according to showLoadMoreText and showLoader.
 */
internal class LoadMoreViewHolder(
    private val view: View,
    listener: MessageActionListener?
) : RecyclerView.ViewHolder(view) {

    private val leftLine: View = view.findViewById(ViewIds.left_line)
    private val rightLine: View = view.findViewById(ViewIds.right_line)
    private val loadMoreBG: View = view.findViewById(ViewIds.load_more_background)
    private val loadMoreText: View = view.findViewById(ViewIds.text_load_more)
    private val loader: ProgressBar = view.findViewById(ViewIds.loader)
    /**
     * Null until bindMessage runs; a tap before then shows the spinner but sends no request.
     */
    private var message: ChatAttachment? = null

    fun bindMessage(message: ChatAttachment) {
        this.message = message
        // A recycled holder may still show the spinner from an earlier tap, so binding always
        // returns to the text state.
        showLoadMoreText()
    }

    init {
        val normalColor = ThemeUtil.resolveColor(view.context, ColorIds.load_more_line_color)

        // The same color with alpha set to 0, so each gradient changes only opacity and never hue.
        val transparentColor = ColorUtils.setAlphaComponent(normalColor, 0)

        // Both lines fade out towards the outer edges
        val gdLeft = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(transparentColor, normalColor)
        )
        leftLine.background = gdLeft

        val gdRight = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(normalColor, transparentColor)
        )
        rightLine.background = gdRight

        loadMoreBG.setRoundedBackground(
            UiUtil.dpToPx(8f),
            0,
            UiUtil.dpToPx(1.5f),
            ThemeUtil.resolveColor(view.context, ColorIds.accent_color),
            false
        )

        loadMoreText.setOnClickListener {
            // Taps are ignored once the holder no longer has an adapter position.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                showLoader()
                message?.let {
                    listener?.onLoadMoreRequested(it)
                }
            }
        }
    }

    // The spinner is hidden by tinting it transparent
    fun showLoadMoreText() {
        loader.indeterminateTintList =
            ColorStateList.valueOf(Color.TRANSPARENT)
        loadMoreText.visibility = View.VISIBLE
    }

    fun showLoader() {
        loader.indeterminateTintList =
            ColorStateList.valueOf(ThemeUtil.resolveColor(view.context, ColorIds.accent_color))
        // INVISIBLE rather than GONE keeps the text's space in the layout while the spinner shows.
        loadMoreText.visibility = View.INVISIBLE
    }
}
