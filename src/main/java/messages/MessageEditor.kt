/*
 * Edits a message's text by passing the message id, chat id and body to the repository.
 */
package messages

import repository.MessagesRepository
import response.ChatResponse
import common.EmptyResponse

/**
 * Use case for editing messages.
 */
class MessageEditor(
    private val messagesRepository: MessagesRepository
) {
    /**
     * The body defaults to null and is passed as is, and the result payload is nullable.
     */
    suspend fun editMessageText(
        messageId: String,
        chatId: String,
        body: String? = null
    ): ChatResponse<EmptyResponse?> {
        return messagesRepository.editMessageText(
            messageId = messageId, 
            chatId = chatId, 
            body = body
        )
    }
}
