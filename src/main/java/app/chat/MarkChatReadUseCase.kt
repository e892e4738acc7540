package app.chat

import app.data.ConversationsRepository

/**
 * Marks a chat as read.
 */
class MarkChatReadUseCase(
    private val conversationsRepository: ConversationsRepository,
) {
    /**
     * Marks a chat as read.
     *
     * @param chatId Target chat id.
     */
    fun markChatRead(chatId: String) =
        conversationsRepository.markChatRead(chatId)
}
