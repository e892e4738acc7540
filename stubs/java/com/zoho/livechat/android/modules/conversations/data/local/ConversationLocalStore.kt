/*
 * Stand-in for the chat SDK's local conversation store (outside code that cannot be had here):
 * writes chat rows of the one chat store (store.ChatDatabase). Only the members this project calls.
 */
package com.zoho.livechat.android.modules.conversations.data.local

import com.zoho.livechat.android.provider.MobilistenInitProvider
import model.ChatAttachment
import store.ChatDatabase

class ConversationLocalStore private constructor(private val database: ChatDatabase) {
    /**
     * Changes the stored chat [chatId]: its last message time, and each other value that is not
     * null. Nothing happens for a null or unknown id.
     */
    fun updateChat(
        chatId: String?,
        lastMessageTime: Long,
        title: String?,
        unreadCount: Int?,
        status: Int?,
        attenderId: String?,
        attenderName: String?,
        departmentName: String?,
        lastMessage: ChatAttachment?,
        queueStartTime: Long?,
        queueEndTime: Long? = null,
    ) {
        database.updateChat(chatId ?: return) { chat ->
            chat.lastMessageTime = lastMessageTime
            title?.let { chat.title = it }
            unreadCount?.let { chat.unreadCount = it }
            status?.let { chat.status = it }
            attenderId?.let { chat.attenderId = it }
            attenderName?.let { chat.attenderName = it }
            departmentName?.let { chat.departmentName = it }
            lastMessage?.let { chat.lastMessage = it }
            queueStartTime?.let { chat.queueStartTime = it }
            queueEndTime?.let { chat.queueEndTime = it }
        }
    }

    companion object {
        /** The store over the app's chat database. */
        fun get(): ConversationLocalStore =
            ConversationLocalStore(ChatDatabase.getInstance(MobilistenInitProvider.application()))
    }
}
