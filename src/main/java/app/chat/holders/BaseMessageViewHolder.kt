package app.chat.holders

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.DrawableIds
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil
import common.EmptyResponse
import countrycodes.FileDownloadManager
import countrycodes.ThemeUtil
import digital.signage.software.editor.R
import imageviewer.MessagesUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.MessageActionListener
import listeners.WidgetResponseListener
import model.ChatAttachment
import store.ChatDatabase
import ui.UiUtil

/**
 * The base of the chat's message rows. The holders read the side flag it was made with, and its
 * members, under several names; each name below is one line onto one implementation. The flag is
 * true for the visitor's own messages.
 */
open class BaseMessageViewHolder(itemView: View, side: Boolean) : RecyclerView.ViewHolder(itemView) {
    @JvmField protected var leftAlign = side
    @JvmField protected var isSender = side
    @JvmField protected var isSelf = side
    @JvmField protected var isRightSide = side
    @JvmField protected var isSent = side

    private var widgetListener: WidgetResponseListener? = null

    /** Binds the message of the chat into the row; each holder adds its own views. */
    open fun bind(chat: SalesIQChat?, message: ChatAttachment) {}

    fun setWidgetListener(listener: WidgetResponseListener?) {
        widgetListener = listener
    }

    /** The widest a bubble may be: three quarters of the screen, at most 320dp. */
    fun getMaxBubbleWidth(): Int = minOf(itemView.resources.displayMetrics.widthPixels * 3 / 4, UiUtil.dpToPx(320f))
    fun getMaxWidth() = getMaxBubbleWidth()
    fun getMaxMessageWidth() = getMaxBubbleWidth()
    fun getMessageMaxWidth() = getMaxBubbleWidth()
    fun getMaxContentWidth() = getMaxBubbleWidth()
    fun getDefaultMaxWidth() = getMaxBubbleWidth()

    /** The widest a bubble may be beside an avatar (48dp less). */
    fun getImageMaxWidth(): Int = getMaxBubbleWidth() - UiUtil.dpToPx(48f)

    /** A message text: 15sp, its links followed on a tap. */
    fun setupMessageTextView(view: TextView) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        view.movementMethod = LinkMovementMethod.getInstance()
    }
    fun initMessageText(view: TextView) = setupMessageTextView(view)
    fun applyMessageTextStyle(view: TextView) = setupMessageTextView(view)

    /** A bubble with 12dp corners in the theme colour colorAttr. */
    fun applyBubbleBackground(view: View, colorAttr: Int) = applyButtonBackground(view, UiUtil.dpToPx(12f), colorAttr)

    fun applyButtonBackground(view: View, radius: Int, colorAttr: Int) {
        val background = ThemeUtil.createShapeDrawable(GradientDrawable.RECTANGLE, ThemeUtil.getThemeColor(view.context, colorAttr))
        background.cornerRadius = radius.toFloat()
        view.background = background
    }

    /** Sending (or uploading), sent, sent and read, or failed. */
    fun setMessageStatusIcon(icon: ImageView, status: ChatAttachment.MessageOrder?, read: Boolean) {
        icon.setImageResource(
            when {
                status == ChatAttachment.MessageOrder.Failure -> R.drawable.chat_status_failed
                status == ChatAttachment.MessageOrder.Sent && read -> R.drawable.chat_status_read
                status == ChatAttachment.MessageOrder.Sent -> R.drawable.chat_status_sent
                else -> R.drawable.chat_status_sending
            }
        )
    }
    fun setStatusIcon(icon: ImageView, status: ChatAttachment.MessageOrder?, read: Boolean) = setMessageStatusIcon(icon, status, read)
    fun updateStatusIcon(icon: ImageView, status: ChatAttachment.MessageOrder?, read: Boolean) = setMessageStatusIcon(icon, status, read)

    /**
     * The row's time and, beside it, the sender's name (hidden when there is none). A bubble that
     * holds an image or options (plain false) takes the full width beside an avatar.
     */
    fun bindMessageFooter(message: ChatAttachment, plain: Boolean, container: ConstraintLayout, time: TextView, footer: TextView, showTime: Boolean) {
        time.text = message.timeText
        time.visibility = if (showTime) View.VISIBLE else View.GONE
        footer.text = message.senderName
        footer.visibility = if (message.senderName.isNullOrEmpty()) View.GONE else View.VISIBLE
        container.minWidth = if (plain) 0 else getImageMaxWidth()
    }
    fun bindTimeAndFooter(message: ChatAttachment, plain: Boolean, container: ConstraintLayout, time: TextView, footer: TextView, showTime: Boolean) =
        bindMessageFooter(message, plain, container, time, footer, showTime)

    /**
     * A tap on a file's transfer button: a running download is cancelled; a message that failed to
     * send is sent again. Then [done] is told whether that worked, with the message as stored now.
     */
    fun handleAttachmentAction(
        chat: SalesIQChat?,
        message: ChatAttachment,
        actionIcon: ImageView,
        listener: MessageActionListener?,
        done: (Boolean, ChatAttachment) -> EmptyResponse
    ) {
        val downloads = FileDownloadManager.getInstance()
        if (downloads.isDownloading(message.messageId)) {
            downloads.cancel(message.messageId)
            done(true, message)
        } else if (message.status == ChatAttachment.MessageOrder.Failure) {
            actionIcon.setImageResource(DrawableIds.cancelIcon)
            val store = ChatDatabase.getInstance(itemView.context)
            CoroutineScope(Dispatchers.Main).launch {
                val result = withContext(Dispatchers.IO) { MessagesUtil.messageRetrier(message) }
                done(result.isSuccess, store.getMessage(message.messageId) ?: message)
            }
        }
    }
    fun performDownload(
        chat: SalesIQChat?,
        message: ChatAttachment,
        actionIcon: ImageView,
        listener: MessageActionListener?,
        done: (Boolean, ChatAttachment) -> EmptyResponse
    ) = handleAttachmentAction(chat, message, actionIcon, listener, done)

    /** The download button of a file not yet downloaded, in the accent of its side. */
    fun getDefaultFileIcon(context: Context, isSender: Boolean, hasMessage: Boolean): Drawable {
        val accent = if (isSender) {
            if (hasMessage) ColorIds.senderCaptionedAccent else ColorIds.senderAccent
        } else {
            if (hasMessage) ColorIds.receiverCaptionedAccent else ColorIds.receiverAccent
        }
        return LiveChatUtil.changeDrawableColor(context, DrawableIds.downloadIcon, ThemeUtil.getColor(context, accent))
    }
}
