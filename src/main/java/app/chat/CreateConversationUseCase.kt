/*
 * Creates a conversation by passing title, description, avatar, banner and category straight to
 * the repository, where avatar and banner become its avatarUrl and bannerUrl arguments.
 */
package app.chat

import app.data.ConversationsRepository

class CreateConversationUseCase(
    private val conversationsRepository: ConversationsRepository,
) {
    /**
     * Creates a conversation.
     *
     */
    suspend fun createConversation(
        title: String,
        description: String,
        avatar: String,
        banner: String,
        category: String
    ) = conversationsRepository.createConversation(
        title = title,
        description = description,
        avatarUrl = avatar,
        bannerUrl = banner,
        category = category
    )
}
