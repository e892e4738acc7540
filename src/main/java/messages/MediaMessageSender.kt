/*
 * Sends a media message by passing ten arguments unchanged to the repository. The class adds
 * defaults for the optional ones and does nothing else.
 */
package messages

import model.ChatAttachment
import repository.MessagesRepository
import response.ChatResponse
import java.io.File
import common.EmptyResponse

/**
 * Use case for sending media messages.
 */
class MediaMessageSender(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Only the four ids are required. Caption, extra, format, source and files default to null,
     * and type defaults to Text, so a bare call passes no files and a nullable payload comes back.
     */
    suspend fun sendMediaMessage(
        chatId: String,
        senderId: String,
        messageId: String,
        threadId: String,
        caption: String? = null,
        type: ChatAttachment.MessageType = ChatAttachment.MessageType.Text,
        extra: ChatAttachment.MessageExtra? = null,
        format: ChatAttachment.MessageFormat? = null,
        source: ChatAttachment.MessageSource? = null,
        files: List<File>? = null
    ): ChatResponse<EmptyResponse?> {
        return messagesRepository.sendMediaMessage(
            chatId = chatId,
            senderId = senderId,
            messageId = messageId,
            threadId = threadId,
            caption = caption,
            type = type,
            extra = extra,
            format = format,
            source = source,
            files = files
        )
    }
}
