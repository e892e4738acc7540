/*
 * Resends a whole message object through the repository rather than looking it up by id.
 */
package messages

import model.ChatAttachment
import repository.MessagesRepository
import response.ChatResponse
import common.EmptyResponse

/**
 * Use case for resending failed messages.
 */
class MessageRetrier(
    private val messagesRepository: MessagesRepository
) {
    /**
     * The enforceSync flag defaults to false and is handed to the repository unchanged.
     */
    suspend operator fun invoke(
        message: ChatAttachment,
        enforceSync: Boolean = false
    ): ChatResponse<EmptyResponse> {
        return messagesRepository.resendMessage(
            message = message,
            enforceSync = enforceSync
        )
    }
}
