/*
 * Exposes chat clearing as a suspending callable object that forwards the chat id to the
 * repository and returns its response unchanged.
 */
package messages

import repository.MessagesRepository
import response.ChatResponse
import common.EmptyResponse

/**
 * Use case for clearing a chat conversation.
 */
class ChatCleaner(
    private val messagesRepository: MessagesRepository
) {
    suspend operator fun invoke(chatId: String): ChatResponse<EmptyResponse> {
        return messagesRepository.clearChat(chatId = chatId)
    }
}
