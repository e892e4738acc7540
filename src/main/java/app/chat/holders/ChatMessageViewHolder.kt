/*
 * Binds a text chat message bubble, styling it as sent either by the user or by someone else. bind
 * first lets the base holder do its part, then resets width limits and visibility left over from a
 * recycled item, picks text appearance and time color by sender, and shows the status icon only
 * for the user's own messages. Formatted text is applied through MessageTextHelper; the user's own
 * moderated messages also get a tinted indicator icon, a narrower bubble and secondary-colored
 * text. A long press on the text reports the message to the optional listener.
 */
package app.chat.holders

import android.graphics.PorterDuff
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.StyleIds
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.ui.MessageTextHelper
import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout
import com.zoho.livechat.android.utils.ScreenUtil
import countrycodes.ThemeUtil
import helpers.TextUtils2
import listeners.MessageActionListener
import model.ChatAttachment
import ui.UiUtil

internal class ChatMessageViewHolder(
    view: View,
    isSelf: Boolean,
    private val listener: MessageActionListener?
) : BaseMessageViewHolder(view, isSelf) {


    private val messageLayout: MobilistenFlexboxLayout =
        view.findViewById(ViewIds.siq_message_layout)
    private val textLayout: ConstraintLayout =
        view.findViewById(ViewIds.siq_msg_text_layout)
    private val messageText: TextView = view.findViewById(ViewIds.siq_msg_text)

    init {
        // Init blocks and property initializers run in the order written, so this setup runs as
        // soon as messageText is found, before the fields below exist.
        initMessageText(messageText)
    }

    private val generatedIndicationIcon: ImageView = view.findViewById(ViewIds.generated_indication_icon)

    /**
     * Readable from outside the holder but assigned only here.
     */
    var statusIcon: ImageView = view.findViewById(ViewIds.siq_message_status_icon)
        private set
    private val timeText: TextView = itemView.findViewById(ViewIds.siq_message_timetextview)
    private val statusLayout: ConstraintLayout = itemView.findViewById(ViewIds.siq_message_status_layout)

    init {
        timeText.typeface = UiUtil.typeface()
    }

    override fun bind(chat: SalesIQChat?, message: ChatAttachment) {
        super.bind(chat, message)

        // Both limits subtract 28dp from the base width; for example, if getMaxMessageWidth()
        // returns 800 and dpToPx(28f) returns 56, each limit is 744.
        messageLayout.maxWidth = getMaxMessageWidth() - UiUtil.dpToPx(28f)
        messageText.maxWidth = getMaxMessageWidth() - UiUtil.dpToPx(28f)
        messageText.visibility = View.VISIBLE
        // Reset on every bind because the moderation branch below may have shown the icon for an
        // earlier message in this recycled holder.
        generatedIndicationIcon.visibility = View.GONE

        val formattedText = TextUtils2.formatText(message.message)

        if (isSelf) {
            // setTextAppearance(int) exists from API 23, and older versions need the Context
            // overload. The moderation color further down is set after this call, so it overrides
            // any color the appearance applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                messageText.setTextAppearance(StyleIds.self_message_text_appearance)
            } else {
                messageText.setTextAppearance(messageText.context, StyleIds.self_message_text_appearance)
            }
            timeText.setTextColor(ThemeUtil.resolveColor(timeText.context, ColorIds.self_message_time_color))
            statusIcon.visibility = View.VISIBLE
            // isRead is compared with true, so a null read flag counts as unread.
            updateStatusIcon(statusIcon, message.status, message.isRead == true)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                messageText.setTextAppearance(StyleIds.other_message_text_appearance)
            } else {
                messageText.setTextAppearance(messageText.context, StyleIds.other_message_text_appearance)
            }
            timeText.setTextColor(ThemeUtil.resolveColor(timeText.context, ColorIds.other_message_time_color))
            statusIcon.visibility = View.GONE
        }

        // The 12dp gap goes on the right in right-to-left layouts and on the left otherwise.
        if (ScreenUtil.isRtl()) {
            statusLayout.setPadding(0, 0, UiUtil.dpToPx(12f), 0)
        } else {
            statusLayout.setPadding(UiUtil.dpToPx(12f), 0, 0, 0)
        }

        messageText.typeface = UiUtil.typeface()
        // When formatText returns null, the text, the long-press listener and the time label are
        // all left unchanged in this bind.
        formattedText?.let {
            MessageTextHelper.applyText(messageText, it, isSelf)

            // Moderated messages get an indication icon and muted text
            if (isSelf && message.moderation != null) {
                // Only these three moderation types mark the message; any other type keeps the
                // styling applied above.
                if (message.moderation?.type == ChatAttachment.Moderation.Type.ContentModerationWaring ||
                    message.moderation?.type == ChatAttachment.Moderation.Type.ContentModerationClose ||
                    message.moderation?.type == ChatAttachment.Moderation.Type.ContentModerationBlock
                ) {
                    generatedIndicationIcon.visibility = View.VISIBLE
                    val iconSize = UiUtil.dpToPx(24f)
                    // The bubble gives up 24dp for the icon and the text limit follows it;
                    // continuing the example, 744 minus 48 leaves 696.
                    messageLayout.maxWidth -= iconSize
                    messageText.maxWidth = messageLayout.maxWidth
                    // Only the left padding is fixed at 6dp; the other three sides are copied from
                    // the bubble layout.
                    messageText.setPadding(
                        UiUtil.dpToPx(6f),
                        messageLayout.paddingTop,
                        messageLayout.paddingRight,
                        messageLayout.paddingBottom
                    )
                    if (ScreenUtil.isRtl()) {
                        statusLayout.setPadding(0, 0, UiUtil.dpToPx(12f), 0)
                    } else {
                        statusLayout.setPadding(UiUtil.dpToPx(12f), 0, 0, 0)
                    }
                    messageText.setTextColor(
                        ThemeUtil.resolveColor(
                            messageText.context,
                            android.R.attr.textColorSecondary
                        )
                    )
                    generatedIndicationIcon.setColorFilter(
                        ThemeUtil.resolveColor(
                            generatedIndicationIcon.context,
                            ColorIds.moderation_icon_tint
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                }
            }

            messageText.setOnLongClickListener {
                listener?.onMessageLongPress(message)
                // Returning true consumes the long press so it does not also count as a click.
                true
            }
            timeText.text = message.timeText
        }
    }
}
