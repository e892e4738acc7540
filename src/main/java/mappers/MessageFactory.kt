package mappers

import com.zoho.livechat.android.models.SalesIQChat
import model.ChatAttachment
import timing.TimeUtil
import java.util.Hashtable
import java.util.UUID

/** Makes messages from incoming conversation events. */
object MessageFactory {
    /**
     * The message an event carries: `msgid` (a message without one gets an id of its own, holding
     * "$"), `sender`, `dname`, `msg`, `type` (a MessageType's stringValue), `time` (ms; [time]
     * wins), and `file` (`name`, `size`, `type`, `url`). It belongs to [chat], else to [rChatId].
     */
    fun create(params: Hashtable<String, Any>, rChatId: String?, time: String? = null, chat: SalesIQChat? = null): ChatAttachment {
        val message = ChatAttachment(
            messageId = params["msgid"]?.toString() ?: "$" + UUID.randomUUID(),
            chatId = chat?.chid ?: rChatId.orEmpty(),
            senderId = params["sender"]?.toString(),
            senderName = params["dname"]?.toString(),
            message = params["msg"]?.toString(),
            type = ChatAttachment.MessageType.entries.firstOrNull { it.stringValue == params["type"] } ?: ChatAttachment.MessageType.Text,
            status = ChatAttachment.MessageOrder.Sent,
            createdTime = (time ?: params["time"]?.toString())?.toLongOrNull() ?: TimeUtil.now(),
        )
        val file = params["file"] as? Map<*, *>
        if (file != null) {
            message.media = ChatAttachment.MessageMedia(
                file["name"]?.toString(),
                file["size"]?.toString()?.toLongOrNull() ?: 0,
                file["type"]?.toString(),
                file["url"]?.toString(),
            )
        }
        return message
    }
}
