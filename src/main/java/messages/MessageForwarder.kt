/*
 * Passes a message id and a chat id to the repository's forward call.
 */
package messages

import repository.MessagesRepository
import response.ChatResponse
import common.EmptyResponse

/**
 * Use case for forwarding messages between chats.
 */
class MessageForwarder(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Callers using positional arguments must keep the message id first and the chat id second, as
     * both are plain strings.
     */
    suspend operator fun invoke(
        messageId: String,
        chatId: String
    ): ChatResponse<EmptyResponse> {
        return messagesRepository.forwardMessage(
            messageId = messageId,
            chatId = chatId
        )
    }
}
