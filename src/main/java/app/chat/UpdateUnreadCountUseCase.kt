package app.chat

import app.data.ConversationsRepository

/**
 * Updates the unread count of a chat.
 */
class UpdateUnreadCountUseCase (
    private val conversationsRepository: ConversationsRepository,
){
    /**
     * Updates the unread count of a chat.
     *
     * @param chatId Target chat id.
     * @param unreadCount The current quantity of unread messages.
     */
    suspend fun updateUnreadCount(chatId: String, unreadCount: Int?) =
        conversationsRepository.updateUnreadCount(chatId, unreadCount)
}
