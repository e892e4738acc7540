package app.chat

import app.data.ConversationsRepository

/**
 * Observes the conversations provided by the repository.
 */
class ObserveConversationsUseCase(
    private val conversationsRepository: ConversationsRepository,
) {
    /**
     * Observes the conversations.
     */
    fun observeConversations() = conversationsRepository.observeConversations()
}
