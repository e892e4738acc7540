package model

import com.google.gson.JsonElement
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One chat message: the one message model of the project (the files also name it
 * `models.ChatAttachment`, `messages.ChatAttachment` and `chatmodels.ChatAttachment`).
 * The chat store keeps it whole; the chat server sends and takes it in the same shape.
 */
class ChatAttachment(
    var messageId: String = "",
    var chatId: String = "",
    var senderId: String? = null,
    var senderName: String? = null,
    /** The message's text (a caption for a file). */
    var message: String? = null,
    var type: MessageType = MessageType.Text,
    var status: MessageOrder = MessageOrder.Sending,
    /** When it was written, in ms. */
    var createdTime: Long = System.currentTimeMillis(),
) {
    /** The message this one replies to, if any. */
    var threadId: String? = null
    var media: MessageMedia? = null
    var format: MessageFormat? = null
    var source: MessageSource? = null
    var isPinned: Boolean = false
    var isDelivered: Boolean = false
    var isRead: Boolean? = false
    /** A draft is kept on this device only, until it is sent or discarded. */
    var isDraft: Boolean = false
    /** Upload progress of the message's file, 0-100. */
    var progress: Int = 0
    /** Reaction codes, one per reaction. */
    var reactions: MutableList<String> = mutableListOf()

    fun messageType(): MessageType = type

    enum class MessageType(val stringValue: String) {
        Text("text"),
        Image("image"),
        Video("video"),
        RequestLog("request_log"),
        WidgetInputEmail("widget_input_email"),
        WidgetInputName("widget_input_name"),
        WidgetMultiSelect("widget_multiselect"),
        WidgetSingleSelection("widget_singleselect"),
        WidgetVideo("widget_video"),
    }

    /** A message's sending state (the files also call it `MessageStatus`). */
    enum class MessageOrder { Sending, Uploading, Sent, Failure }

    /** Where a message is shown or comes from. */
    enum class MessageSource { Chat, Notification }

    /** A format code: for a message its text format, for a reaction its emoji. */
    data class MessageFormat(val code: String)

    /** A chat setting: a name and its value. */
    data class ChatSetting(val name: String, val value: String?)

    /** What describes a message's file. */
    open class MessageExtra(
        var fileName: String? = null,
        var size: Long = 0,
        var contentType: String? = null,
        /** Where the chat server serves the file. */
        var url: String? = null,
    )

    /** A message's file as the message carries it. */
    class MessageMedia(
        fileName: String? = null,
        size: Long = 0,
        contentType: String? = null,
        url: String? = null,
    ) : MessageExtra(fileName, size, contentType, url)

    /** A part added to a message (e.g. a form's choices). */
    class AttachmentPart

    // ---- Members the chat message view holders (app.chat.holders) read ----

    /** The message this one replies to, as the reply shows it. */
    var replyInfo: ReplyInfo? = null
    /** The local copy of the message's file, once downloaded. */
    var localMedia: LocalMedia? = null
    /** An input message's field (email, name). */
    var inputConfig: InputConfig? = null
    /** Whether the visitor may still answer this message (inputs, options). */
    var isInteractive: Boolean = false
    /** The chat's feedback, on its feedback message. */
    var feedback: Feedback? = null
    /** A widget message's display card (image, video) and input card (options). */
    var meta: Meta? = null
    var moderation: Moderation? = null
    /** Whether the sender took the message back. */
    var recalled: Boolean? = false

    /** When it was written, as the rows show it ("14:05"). */
    val timeText: String
        get() = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(createdTime))

    class ReplyInfo(var messageId: String? = null, var senderName: String? = null, var text: String? = null)

    /** A downloaded file: where, how many bytes, and for audio its length in ms and as text. */
    class LocalMedia(
        var filePath: String? = null,
        var downloadedSize: Long = 0,
        var totalSize: String? = null,
        var statusText: String? = null,
    )

    class InputConfig(var input: Input? = null, var image: Image? = null) {
        class Input(var placeholder: String? = null, var value: String? = null, var errorMessages: List<String>? = null)

        class Image(var url: String? = null)
    }

    class Feedback(var rating: Int? = null, var comment: String? = null)

    class Meta(var displayCard: DisplayCard? = null, var inputCard: InputCard? = null)

    class DisplayCard(var image: String? = null, var media: CardMedia? = null, var type: MessageType? = null)

    class CardMedia(var thumbnail: String? = null, var url: String? = null)

    /** A widget's options (texts, or objects with "id" and "text") and how many may be chosen (0: any). */
    class InputCard(var options: JsonElement? = null, var maxSelection: Int = 0)

    class Moderation(var type: Type? = null) {
        enum class Type { ContentModerationWaring, ContentModerationClose, ContentModerationBlock }
    }
}
