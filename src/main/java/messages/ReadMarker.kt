/*
 * Marks a chat as read up to a given message through the repository's markReadUpTo.
 */
package messages

import repository.MessagesRepository
import response.ChatResponse
import common.EmptyResponse

/**
 * Use case for marking messages as read.
 */
class ReadMarker(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Not suspending, so the repository call runs synchronously on the caller's thread, and
     * updatedAt is a nullable Int passed through unchanged.
     */
    operator fun invoke(
        chatId: String,
        messageId: String,
        updatedAt: Int?
    ): ChatResponse<EmptyResponse?> {
        return messagesRepository.markReadUpTo(
            chatId = chatId,
            messageId = messageId,
            updatedAt = updatedAt
        )
    }
}
