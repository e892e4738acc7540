/*
 * Blocks a message author for a target within a given section, delegating entirely to the
 * repository.
 */
package messages

import model.ChatAttachment
import repository.MessagesRepository
import response.ChatResponse
import common.EmptyResponse

/**
 * Use case for blocking a message sender.
 */
class SenderBlocker(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Takes authorId before target, the reverse of MuteController. The section is a
     * ChatAttachment.MessageSource, and the payload is nullable.
     */
    suspend operator fun invoke(
        authorId: String,
        target: String,
        section: ChatAttachment.MessageSource
    ): ChatResponse<EmptyResponse?> {
        return messagesRepository.blockSender(
            authorId = authorId,
            target = target,
            section = section
        )
    }
}
