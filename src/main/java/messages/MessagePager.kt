/*
 * Fetches one page of messages for a chat, passing every filter to the repository and returning
 * its MessagePage response.
 */
package messages

import model.MessagePage
import repository.MessagesRepository
import response.ChatResponse

/**
 * Use case for fetching paginated messages.
 */
class MessagePager(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Only the four ids are required. Both timestamp bounds default to null, and previous and
     * lastRead default to false.
     */
    suspend operator fun invoke(
        chatId: String,
        senderId: String,
        messageId: String,
        target: String,
        timestampFrom: Long? = null,
        timestampTo: Long? = null,
        previous: Boolean = false,
        lastRead: Boolean = false
    ): ChatResponse<MessagePage> {
        // The call lists messageId before senderId, reversing this signature, and named arguments
        // keep each value in its slot.
        return messagesRepository.getMessagePage(
            chatId = chatId,
            messageId = messageId,
            senderId = senderId,
            target = target,
            timestampFrom = timestampFrom,
            timestampTo = timestampTo,
            previous = previous,
            lastRead = lastRead
        )
    }
}
