package repository

import com.zoho.livechat.android.provider.MobilistenInitProvider
import common.EmptyResponse
import imageviewer.ChatRepository
import model.ChatAttachment
import response.ChatResponse
import store.ChatDatabase

/**
 * The messages of incoming conversation events: kept in the one chat store, and sent through
 * [ChatRepository], the messages repository over the same store.
 */
class ChatMessageRepository private constructor() {
    private val db: ChatDatabase get() = ChatDatabase.getInstance(MobilistenInitProvider.e())

    /** Stores the message, unread when [unread]. */
    fun saveMessage(message: ChatAttachment, unread: Boolean) {
        message.isRead = !unread
        db.saveMessage(message)
    }

    /** Stores a message that came with or without a file. */
    fun saveAttachment(message: ChatAttachment) = db.saveMessage(message)

    /** Sends the stored bot message [messageId] of [chatId] to the chat server; [callback] gets the result. */
    suspend fun sendBotMessage(chatId: String, messageId: String, callback: ((ChatResponse<EmptyResponse>) -> Unit)?) {
        val message = db.getMessage(messageId)?.takeIf { it.chatId == chatId }
        val sent = if (message == null) ChatResponse.failure(ChatResponse.NOT_FOUND, "message not found")
        else ChatRepository.getInstance().resendMessage(message, true)
        callback?.invoke(sent)
    }

    companion object {
        private val repository by lazy { ChatMessageRepository() }

        fun get(): ChatMessageRepository = repository
    }
}
