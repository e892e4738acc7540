package messages

import model.ChatAttachment
import repository.MessagesRepository
import response.ChatResponse

/**
 * Use case for examining message content and properties.
 */
class MessageInspector(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Gets the body text of a message.
     */
    suspend fun getMessageBody(messageId: String): ChatResponse<String?> {
        // A null body is returned as is inside the response.
        return messagesRepository.getMessageBody(messageId = messageId)
    }
    
    /**
     * Checks if a message matches a specific type.
     */
    suspend fun checkMessageType(
        messageId: String,
        type: ChatAttachment.MessageType
    ): ChatResponse<Boolean> {
        // The repository names this parameter id, so messageId is mapped to it here.
        return messagesRepository.checkMessageType(
            id = messageId, 
            type = type
        )
    }
}
