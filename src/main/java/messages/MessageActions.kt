/*
 * Collects three suspending message operations on one repository: pinning, changing a message's
 * type and deleting. Each passes its arguments by name and returns the repository's response.
 */
package messages

import model.ChatAttachment
import repository.MessagesRepository
import response.ChatResponse
import common.EmptyResponse

/**
 * Use case for message actions like pinning, deleting, or updating.
 */
class MessageActions(
    private val messagesRepository: MessagesRepository
) {
    /**
     * This method takes the message id first, while deleteMessage takes the chat id first. Callers
     * using positional arguments must mind the order, since both ids are plain strings.
     */
    suspend fun pinMessage(
        messageId: String,
        chatId: String
    ): ChatResponse<EmptyResponse> {
        return messagesRepository.pinMessage(
            messageId = messageId,
            chatId = chatId
        )
    }
    
    suspend fun updateMessageType(
        messageId: String,
        type: ChatAttachment.MessageType
    ): ChatResponse<EmptyResponse> {
        return messagesRepository.updateMessageType(
            messageId = messageId,
            type = type
        )
    }
    
    suspend fun deleteMessage(
        chatId: String,
        messageId: String
    ): ChatResponse<EmptyResponse> {
        return messagesRepository.deleteMessage(
            chatId = chatId,
            messageId = messageId
        )
    }
}
