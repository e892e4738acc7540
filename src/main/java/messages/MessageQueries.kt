package messages

import model.ChatAttachment
import repository.MessagesRepository
import response.ChatResponse
import kotlinx.coroutines.flow.Flow

/**
 * Aggregator use case for various message queries and operations.
 */
class MessageQueries(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Fetches a list of messages from the repository.
     */
    suspend fun fetchMessageList(): ChatResponse<List<ChatAttachment>> {
        return messagesRepository.fetchMessageList()
    }
    
    /**
     * Observes messages from the repository.
     */
    suspend fun observeMessages(): ChatResponse<Flow<List<ChatAttachment>>> {
        // Suspends only to obtain the flow, and the caller collects it.
        return messagesRepository.observeMessages()
    }
    
    /**
     * Sends a new message.
     */
    suspend fun sendMessage(
        text: String,
        to: String,
        enforceSync: Boolean = false
    ): ChatResponse<ChatAttachment?> {
        // enforceSync defaults to false when omitted. The sent message in the response may be
        // null.
        return messagesRepository.sendMessage(
            text = text,
            to = to,
            enforceSync = enforceSync
        )
    }
}
