package app.wms.conversations

import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.ZohoSalesIQ
import mappers.MessageFactory
import mappers.NotificationHelper
import model.ChatAttachment
import textutils.TextUtils2
import timing.TimeUtil
import java.util.Hashtable

internal class AppRequestLogsContinuation(
    private val logs: Hashtable<String, Any>,
    private val handler: WmsConversationsEventsHandler
) {
    suspend fun run() {
        val visitorId = logs["id"]?.toString()
        // The time is written into logs before the checks, so ignored events are still changed.
        logs["time"] = TimeUtil.now()
        // Only request-log events that carry an id go on, and only while the SalesIQ logger is
        // enabled.
        if (visitorId == null || logs["type"] != ChatAttachment.MessageType.RequestLog.stringValue || !ZohoSalesIQ.Logger.isEnabled()) return

        val chatId = LiveChatUtil.getChatidfromVisitorID(visitorId)
        // No matching chat means nothing is stored and no counters change.
        val chat = LiveChatUtil.getChat(chatId) ?: return

        // A non-empty user_id makes the chat's attender the sender, and a non-empty dname is
        // replaced by the attender name.
        if (TextUtils2.isNotEmpty(logs["user_id"])) logs["sender"] = chat.attenderid
        if (TextUtils2.isNotEmpty(logs["dname"])) logs["dname"] = chat.attenderName

        val message = MessageFactory.create(logs, chat.rchatid, TimeUtil.now().toString(), chat = chat)

        handler.conversationDb.updateChat(
            chatId,
            message.messageTime.millis,
            null,
            chat.unreadCount + 1,
            null, null, null, null,
            handler.application?.let { NotificationHelper.buildAttachment(message, it, handler.currentUser) },
            null
        )
        handler.chatRepository.saveMessage(message, true)
        // Each stored log adds one to both the chat's unread count and the badge.
        LiveChatUtil.updateBadgeListener(ZohoLiveChat.Badge.getCount() + 1)
        handler.refreshChat(chat.chid)
    }
}
