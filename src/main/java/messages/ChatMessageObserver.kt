/*
 * Hands callers the repository's message stream for one chat without filtering or transforming it.
 */
package messages

import model.Chat
import repository.MessagesRepository
import response.ChatResponse
import kotlinx.coroutines.flow.Flow

/**
 * Use case for observing chat messages.
 */
class ChatMessageObserver(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Not suspending, so the wrapper returns at once, and the caller collects the Flow to receive
     * chat lists.
     */
    operator fun invoke(
        chatId: String
    ): ChatResponse<Flow<List<Chat>>> {
        return messagesRepository.observeChatMessages(
            chatId = chatId
        )
    }
}
