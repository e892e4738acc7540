/*
 * Serves the visitor's chat data from a local store and the chat server, over HTTP with JSON
 * bodies. Every server call goes through call or callWith, which wrap the outcome in a
 * ChatResponse; then chains the next step only on success and passes any failure on unchanged.
 * Writes reach the store only after the server accepts them, except the message posts in post,
 * which are stored as Sending first and then replaced by the server's copy or marked Failure.
 * Reads and observers come from the store alone, and syncChat and fetchMessagesSince refresh it
 * from the server.
 */
package imageviewer

import api.ApiUrls
import app.upload.ProgressFileRequestBody
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.zoho.livechat.android.provider.MobilistenInitProvider
import common.EmptyResponse
import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Chat
import model.ChatAttachment
import model.ChatAttachment.MessageOrder
import model.MessagePage
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import repository.MessagesRepository
import response.ChatResponse
import response.ChatResponse.Companion.NETWORK
import response.ChatResponse.Companion.NOT_FOUND
import store.ChatDatabase

/**
 * The messages repository over the chat store and the chat server (at [ApiUrls.getBaseUrl]).
 * Writes go to the server first and are stored once it takes them.
 */
class ChatRepository private constructor() : MessagesRepository {
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val client by lazy { OkHttpClient() }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A getter, so each use asks ChatDatabase.getInstance again; methods that hand a lambda to
     * observe copy it to a local first so the lambda keeps that one instance.
     */
    private val db: ChatDatabase get() = ChatDatabase.getInstance(MobilistenInitProvider.e())

    private fun notFound(what: String) = ChatResponse.failure(NOT_FOUND, "$what not found")

    /** Calls the server; answers the response body, or the error. */
    private suspend fun call(method: String, path: String, body: Any? = null): ChatResponse<String> =
        callWith(method, path, body?.let { gson.toJson(it).toRequestBody(JSON) })

    /**
     * Sends the body as given, with no JSON encoding, so file uploads can pass their own body. A
     * non-2xx reply becomes a failure carrying the HTTP code and the response text.
     */
    private suspend fun callWith(method: String, path: String, body: RequestBody?): ChatResponse<String> =
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(ApiUrls.getBaseUrl() + path).method(method, body).build()
                client.newCall(request).execute().use {
                    val text = it.body?.string().orEmpty()
                    if (it.isSuccessful) ChatResponse.success(text) else ChatResponse.failure(it.code, text)
                }
            } catch (e: IOException) {
                // Transport errors, such as no connection or a timeout, become NETWORK failures
                // instead of throwing out of the coroutine.
                ChatResponse.failure(NETWORK, e.toString())
            } catch (e: IllegalArgumentException) {
                // OkHttp throws this for a malformed URL or for a method and body that do not fit
                // together, so a bad base URL is answered as a NETWORK failure too.
                ChatResponse.failure(NETWORK, e.toString())
            }
        }

    /** Runs [then] on a success, else answers the same error. */
    private inline fun <S, T> ChatResponse<S>.then(then: (S) -> ChatResponse<T>): ChatResponse<T> =
        if (isSuccess) then(data!!) else failed()

    /**
     * Only for responses that have already failed, since it dereferences error with !!; it copies
     * the code and message into a response of another data type.
     */
    private fun <T> ChatResponse<*>.failed(): ChatResponse<T> = ChatResponse.failure(error!!.code, error.message)

    private suspend fun messagesFrom(path: String): ChatResponse<List<ChatAttachment>> =
        call("GET", path).then { ChatResponse.success(gson.fromJson(it, Array<ChatAttachment>::class.java).toList()) }

    private fun done() = ChatResponse.success(EmptyResponse)

    private fun messageIn(chatId: String, messageId: String) = db.getMessage(messageId)?.takeIf { it.chatId == chatId }

    /** Changes a message on the server, then here in the same way. */
    private suspend fun patch(
        message: ChatAttachment?,
        fields: Map<String, Any?>,
        change: (ChatAttachment) -> Unit
    ): ChatResponse<EmptyResponse> {
        // A missing or foreign message is answered before any request is sent.
        message ?: return notFound("message")
        return call("PATCH", "/chats/${enc(message.chatId)}/messages/${enc(message.messageId)}", fields).then {
            // The same change the server accepted is applied to the stored row. For example,
            // fields {"isPinned": true} go to the server, and change then sets isPinned on the
            // local copy.
            db.updateMessage(message.messageId, change)
            done()
        }
    }

    /** Posts a message to the server and stores it: Sent, or Failure with the error answered. */
    private suspend fun post(message: ChatAttachment, enforceSync: Boolean = false): ChatResponse<ChatAttachment> {
        // Stored as Sending before the request, so observers show the message while it is in
        // flight.
        message.status = MessageOrder.Sending
        db.saveMessage(message)
        val sent = call("POST", "/chats/${enc(message.chatId)}/messages", message)
            .then { ChatResponse.success(gson.fromJson(it, ChatAttachment::class.java)) }
        // On success the server's returned message replaces the local one. On failure the local
        // object is saved with status Failure, so it stays visible for resendMessage.
        db.saveMessage(sent.data ?: message.apply { status = MessageOrder.Failure })
        if (sent.isSuccess && enforceSync) {
            // A failed sync after a successful send answers the sync's error, even though the
            // message is already on the server and in the store.
            syncChat(message.chatId).takeIf { !it.isSuccess }?.let { return it.failed() }
        }
        return sent
    }

    override suspend fun clearChat(chatId: String): ChatResponse<EmptyResponse> =
        call("DELETE", "/chats/${enc(chatId)}/messages").then {
            db.deleteMessages(chatId)
            done()
        }

    /**
     * The chat must exist when this is called. After that the flow emits a list of zero or one
     * chat with its messages attached, and the list is empty if the chat later disappears from the
     * store.
     */
    override fun observeChatMessages(chatId: String): ChatResponse<Flow<List<Chat>>> {
        val db = db
        db.getChat(chatId) ?: return notFound("chat")
        return ChatResponse.success(db.observe {
            listOfNotNull(db.getChat(chatId)?.apply { messages = db.getMessages(chatId) })
        })
    }

    /**
     * Nothing is stored unless both the chat and its messages load, so a half-failed sync leaves
     * the store as it was.
     */
    override suspend fun syncChat(chatId: String): ChatResponse<EmptyResponse> {
        val chat = call("GET", "/chats/${enc(chatId)}")
        if (!chat.isSuccess) return chat.failed()
        val messages = messagesFrom("/chats/${enc(chatId)}/messages")
        val list = messages.data ?: return messages.failed()
        db.saveChat(gson.fromJson(chat.data, Chat::class.java))
        val ids = list.map { it.messageId }.toSet()
        // Only Sent rows missing from the server's list are removed, so local Sending, Uploading
        // and Failure messages survive. Example: local Sent a and b plus Failure c, server returns
        // a and d: b is deleted, c is kept, and a and d are saved.
        db.getMessages(chatId).filter { it.status == MessageOrder.Sent && it.messageId !in ids }
            .forEach { db.deleteMessage(it.messageId) }
        db.saveMessages(list)
        return done()
    }

    override suspend fun updateChatPreferences(
        messageId: String,
        type: ChatAttachment.MessageType,
        setting: ChatAttachment.ChatSetting
    ): ChatResponse<EmptyResponse> {
        val chatId = db.getMessage(messageId)?.chatId ?: return notFound("message")
        // The preference key has the form "<type.stringValue>.<setting.name>", and the same key is
        // used on the server and in chat.preferences.
        val name = type.stringValue + "." + setting.name
        return call("PUT", "/chats/${enc(chatId)}/preferences", mapOf("name" to name, "value" to setting.value)).then {
            // A null value removes the key locally; any other value sets it.
            db.updateChat(chatId) { chat ->
                if (setting.value == null) chat.preferences.remove(name) else chat.preferences[name] = setting.value
            }
            done()
        }
    }

    override suspend fun updateChatSubject(
        chatId: String,
        messageId: String,
        setting: ChatAttachment.ChatSetting
    ): ChatResponse<EmptyResponse> =
        call("PUT", "/chats/${enc(chatId)}/subject", mapOf("messageId" to messageId, "value" to setting.value)).then {
            db.updateChat(chatId) { it.subject = setting.value }
            done()
        }

    /**
     * Only the store is touched; the server is not told.
     */
    override suspend fun discardDrafts(): ChatResponse<EmptyResponse> {
        db.deleteDrafts()
        return done()
    }

    override suspend fun markMessages(messages: List<ChatAttachment>, delivered: Boolean?): ChatResponse<EmptyResponse> {
        // delivered == true marks delivery only. False or null marks both delivery and read.
        val fields = if (delivered == true) mapOf("isDelivered" to true) else mapOf("isDelivered" to true, "isRead" to true)
        for (message in messages) {
            // The stored copy is patched, not the passed object, so an unknown id fails with
            // NOT_FOUND.
            val marked = patch(db.getMessage(message.messageId), fields) {
                it.isDelivered = true
                if (delivered != true) it.isRead = true
            }
            // Stops at the first failure, and messages before it stay marked on the server and in
            // the store.
            if (!marked.isSuccess) return marked
        }
        return done()
    }

    override suspend fun sendMediaMessage(
        chatId: String,
        senderId: String,
        messageId: String,
        threadId: String,
        caption: String?,
        type: ChatAttachment.MessageType,
        extra: ChatAttachment.MessageExtra?,
        format: ChatAttachment.MessageFormat?,
        source: ChatAttachment.MessageSource?,
        files: List<File>?
    ): ChatResponse<EmptyResponse?> {
        db.getChat(chatId) ?: return notFound("chat")
        fun message(id: String) = ChatAttachment(id, chatId, senderId, message = caption, type = type).also {
            it.threadId = threadId
            it.format = format
            it.source = source
            it.media = extra?.let { e -> ChatAttachment.MessageMedia(e.fileName, e.size, e.contentType, e.url) }
        }
        // With no files, a single message carrying the caption and the extra's media is posted
        // under messageId.
        if (files.isNullOrEmpty()) {
            return post(message(messageId)).then { done() }
        }
        for ((index, file) in files.withIndex()) {
            // The first file keeps messageId and the later ones get suffixes: three files give
            // messageId, messageId_1 and messageId_2. Every file message carries the same caption.
            val message = message(if (index == 0) messageId else messageId + "_" + index)
            // The extra's content type, when present, applies to every file. Otherwise it is
            // guessed from the file name, with a generic binary type as the last resort.
            val contentType = extra?.contentType ?: URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
            // Replaces the media built from extra, so the URL stays empty until the upload
            // answers.
            message.media = ChatAttachment.MessageMedia(file.name, file.length(), contentType)
            message.status = MessageOrder.Uploading
            db.saveMessage(message)
            // Upload progress is written to the stored row by id as the body is streamed.
            val body = ProgressFileRequestBody(file, message.messageId, contentType) { id, percent ->
                db.updateMessage(id) { it.progress = percent }
            }
            val upload = callWith("POST", "/files?name=" + enc(file.name), body)
            if (!upload.isSuccess) {
                // A failed upload marks this message Failure and stops, so later files are neither
                // stored nor uploaded.
                db.updateMessage(message.messageId) { it.status = MessageOrder.Failure }
                return upload.failed()
            }
            // Re-read from the store so the progress written during upload is kept; the row was
            // saved above, so it is expected to be present.
            val stored = db.getMessage(message.messageId)!!
            stored.media!!.url = gson.fromJson(upload.data, ChatAttachment.MessageMedia::class.java).url
            val sent = post(stored)
            if (!sent.isSuccess) return sent.failed()
        }
        return done()
    }

    override suspend fun pinMessage(messageId: String, chatId: String): ChatResponse<EmptyResponse> =
        patch(messageIn(chatId, messageId), mapOf("isPinned" to true)) { it.isPinned = true }

    override suspend fun updateMessageType(messageId: String, type: ChatAttachment.MessageType): ChatResponse<EmptyResponse> =
        patch(db.getMessage(messageId), mapOf("type" to type)) { it.type = type }

    override suspend fun deleteMessage(chatId: String, messageId: String): ChatResponse<EmptyResponse> {
        messageIn(chatId, messageId) ?: return notFound("message")
        return call("DELETE", "/chats/${enc(chatId)}/messages/${enc(messageId)}").then {
            db.deleteMessage(messageId)
            done()
        }
    }

    /**
     * A null body is sent as JSON null, because the Gson instance serializes nulls, and it also
     * clears the local text.
     */
    override suspend fun editMessageText(messageId: String, chatId: String, body: String?): ChatResponse<EmptyResponse?> =
        patch(messageIn(chatId, messageId), mapOf("message" to body)) { it.message = body }

    override suspend fun forwardMessage(messageId: String, chatId: String): ChatResponse<EmptyResponse> {
        val original = db.getMessage(messageId) ?: return notFound("message")
        db.getChat(chatId) ?: return notFound("chat")
        // A JSON round trip gives a separate object, so changing the copy leaves the stored
        // original untouched.
        val copy = gson.fromJson(gson.toJson(original), ChatAttachment::class.java).apply {
            this.messageId = UUID.randomUUID().toString()
            this.chatId = chatId
            createdTime = System.currentTimeMillis()
            isPinned = false
            isDelivered = false
            isRead = false
            reactions = mutableListOf()
        }
        // post sets the copy's status to Sending and stores it under the new id in the target
        // chat.
        return post(copy).then { done() }
    }

    override suspend fun getMessageBody(messageId: String): ChatResponse<String?> {
        val message = db.getMessage(messageId) ?: return notFound("message")
        return ChatResponse.success(message.message)
    }

    override suspend fun checkMessageType(id: String, type: ChatAttachment.MessageType): ChatResponse<Boolean> {
        val message = db.getMessage(id) ?: return notFound("message")
        return ChatResponse.success(message.type == type)
    }

    override suspend fun getMessagePage(
        chatId: String,
        messageId: String,
        senderId: String,
        target: String,
        timestampFrom: Long?,
        timestampTo: Long?,
        previous: Boolean,
        lastRead: Boolean
    ): ChatResponse<MessagePage> {
        // Only the time bounds can be null, and null ones are left out. With from missing, the
        // query becomes anchor, sender, target, to, previous, lastRead and limit=20, each value
        // URL-encoded.
        val query = listOf(
            "anchor" to messageId, "sender" to senderId, "target" to target, "from" to timestampFrom,
            "to" to timestampTo, "previous" to previous, "lastRead" to lastRead, "limit" to PAGE_SIZE
        ).filter { it.second != null }.joinToString("&") { it.first + "=" + enc(it.second.toString()) }
        return call("GET", "/chats/${enc(chatId)}/page?$query")
            .then { ChatResponse.success(gson.fromJson(it, MessagePage::class.java)) }
    }

    override suspend fun fetchMessageList(): ChatResponse<List<ChatAttachment>> = ChatResponse.success(db.getMessages())

    override suspend fun observeMessages(): ChatResponse<Flow<List<ChatAttachment>>> {
        val db = db
        return ChatResponse.success(db.observe { db.getMessages() })
    }

    override suspend fun sendMessage(text: String, to: String, enforceSync: Boolean): ChatResponse<ChatAttachment?> {
        db.getChat(to) ?: return notFound("chat")
        val message = ChatAttachment(UUID.randomUUID().toString(), to, CURRENT_USER, message = text)
        return post(message, enforceSync)
    }

    override suspend fun resendMessage(message: ChatAttachment, enforceSync: Boolean): ChatResponse<EmptyResponse> {
        val stored = db.getMessage(message.messageId) ?: return notFound("message")
        return post(stored, enforceSync).then { done() }
    }

    /**
     * Messages are stored on success, and the server's answer is returned as it is either way.
     */
    override suspend fun fetchMessagesSince(lastMessageId: String, chatId: String): ChatResponse<List<ChatAttachment>?> {
        val messages = messagesFrom("/chats/${enc(chatId)}/messages?since=" + enc(lastMessageId))
        messages.data?.let { db.saveMessages(it) }
        return messages
    }

    override fun observeMessagesInChat(userId: String?, chatId: String): ChatResponse<Flow<List<ChatAttachment>>> {
        val db = db
        db.getChat(chatId) ?: return notFound("chat")
        return ChatResponse.success(db.observe { db.getMessages(chatId, userId) })
    }

    override suspend fun searchMessages(
        query: String,
        chatId: String,
        type: ChatAttachment.MessageType?
    ): ChatResponse<Flow<List<ChatAttachment>?>> {
        val db = db
        db.getChat(chatId) ?: return notFound("chat")
        return ChatResponse.success(db.observe { db.searchMessages(chatId, query, type) })
    }

    /**
     * Changes only the store; the server is not told.
     */
    override suspend fun updateMessageStatus(
        messageId: String,
        chatId: String,
        status: ChatAttachment.MessageOrder
    ): ChatResponse<ChatAttachment?> {
        messageIn(chatId, messageId) ?: return notFound("message")
        return ChatResponse.success(db.updateMessage(messageId) { it.status = status })
    }

    override suspend fun setMessageMuted(target: String, authorId: String, muted: Boolean?): ChatResponse<EmptyResponse> =
        call("PUT", "/users/${enc(authorId)}/mutes/${enc(target)}", mapOf("muted" to muted)).then { done() }

    override suspend fun addReaction(
        chatId: String,
        messageId: String,
        reaction: ChatAttachment.MessageFormat
    ): ChatResponse<EmptyResponse?> =
        patch(messageIn(chatId, messageId), mapOf("reaction" to reaction.code)) { it.reactions.add(reaction.code) }

    override fun markReadUpTo(chatId: String, messageId: String, updatedAt: Int?): ChatResponse<EmptyResponse?> {
        val db = db
        val last = messageIn(chatId, messageId) ?: return notFound("message")
        // The time is in seconds, so a missing updatedAt uses the current epoch seconds.
        val time = updatedAt ?: (System.currentTimeMillis() / 1000).toInt()
        db.updateChat(chatId) {
            it.lastReadMessageId = messageId
            it.readTime = time
        }
        // Every message in the chat created at or before the anchor message is marked read,
        // including messages from both sides.
        db.saveMessages(db.getMessages(chatId).filter { it.createdTime <= last.createdTime }.onEach { it.isRead = true })
        // The server is told in the background; its answer is not awaited or checked, and the
        // method returns success once the store is updated.
        scope.launch { call("POST", "/chats/${enc(chatId)}/read", mapOf("messageId" to messageId, "time" to time)) }
        return done()
    }

    override suspend fun isMessageRead(chatId: String, messageId: String): ChatResponse<Boolean> {
        val message = messageIn(chatId, messageId) ?: return notFound("message")
        // A null isRead counts as unread.
        return ChatResponse.success(message.isRead == true)
    }

    override suspend fun blockSender(
        authorId: String,
        target: String,
        section: ChatAttachment.MessageSource
    ): ChatResponse<EmptyResponse?> =
        call("PUT", "/users/${enc(authorId)}/blocks/${enc(target)}", mapOf("section" to section)).then { done() }

    companion object {
        /** Who sends from this device (the visitor). */
        const val CURRENT_USER = "visitor"
        const val PAGE_SIZE = 20
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * One repository per process, created on first getInstance.
         */
        private val repository by lazy { ChatRepository() }

        @JvmStatic
        fun getInstance(): ChatRepository = repository

        /**
         * Form encoding, so a space becomes "+" in both path segments and query values.
         */
        private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
    }
}
