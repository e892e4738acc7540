package repository

import common.EmptyResponse
import java.io.File
import kotlinx.coroutines.flow.Flow
import model.Chat
import model.ChatAttachment
import model.MessagePage
import response.ChatResponse

/**
 * The chats' messages: kept in the chat store, sent to and read from the chat server. Every call
 * answers a [ChatResponse]: an unknown message or chat, or a server that does not answer, is an
 * error in it.
 */
interface MessagesRepository {
    /** Deletes a chat's messages here and on the server. */
    suspend fun clearChat(chatId: String): ChatResponse<EmptyResponse>

    /** The chat with its messages, again after each change. */
    fun observeChatMessages(chatId: String): ChatResponse<Flow<List<Chat>>>

    /** Makes the stored chat and its sent messages what the server holds. */
    suspend fun syncChat(chatId: String): ChatResponse<EmptyResponse>

    /** Sets a preference, for messages of [type], of the chat that holds message [messageId]. */
    suspend fun updateChatPreferences(
        messageId: String,
        type: ChatAttachment.MessageType,
        setting: ChatAttachment.ChatSetting
    ): ChatResponse<EmptyResponse>

    /** Sets the chat's subject to the setting's value, as set by message [messageId]. */
    suspend fun updateChatSubject(
        chatId: String,
        messageId: String,
        setting: ChatAttachment.ChatSetting
    ): ChatResponse<EmptyResponse>

    /** Deletes every draft. */
    suspend fun discardDrafts(): ChatResponse<EmptyResponse>

    /** Marks the messages delivered (delivered = true) or read and delivered (false or null). */
    suspend fun markMessages(messages: List<ChatAttachment>, delivered: Boolean?): ChatResponse<EmptyResponse>

    /** Sends a message with each file uploaded (one message a file; the first is [messageId]). */
    suspend fun sendMediaMessage(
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
    ): ChatResponse<EmptyResponse?>

    suspend fun pinMessage(messageId: String, chatId: String): ChatResponse<EmptyResponse>

    suspend fun updateMessageType(messageId: String, type: ChatAttachment.MessageType): ChatResponse<EmptyResponse>

    suspend fun deleteMessage(chatId: String, messageId: String): ChatResponse<EmptyResponse>

    suspend fun editMessageText(messageId: String, chatId: String, body: String?): ChatResponse<EmptyResponse?>

    /** Sends a copy of the message to chat [chatId]. */
    suspend fun forwardMessage(messageId: String, chatId: String): ChatResponse<EmptyResponse>

    suspend fun getMessageBody(messageId: String): ChatResponse<String?>

    suspend fun checkMessageType(id: String, type: ChatAttachment.MessageType): ChatResponse<Boolean>

    /**
     * A page of the server's messages of a chat: those from [timestampFrom] to [timestampTo]
     * when either is given, else those before (previous) or from the anchor on: the last read
     * message (lastRead) or [messageId]. Only [senderId]'s messages when it is not blank; none
     * from senders [target] has blocked in chats.
     */
    suspend fun getMessagePage(
        chatId: String,
        messageId: String,
        senderId: String,
        target: String,
        timestampFrom: Long?,
        timestampTo: Long?,
        previous: Boolean,
        lastRead: Boolean
    ): ChatResponse<MessagePage>

    /** Every stored message. */
    suspend fun fetchMessageList(): ChatResponse<List<ChatAttachment>>

    suspend fun observeMessages(): ChatResponse<Flow<List<ChatAttachment>>>

    /**
     * Sends [text] to chat [to]; a message the server does not take stays stored as failed.
     * With [enforceSync] the chat is then synced with the server.
     */
    suspend fun sendMessage(text: String, to: String, enforceSync: Boolean): ChatResponse<ChatAttachment?>

    suspend fun resendMessage(message: ChatAttachment, enforceSync: Boolean): ChatResponse<EmptyResponse>

    /** The server's messages of the chat after [lastMessageId], stored here too. */
    suspend fun fetchMessagesSince(lastMessageId: String, chatId: String): ChatResponse<List<ChatAttachment>?>

    /** The chat's messages (only [userId]'s when given), again after each change. */
    fun observeMessagesInChat(userId: String?, chatId: String): ChatResponse<Flow<List<ChatAttachment>>>

    /** The chat's messages whose text holds [query] in any case, of [type] when given. */
    suspend fun searchMessages(
        query: String,
        chatId: String,
        type: ChatAttachment.MessageType?
    ): ChatResponse<Flow<List<ChatAttachment>?>>

    suspend fun updateMessageStatus(
        messageId: String,
        chatId: String,
        status: ChatAttachment.MessageOrder
    ): ChatResponse<ChatAttachment?>

    /** Mutes or unmutes (muted = null: toggles) [authorId] for [target] on the server. */
    suspend fun setMessageMuted(target: String, authorId: String, muted: Boolean?): ChatResponse<EmptyResponse>

    suspend fun addReaction(
        chatId: String,
        messageId: String,
        reaction: ChatAttachment.MessageFormat
    ): ChatResponse<EmptyResponse?>

    /**
     * Marks the chat read up to and with [messageId], at [updatedAt] (seconds; null: now), here
     * at once and then on the server.
     */
    fun markReadUpTo(chatId: String, messageId: String, updatedAt: Int?): ChatResponse<EmptyResponse?>

    suspend fun isMessageRead(chatId: String, messageId: String): ChatResponse<Boolean>

    /** Blocks [authorId] for [target] in [section] on the server. */
    suspend fun blockSender(
        authorId: String,
        target: String,
        section: ChatAttachment.MessageSource
    ): ChatResponse<EmptyResponse?>
}
