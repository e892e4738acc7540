/*
 * Stand-in for one of the chat SDK's obfuscated provider helpers (outside code that cannot be had
 * here): only the members this project calls.
 */
package com.zoho.livechat.android.provider

import com.zoho.livechat.android.models.SalesIQChat
import store.ChatDatabase

object a_2 {
    /** Writes the chat, as changed in memory, to the chat store; nothing for null. */
    fun syncConversation(chat: SalesIQChat?) {
        chat ?: return
        ChatDatabase.getInstance(MobilistenInitProvider.e()).saveChat(chat.chat)
    }
}
