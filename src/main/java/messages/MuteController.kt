/*
 * Changes the muted setting for an author on a target with a single repository call.
 */
package messages

import repository.MessagesRepository
import response.ChatResponse
import common.EmptyResponse

/**
 * Use case for muting or unmuting a message sender.
 */
class MuteController(
    private val messagesRepository: MessagesRepository
) {
    /**
     * The muted flag defaults to null and is forwarded as null, so the repository decides what a
     * null value does.
     */
    suspend operator fun invoke(
        target: String,
        authorId: String,
        muted: Boolean? = null
    ): ChatResponse<EmptyResponse> {
        return messagesRepository.setMessageMuted(
            target = target,
            authorId = authorId,
            muted = muted
        )
    }
}
