package messages

import repository.MessagesRepository
import response.ChatResponse
import common.EmptyResponse

/**
 * Use case for synchronizing chat messages with the server.
 */
class ChatSyncer(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Returns the repository's result unchanged; nothing here catches or retries a failure.
     */
    suspend operator fun invoke(chatId: String): ChatResponse<EmptyResponse> {
        return messagesRepository.syncChat(chatId = chatId)
    }
}
