/*
 * Gathers the chat's message operations in one object. Each helper is built lazily on first use
 * around one shared repository, so callers get sending, paging, editing, marking and similar
 * actions without wiring them up. The form-reply functions at the end serve blocking callers:
 * updateStatus and sendMessage wrap suspend work in runBlocking and hold the calling thread until
 * it returns. getLastMessage and the follow-up step in sendMessage go straight to the chat
 * database. sendMessage sends first and only afterwards, when keepWhole is set, patches the stored
 * copy with fields the send leaves out.
 */
package imageviewer

import alerts.AlertHelper
import com.zoho.livechat.android.models.SalesIQChat
import forms.FormResponse
import kotlinx.coroutines.runBlocking
import model.ChatAttachment
import store.ChatDatabase
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.provider.MobilistenInitProvider
import images.ImageFactory
import java.io.File
import messages.ChatCleaner
import messages.ChatSyncer
import messages.ChatUpdater
import messages.DraftCleaner
import messages.MarkMessagesUseCase
import messages.MediaMessageSender
import messages.MessageActions
import messages.MessageEditor
import messages.MessageForwarder
import messages.MessageInspector
import messages.MessagePager
import messages.MessageQueries
import messages.MessageRetrier
import messages.MessageSearch
import messages.MessageStatusUpdater
import messages.MuteController
import messages.ReactionSender
import messages.ReadMarker
import messages.SenderBlocker
import model.ChatAttachment.MessageFormat
import model.ChatAttachment.MessageMedia
import model.ChatAttachment.MessageType

object MessagesUtil {
    /**
     * One repository instance, fetched on first use, is handed to every helper below, so all of
     * them read and write the same underlying state; Kotlin's lazy initializes it once even if
     * several threads reach it first.
     */
    private val messagesRepository: ChatRepository by lazy { ChatRepository.getInstance() }

    val messageRetrier: MessageRetrier by lazy {
        MessageRetrier(messagesRepository)
    }

    val markMessagesUseCase: MarkMessagesUseCase by lazy {
        MarkMessagesUseCase(messagesRepository)
    }

    val messageActions: MessageActions by lazy {
        MessageActions(messagesRepository)
    }

    val chatSyncer: ChatSyncer by lazy {
        ChatSyncer(messagesRepository)
    }

    val messagePager: MessagePager by lazy {
        MessagePager(messagesRepository)
    }

    val messageQueries: MessageQueries by lazy {
        MessageQueries(messagesRepository)
    }

    val messageEditor: MessageEditor by lazy {
        MessageEditor(messagesRepository)
    }

    val messageStatusUpdater: MessageStatusUpdater by lazy {
        MessageStatusUpdater(messagesRepository)
    }

    val reactionSender: ReactionSender by lazy {
        ReactionSender(messagesRepository)
    }

    val messageSearch: MessageSearch by lazy {
        MessageSearch(messagesRepository)
    }

    val readMarker: ReadMarker by lazy {
        ReadMarker(messagesRepository)
    }

    val chatUpdater: ChatUpdater by lazy {
        ChatUpdater(messagesRepository)
    }

    val messageInspector: MessageInspector by lazy {
        MessageInspector(messagesRepository)
    }

    val imageFactory: ImageFactory by lazy {
        // First access requires MobilistenInitProvider.application() to be non-null, or the !!
        // throws. Lazy keeps no value after a failed initializer, so the next access tries again.
        ImageFactory.create(MobilistenInitProvider.application()!!)
    }

    val muteController: MuteController by lazy {
        MuteController(messagesRepository)
    }

    val messageForwarder: MessageForwarder by lazy {
        MessageForwarder(messagesRepository)
    }

    val senderBlocker: SenderBlocker by lazy {
        SenderBlocker(messagesRepository)
    }

    val chatCleaner: ChatCleaner by lazy {
        ChatCleaner(messagesRepository)
    }

    val draftCleaner: DraftCleaner by lazy {
        DraftCleaner(messagesRepository)
    }

    /**
     * Private: only sendMessageCoroutine uses it in this object.
     */
    private val mediaMessageSender: MediaMessageSender by lazy {
        MediaMessageSender(messagesRepository)
    }

    // Tells the user on the current activity that the shared file exceeds the upload size limit.
    private suspend fun shareImageSizeCheck() {
        // With no current activity the alert is skipped and the function returns quietly.
        val activity = ZohoLiveChat.getApplicationManager()?.currentActivity ?: return
        val message = activity.getString(StringIds.uploadSizeLimitExceeded)
        val title = activity.getString(StringIds.alertTitle)
        AlertHelper.show(activity, message, title = title)
    }

    // Sends the message, wrapping the optional attachment in a single-item list.
    private suspend fun sendMessageCoroutine(
        chatID: String,
        message: String?,
        replyToMessageId: String?,
        idempotencyKey: String?,
        visitorNotificationId: String?,
        messageType: MessageType?,
        messageMedia: MessageMedia?,
        messageFormat: MessageFormat?,
        attachment: File?
    ) {
        // Null ids map to empty strings and a null type maps to Text. A call with only chatID and
        // text therefore sends a Text message with empty thread, message and sender ids. A null
        // attachment yields files = null rather than an empty list.
        mediaMessageSender.sendMediaMessage(
            chatID,
            caption = message,
            threadId = replyToMessageId.orEmpty(),
            messageId = idempotencyKey.orEmpty(),
            senderId = visitorNotificationId.orEmpty(),
            type = messageType ?: MessageType.Text,
            extra = messageMedia,
            format = messageFormat,
            files = attachment?.let { listOf(it) }
        )
    }

    // --- Form replies (app.livechat.pex.FormMessageSender calls these from its own thread) ---

    private val chatDatabase: ChatDatabase get() = ChatDatabase.getInstance(MobilistenInitProvider.e())

    /** Sets a stored message's status; returns when done. */
    @JvmStatic
    fun updateStatus(chatId: String, messageId: String, status: ChatAttachment.MessageOrder) {
        // runBlocking holds the calling thread until the update finishes; the updater takes
        // messageId before chatId, the reverse of this function's parameters.
        runBlocking { messageStatusUpdater.updateMessageStatus(messageId, chatId, status) }
    }

    /** The chat's newest stored message, or null. */
    @JvmStatic
    fun getLastMessage(conversationId: String?, chatId: String?): ChatAttachment? {
        // chatId wins over conversationId. With both null the function returns null before
        // touching the database, and an empty message list also gives null.
        return chatDatabase.getMessages(chatId ?: conversationId ?: return null).lastOrNull()
    }

    /**
     * Builds the value without storing it: the numeric id becomes its string form (42 gives "42"),
     * the chat id comes from chat.chid, and meta is assigned to formMeta after construction.
     */
    @JvmStatic
    fun buildMessage(
        chat: SalesIQChat,
        text: String,
        messageId: Long,
        senderId: String,
        senderName: String,
        meta: String?,
        type: ChatAttachment.MessageType,
        status: ChatAttachment.MessageOrder
    ): ChatAttachment = ChatAttachment(messageId.toString(), chat.chid, senderId, senderName, text, type, status).also { it.formMeta = meta }

    /** A form question's meta as a part of its message: null without a field or choices. */
    @JvmStatic
    fun toAttachment(meta: FormResponse.Meta?): ChatAttachment.AttachmentPart? =
        meta?.takeIf { it.field != null || it.suggestions != null }?.let { ChatAttachment.AttachmentPart(it.toString()) }

    /**
     * Sends the message to its chat through [sendMessageCoroutine] and returns when done. With
     * [keepWhole], the stored copy gets back what the send does not carry (sender name, bot mark,
     * meta, added part).
     */
    @JvmStatic
    fun sendMessage(message: ChatAttachment, keepWhole: Boolean) {
        // The attachment argument is null, so only the text with its media and format data goes
        // out; message.messageId is passed as the idempotency key.
        runBlocking {
            sendMessageCoroutine(message.chatId, message.message, message.threadId, message.messageId, message.senderId,
                message.type, message.media, message.format, null)
        }
        // Runs only after runBlocking returns; if the send throws, the exception propagates and
        // the stored copy is not patched. The lookup uses the same messageId that was given to the
        // send.
        if (keepWhole) {
            chatDatabase.updateMessage(message.messageId) {
                it.senderName = message.senderName
                it.isBot = message.isBot
                it.formMeta = message.formMeta
                it.attachmentPart = message.attachmentPart
            }
        }
    }
}
