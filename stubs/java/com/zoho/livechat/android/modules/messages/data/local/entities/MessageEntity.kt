/*
 * Stand-in for the chat SDK's stored-message entity (outside code that cannot be had here): the
 * keys of one message of the chat store.
 */
package com.zoho.livechat.android.modules.messages.data.local.entities

data class MessageEntity(val chatId: String, val messageId: String)
