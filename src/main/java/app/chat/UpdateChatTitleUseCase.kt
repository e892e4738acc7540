package app.chat

import app.data.ConversationsRepository

/**
 * Updates the title of a chat.
 */
class UpdateChatTitleUseCase(
    private val conversationsRepository: ConversationsRepository,
) {
    /**
     * Updates a chat title.
     *
     * @param chatId Target chat id.
     * @param title The new title of the chat.
     */
    suspend fun updateChatTitle(chatId: String, title: String) =
        conversationsRepository.updateChatTitle(chatId, title)
}
