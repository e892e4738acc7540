/*
 * Discards drafts through the repository. Invoke takes no arguments, so no chat or message id is
 * passed.
 */
package messages

import repository.MessagesRepository
import response.ChatResponse
import common.EmptyResponse

/**
 * Use case for discarding draft messages.
 */
class DraftCleaner(
    private val messagesRepository: MessagesRepository
) {
    suspend operator fun invoke(): ChatResponse<EmptyResponse> {
        return messagesRepository.discardDrafts()
    }
}
