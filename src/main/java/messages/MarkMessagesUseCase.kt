/*
 * Passes a batch of message objects and a nullable delivered flag to the repository's marking
 * call.
 */
package messages

import model.ChatAttachment
import repository.MessagesRepository
import response.ChatResponse
import common.EmptyResponse

/**
 * Use case for marking messages as read or delivered.
 */
class MarkMessagesUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * The delivered flag is passed as given, so how null differs from false is left to the
     * repository.
     */
    suspend operator fun invoke(
        messages: List<ChatAttachment>, 
        delivered: Boolean?
    ): ChatResponse<EmptyResponse> {
        return messagesRepository.markMessages(
            messages = messages, 
            delivered = delivered
        )
    }
}
