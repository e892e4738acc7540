package app.chat

import app.data.ConversationsRepository

/**
 * Archives selected chats.
 */
class ArchiveChatsUseCase(
    private val conversationsRepository: ConversationsRepository,
) {
    /**
     * Archives the given chats.
     *
     */
    suspend fun archiveChats(chatIds: List<String>) = conversationsRepository.archiveChats(chatIds)
}
