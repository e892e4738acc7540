package app.wms.conversations

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.provider.MobilistenInitProvider
import imageviewer.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import model.ChatAttachment
import java.util.Hashtable

/**
 * Handles the incoming conversation events of the realtime connection for [currentUser] (the
 * visitor's id): stores them through the chat store and tells the app.
 */
class WmsConversationsEventsHandler @JvmOverloads constructor(
    val application: Application? = MobilistenInitProvider.application(),
    val currentUser: String? = ChatRepository.CURRENT_USER,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    val conversationDb by lazy(ConversationDbProvider.instance)
    val chatRepository by lazy(ChatServiceProvider.instance)
    val gson by lazy(GsonProvider.instance)

    /** Stores an incoming chat message (with or without a file) and updates its chat; returns when done. */
    fun onChatMessage(params: Hashtable<String, Any>) = runBlocking { AttachmentMessageContinuation(params, this@WmsConversationsEventsHandler).run() }

    /** Stores an incoming request-log event in the visitor's chat; returns when done. */
    fun onRequestLogs(logs: Hashtable<String, Any>) = runBlocking { AppRequestLogsContinuation(logs, this@WmsConversationsEventsHandler).run() }

    /** Sends the bot message after [delayMillis], or at once when the returned job is cancelled. */
    fun sendBotMessage(delayMillis: Long, message: MessageEntity): Job {
        val job = scope.launch { BotMessageDelayContinuation(delayMillis, this@WmsConversationsEventsHandler, message).run() }
        job.invokeOnCompletion(BotMessageCancellationHandler(scope, this, message))
        return job
    }

    /** Tells the app's screens (local broadcast [ACTION_REFRESH_CHAT]) that the chat changed. */
    fun refreshChat(chatId: String?, messageId: String? = null, scrollToBottom: Boolean = false) {
        val intent = Intent(ACTION_REFRESH_CHAT).putExtra("chid", chatId).putExtra("message_id", messageId)
            .putExtra("scroll_to_bottom", scrollToBottom)
        application?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
    }

    /** Whether the message gets a notification: only one the current user did not send. */
    fun processAttachment(message: ChatAttachment, chat: SalesIQChat): Boolean =
        message.senderId != currentUser

    /** Shows the message's notification with [text]; its extras hold the message as JSON. */
    fun showNotification(message: ChatAttachment, text: String) {
        val app = application ?: return
        val manager = app.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Chat messages", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(message.displayName)
            .setContentText(text)
            .setAutoCancel(true)
            .addExtras(Bundle().apply { putString("message", gson.toJson(message)) })
            .build()
        manager.notify(message.messageId.hashCode(), notification)
    }

    companion object {
        const val ACTION_REFRESH_CHAT = "refreshchat"
        const val CHANNEL_ID = "siq_chat_messages"
    }
}
