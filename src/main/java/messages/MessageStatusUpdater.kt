/*
 * Sets a message's status within a chat through the repository, which returns a nullable
 * ChatAttachment payload.
 */
package messages

import model.ChatAttachment
import repository.MessagesRepository
import response.ChatResponse

/**
 * Use case for updating message status.
 */
class MessageStatusUpdater(
    private val messagesRepository: MessagesRepository
) {
    /**
     * The status is typed as ChatAttachment.MessageOrder and passed through as given.
     */
    suspend fun updateMessageStatus(
        messageId: String,
        chatId: String,
        status: ChatAttachment.MessageOrder
    ): ChatResponse<ChatAttachment?> {
        return messagesRepository.updateMessageStatus(
            messageId = messageId, 
            chatId = chatId, 
            status = status
        )
    }
}
