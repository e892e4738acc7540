package mappers

import android.content.Context
import model.ChatAttachment

/** Builds what a chat shows of an incoming message. */
object NotificationHelper {
    /**
     * The chat's last-message summary of [message]: a copy of it (a file's name standing in for
     * missing text), read when [currentUser] sent it.
     */
    fun buildAttachment(message: ChatAttachment, context: Context, currentUser: String?): ChatAttachment =
        ChatAttachment(
            message.messageId, message.chatId, message.senderId, message.senderName,
            message.message ?: message.media?.fileName, message.type, message.status, message.createdTime,
        ).also {
            it.media = message.media
            it.isRead = currentUser != null && message.senderId == currentUser
        }
}
