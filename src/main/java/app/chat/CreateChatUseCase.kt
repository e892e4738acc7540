package app.chat

import app.data.ConversationsRepository

/**
 * Creates a new chat.
 */
class CreateChatUseCase(
    private val conversationsRepository: ConversationsRepository,
) {
    /**
     * Creates a chat.
     *
     */
    suspend fun createChat(
        title: String,
        description: String,
        isPrivate: Boolean,
        isGroup: Boolean,
        category: String,
        categoryName: String,
        desc: String,
    ) = conversationsRepository.createChat(
        title = title,
        description = description,
        isPrivate = isPrivate,
        isGroup = isGroup,
        desc = desc,
        category = category,
        categoryName = categoryName
    )
}
