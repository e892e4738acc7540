package app.data

import app.chat.ChatStatusUseCase
import common.EmptyResponse
import kotlinx.coroutines.flow.Flow
import model.Chat
import response.ChatResponse

/**
 * The conversations (chats) of the chat store, kept in step with the chat server.
 * [getInstance] gives the one over the app's chat store and the server at api.ApiUrls.
 */
interface ConversationsRepository {
    /** Archives the chats on the server and in the store; an unknown id fails the call. */
    suspend fun archiveChats(chatIds: List<String>): ChatResponse<EmptyResponse>

    /** Emits, now and on every change, whether the chat is in the given state. */
    fun observeChatStatus(chatId: String, type: ChatStatusUseCase.ChatState): Flow<Boolean>

    suspend fun createChat(
        title: String,
        description: String,
        isPrivate: Boolean,
        isGroup: Boolean,
        desc: String,
        category: String,
        categoryName: String,
    ): ChatResponse<Chat>

    suspend fun createConversation(
        title: String,
        description: String,
        avatarUrl: String,
        bannerUrl: String,
        category: String,
    ): ChatResponse<Chat>

    /** Sets the chat's unread count to 0 in the store. */
    fun markChatRead(chatId: String): ChatResponse<EmptyResponse>

    /** The chats that are not archived, latest message first, now and on every change. */
    fun observeConversations(): Flow<List<Chat>>

    suspend fun updateChatTitle(chatId: String, title: String): ChatResponse<EmptyResponse>

    /** Sets the chat's unread count in the store (null counts as 0). */
    suspend fun updateUnreadCount(chatId: String, unreadCount: Int?): ChatResponse<EmptyResponse>

    companion object {
        private val repository: ConversationsRepository by lazy { ChatConversationsRepository() }

        fun getInstance(): ConversationsRepository = repository
    }
}
