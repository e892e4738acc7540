package app.wms.conversations

import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.utils.LiveChatUtil
import concurrency.Locks
import kotlinx.coroutines.sync.withLock
import mappers.MessageFactory
import mappers.NotificationHelper
import model.ChatAttachment
import helpers.TextUtils2
import java.util.Hashtable

internal class AttachmentMessageContinuation(
    private val params: Hashtable<String, Any>,
    private val handler: WmsConversationsEventsHandler
) {
    suspend fun run() {
        // All the steps below run while holding the mutex from Locks.MutexProvider.
        Locks.MutexProvider.get().withLock {
            // chid wins over r_chat_id. If both are missing, the null becomes the string "null".
            val rChatId = (params["chid"] ?: params["r_chat_id"]).toString()
            val id = LiveChatUtil.getChatid(rChatId)
            val chat = LiveChatUtil.getChat(id)
            val message = MessageFactory.create(params, rChatId, chat = chat)

            if (chat != null) {
                val unreadCount: Int?
                val uniqueId = message.uniqueId
                // A unique id that is null or contains "$" gets a null count and does not bump the
                // badge.
                if (uniqueId != null && !uniqueId.contains("$")) {
                    unreadCount = chat.unreadCount + 1
                    LiveChatUtil.updateBadgeListener(ZohoLiveChat.Badge.getCount() + 1)
                } else {
                    unreadCount = null
                }

                val attachment = handler.application?.let {
                    NotificationHelper.buildAttachment(message, it, handler.currentUser)
                }

                // Without a resolved id the chat row is not updated, but the notification and save
                // steps still run.
                if (id != null) {
                    handler.conversationDb.updateChat(id, message.messageTime.millis, null, unreadCount, null, null, null, null, attachment, 0L, 0L)
                }

                val displayName = message.displayName
                // A notification is only shown when processAttachment returns true. The attachment
                // is saved either way.
                if (handler.processAttachment(message, chat)) {
                    // Notification text depends on the attachment type
                    val notificationGroupMessage = when {
                        attachment != null && attachment.messageType() == ChatAttachment.MessageType.Image -> {
                            handler.application?.getString(StringIds.imageAttachmentNotification, TextUtils2.safeText(displayName))
                        }
                        attachment != null && attachment.messageType() == ChatAttachment.MessageType.Video -> {
                            handler.application?.getString(StringIds.videoAttachmentNotification, TextUtils2.safeText(displayName))
                        }
                        else -> {
                            handler.application?.getString(StringIds.fileAttachmentNotification, TextUtils2.safeText(displayName))
                        }
                    }
                    // With no application there is no string, so the notification text is empty.
                    handler.showNotification(message, notificationGroupMessage ?: "")
                }
                handler.chatRepository.saveAttachment(message)
                handler.refreshChat(id, null, true)
            }
            // This refresh also runs when no chat was found.
            ZohoLiveChat.getApplicationManager()?.refresh()
        }
    }
}
