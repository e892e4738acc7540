/*
 * Implements the conversations interface over the chat server, reached with OkHttp and JSON
 * bodies, and over the chat store. Creating, archiving and renaming call the server first and
 * change the store only after a successful response. Read state and unread counts change only the
 * store. The observe methods build flows from store queries. Failures come back as ChatResponse
 * failures carrying an HTTP code or NETWORK.
 */
package app.data

import api.ApiUrls
import app.chat.ChatStatusUseCase
import com.zoho.livechat.android.provider.MobilistenInitProvider
import common.EmptyResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext
import model.Chat
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import response.ChatResponse
import serialization.GsonHolder
import store.ChatDatabase
import timing.TimeUtil
import java.io.IOException
import java.net.URLEncoder

/**
 * The conversations over the chat store and the chat server (at [ApiUrls.getBaseUrl]): the server
 * makes, renames and archives chats, then the store follows; read state is this device's own.
 */
internal class ChatConversationsRepository : ConversationsRepository {
    /**
     * Built on first use, then reused by every call of this repository.
     */
    private val client by lazy { OkHttpClient() }
    private val gson = GsonHolder.get()
    /**
     * A getter, so each access looks the store up again through the app context instead of holding
     * it.
     */
    private val db: ChatDatabase get() = ChatDatabase.getInstance(MobilistenInitProvider.e())

    /** Calls the server with [body] as JSON; answers the response body, or the error. */
    private suspend fun call(method: String, path: String, body: Any): ChatResponse<String> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(ApiUrls.getBaseUrl() + path)
                .method(method, gson.toJson(body).toRequestBody("application/json".toMediaType())).build()
            // use closes the response even when reading the body throws; a missing body reads as
            // an empty string.
            client.newCall(request).execute().use {
                val text = it.body?.string().orEmpty()
                if (it.isSuccessful) ChatResponse.success(text) else ChatResponse.failure(it.code, text)
            }
        } catch (e: IOException) {
            ChatResponse.failure(ChatResponse.NETWORK, e.toString())
        } catch (e: IllegalArgumentException) {
            ChatResponse.failure(ChatResponse.NETWORK, e.toString())
        }
    }

    /**
     * Carries a failed answer's code and message over to another result type; callers use it only
     * after isSuccess is false.
     */
    private fun <T> ChatResponse<String>.failed(): ChatResponse<T> = ChatResponse.failure(error!!.code, error.message)

    /** Creates the chat on the server and stores it, waiting for its first message. */
    private suspend fun create(fields: Map<String, Any>): ChatResponse<Chat> {
        val answer = call("POST", "/chats", fields)
        if (!answer.isSuccess) return answer.failed()
        val chat = gson.fromJson(answer.data, Chat::class.java)
        // Marks the chat as queued: observeChatStatus reports true once queueStartTime is above 0.
        chat.queueStartTime = TimeUtil.now()
        db.saveChat(chat)
        return ChatResponse.success(chat)
    }

    /** Changes a stored chat; an unknown one fails. */
    private fun change(chatId: String, change: (Chat) -> Unit): ChatResponse<EmptyResponse> =
        if (db.updateChat(chatId, change) != null) ChatResponse.success(EmptyResponse)
        else ChatResponse.failure(ChatResponse.NOT_FOUND, "chat not found")

    override suspend fun archiveChats(chatIds: List<String>): ChatResponse<EmptyResponse> {
        val answer = call("POST", "/chats/archive", mapOf("ids" to chatIds))
        if (!answer.isSuccess) return answer.failed()
        // Runs only after the server accepted the whole list; each store update's result is not
        // checked, so an id the store lacks is passed over here.
        chatIds.forEach { id -> db.updateChat(id) { it.archived = true } }
        return ChatResponse.success(EmptyResponse)
    }

    override fun observeChatStatus(chatId: String, type: ChatStatusUseCase.ChatState): Flow<Boolean> {
        // The store is captured once so the flow's query keeps using that instance;
        // distinctUntilChanged emits only on a flip, e.g. false while queueStartTime is 0, then
        // true after create sets it.
        val db = db
        return db.observe { (db.getChat(chatId)?.queueStartTime ?: 0L) > 0L }.distinctUntilChanged()
    }

    override suspend fun createChat(
        title: String,
        description: String,
        isPrivate: Boolean,
        isGroup: Boolean,
        desc: String,
        category: String,
        categoryName: String,
    ): ChatResponse<Chat> = create(
        mapOf(
            "title" to title, "description" to description, "isPrivate" to isPrivate, "isGroup" to isGroup,
            "desc" to desc, "category" to category, "categoryName" to categoryName,
        )
    )

    override suspend fun createConversation(
        title: String,
        description: String,
        avatarUrl: String,
        bannerUrl: String,
        category: String,
    ): ChatResponse<Chat> = create(
        mapOf(
            "title" to title, "description" to description, "avatarUrl" to avatarUrl, "bannerUrl" to bannerUrl,
            "category" to category,
        )
    )

    override fun markChatRead(chatId: String): ChatResponse<EmptyResponse> = change(chatId) { it.unreadCount = 0 }

    override fun observeConversations(): Flow<List<Chat>> {
        val db = db
        // Archived chats are dropped on every emission, so archiveChats removes them from this
        // list.
        return db.observe { db.getChats().filter { !it.archived } }
    }

    override suspend fun updateChatTitle(chatId: String, title: String): ChatResponse<EmptyResponse> {
        // An unknown chat fails before any server call; the id is URL-encoded for the path, so
        // "a/b" becomes "a%2Fb".
        db.getChat(chatId) ?: return ChatResponse.failure(ChatResponse.NOT_FOUND, "chat not found")
        val answer = call("PATCH", "/chats/${URLEncoder.encode(chatId, "UTF-8")}", mapOf("title" to title))
        // The stored title changes only when the server accepted the rename.
        return if (answer.isSuccess) change(chatId) { it.title = title } else answer.failed()
    }

    override suspend fun updateUnreadCount(chatId: String, unreadCount: Int?): ChatResponse<EmptyResponse> =
        change(chatId) { it.unreadCount = unreadCount ?: 0 }
}
