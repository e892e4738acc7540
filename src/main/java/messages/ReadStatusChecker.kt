/*
 * Asks the repository whether one message in a chat is read.
 */
package messages

import repository.MessagesRepository
import response.ChatResponse

/**
 * Use case for checking message read status.
 */
class ReadStatusChecker(
    private val messagesRepository: MessagesRepository
) {
    /**
     * The Boolean comes wrapped in ChatResponse, so callers unwrap it before use.
     */
    suspend fun isMessageRead(
        chatId: String,
        messageId: String
    ): ChatResponse<Boolean> {
        return messagesRepository.isMessageRead(
            chatId = chatId,
            messageId = messageId
        )
    }
}
