/*
 * Adds a reaction to a message in a chat by passing both ids and the reaction to the repository.
 */
package messages

import model.ChatAttachment
import repository.MessagesRepository
import response.ChatResponse
import common.EmptyResponse

/**
 * Use case for sending reactions to messages.
 */
class ReactionSender(
    private val messagesRepository: MessagesRepository
) {
    /**
     * The reaction is typed as ChatAttachment.MessageFormat, the same type MediaMessageSender uses
     * for format, and the payload is nullable.
     */
    suspend fun addReaction(
        chatId: String,
        messageId: String,
        reaction: ChatAttachment.MessageFormat
    ): ChatResponse<EmptyResponse?> {
        return messagesRepository.addReaction(
            chatId = chatId, 
            messageId = messageId, 
            reaction = reaction
        )
    }
}
