package app.chat

import app.data.ConversationsRepository

/**
 * Observes chat-related status changes.
 */
class ChatStatusUseCase(
    private val conversationsRepository: ConversationsRepository,
) {
    /**
     * Observes the given status of a chat.
     *
     * @param chatId Target chat id.
     * @param type State being observed.
     */
    fun observeChatStatus(chatId: String, type: ChatState) =
        conversationsRepository.observeChatStatus(chatId, type)

    /**
     * Supported chat status observations.
     */
    enum class ChatState {
        // This is the only defined state, so every observeChatStatus call passes WaitingMessage.
        WaitingMessage,
    }
}
