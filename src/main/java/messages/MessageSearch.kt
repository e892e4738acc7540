package messages

import model.ChatAttachment
import repository.MessagesRepository
import response.ChatResponse
import kotlinx.coroutines.flow.Flow

/**
 * Use case for searching or filtering messages.
 */
class MessageSearch(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Fetches messages since a given message.
     */
    suspend fun fetchMessagesSince(
        lastMessageId: String,
        chatId: String
    ): ChatResponse<List<ChatAttachment>?> {
        // The returned list may be null, and lastMessageId is forwarded unchanged.
        return messagesRepository.fetchMessagesSince(
            lastMessageId = lastMessageId, 
            chatId = chatId
        )
    }
    
    /**
     * Observes messages in a chat.
     */
    fun observeMessagesInChat(
        userId: String?,
        chatId: String
    ): ChatResponse<Flow<List<ChatAttachment>>> {
        // Unlike the other methods here, this does not suspend. A null userId is passed straight
        // through.
        return messagesRepository.observeMessagesInChat(
            userId = userId,
            chatId = chatId
        )
    }
    
    /**
     * Searches messages that match a query.
     */
    suspend fun searchMessages(
        query: String,
        chatId: String,
        type: ChatAttachment.MessageType?
    ): ChatResponse<Flow<List<ChatAttachment>?>> {
        // A null type is forwarded as is. Each list the flow emits may itself be null.
        return messagesRepository.searchMessages(
            query = query, 
            chatId = chatId, 
            type = type
        )
    }
}
