package model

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
}
