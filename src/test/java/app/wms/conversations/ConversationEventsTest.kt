/*
 * Robolectric tests of WmsConversationsEventsHandler: chat messages, request logs and delayed bot
 * messages. setUp resets the badge and seeds chat c1 with remote id r1, visitor v1, two unread
 * messages and queue start 5. It registers one receiver for both refresh actions, which records
 * the chid or "app". Tests call handler methods directly, then check the store, the badge count,
 * the notification texts and the refreshes recorded.
 */
package app.wms.conversations

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import chatserver.ChatServer
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.ZohoSalesIQ
import kotlinx.coroutines.runBlocking
import model.Chat
import model.ChatAttachment
import model.ChatAttachment.MessageOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import store.ChatDatabase
import java.util.Hashtable

/** Incoming conversation events through WmsConversationsEventsHandler and the chat store. */
@RunWith(RobolectricTestRunner::class)
class ConversationEventsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use fetches ChatDatabase.getInstance again.
     */
    private val db get() = ChatDatabase.getInstance(app)
    /**
     * Messages whose sender equals the second argument, "visitor", are stored without a
     * notification.
     */
    private val handler = WmsConversationsEventsHandler(app, "visitor")
    /** The local broadcasts sent: refreshed chat ids, "app" for the application manager's refresh. */
    private val refreshes = ArrayList<String?>()

    /**
     * Builds the Hashtable payload the handler methods take.
     */
    private fun event(vararg pairs: Pair<String, Any>) = Hashtable<String, Any>(mapOf(*pairs))

    private fun notificationTexts(): List<String?> {
        // Idles the main looper first, so notifications posted through it are in place before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TEXT) }
    }

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        LiveChatUtil.updateBadgeListener(0)
        // Starting from 2 unread, later counts read 3 and 4.
        db.saveChat(Chat("c1", "Support", unreadCount = 2).apply {
            rchatid = "r1"; visitorId = "v1"; attenderId = "agent"; attenderName = "Ann"; queueStartTime = 5
        })
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                refreshes.add(if (intent.action == ZohoLiveChat.ApplicationManager.ACTION_REFRESH) "app" else intent.getStringExtra("chid"))
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter(WmsConversationsEventsHandler.ACTION_REFRESH_CHAT))
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter(ZohoLiveChat.ApplicationManager.ACTION_REFRESH))
    }

    @Test
    fun attachmentMessageForAKnownChat() {
        val file = event("name" to "cat.png", "size" to 12, "type" to "image/png", "url" to "/files/f1")
        // A message for the known remote id r1 updates c1. The last message time becomes 7000,
        // unread goes from 2 to 3, queue start is cleared to 0, m1 becomes the last message and
        // the badge reaches 1. The notification names the attachment type, and the c1 refresh
        // comes before the application one.
        handler.onChatMessage(event("chid" to "r1", "msgid" to "m1", "sender" to "agent", "dname" to "Ann", "type" to "image", "time" to 7000L, "file" to file))
        val chat = db.getChat("c1")!!
        assertEquals(7000L, chat.lastMessageTime)
        assertEquals(3, chat.unreadCount)
        assertEquals(0L, chat.queueStartTime)
        assertEquals("m1", chat.lastMessage!!.messageId)
        assertEquals(1, ZohoLiveChat.Badge.getCount())
        assertEquals("cat.png", db.getMessage("m1")!!.media!!.fileName)
        assertEquals(listOf("Ann sent an image"), notificationTexts())
        assertEquals(listOf("c1", "app"), refreshes)
    }

    @Test
    fun unreadBadgeAndNotificationRules() {
        // An id holding "$" adds no unread and no badge; the text names the attachment's type.
        handler.onChatMessage(event("r_chat_id" to "r1", "msgid" to "$1", "dname" to "Ann", "type" to "video"))
        handler.onChatMessage(event("chid" to "r1", "msgid" to "m2", "dname" to "Ann", "type" to "file"))
        // The visitor's own message is stored without a notification.
        handler.onChatMessage(event("chid" to "r1", "msgid" to "m3", "sender" to "visitor", "type" to "image"))
        // Unread 2 + m2 + m3 = 4, and the badge 2 comes from the same two messages. Notifications
        // come from $1 and m2 but not m3.
        assertEquals(4, db.getChat("c1")!!.unreadCount)
        assertEquals(2, ZohoLiveChat.Badge.getCount())
        assertEquals(listOf("Ann sent a video", "Ann sent a file"), notificationTexts())
        assertEquals(listOf("$1", "m2", "m3"), db.getMessages("c1").map { it.messageId }.sorted())

        // An unknown chat changes nothing but the application manager's refresh.
        refreshes.clear()
        // Remote id r9 matches no stored chat.
        handler.onChatMessage(event("chid" to "r9", "msgid" to "m9", "dname" to "Bob"))
        assertNull(db.getMessage("m9"))
        assertEquals(4, db.getChat("c1")!!.unreadCount)
        assertEquals(2, ZohoLiveChat.Badge.getCount())
        assertEquals(2, notificationTexts().size)
        assertEquals(listOf("app"), refreshes)
    }

    @Test
    fun requestLogsOfAVisitorsChat() {
        ZohoSalesIQ.Logger.setEnabled(true)
        // The log is stored in c1, the visitor's chat, under the chat's attender, not the event's
        // user_id or dname. It is unread, adds one unread message and one badge count, and the c1
        // refresh is seen only after the looper runs.
        handler.onRequestLogs(event("id" to "v1", "type" to "request_log", "msgid" to "log1", "user_id" to "u7", "dname" to "Guest", "msg" to "GET /pricing"))
        val log = db.getMessage("log1")!!
        assertEquals(listOf("c1", "agent", "Ann", "GET /pricing"), listOf(log.chatId, log.senderId, log.senderName, log.message))
        assertEquals(ChatAttachment.MessageType.RequestLog, log.type)
        assertFalse(log.isRead!!)
        assertEquals(3, db.getChat("c1")!!.unreadCount)
        assertEquals(1, ZohoLiveChat.Badge.getCount())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("c1"), refreshes)

        // Ignored with the logger off, for another event type, or when no chat is held with the visitor.
        handler.onRequestLogs(event("id" to "v9", "type" to "request_log", "msgid" to "log2"))
        handler.onRequestLogs(event("id" to "v1", "type" to "text", "msgid" to "log3"))
        ZohoSalesIQ.Logger.setEnabled(false)
        handler.onRequestLogs(event("id" to "v1", "type" to "request_log", "msgid" to "log4"))
        // Only log1 is stored and the counts are unchanged.
        assertEquals(listOf("log1"), db.getMessages("c1").map { it.messageId })
        assertEquals(3, db.getChat("c1")!!.unreadCount)
        assertEquals(1, ZohoLiveChat.Badge.getCount())
    }

    @Test
    fun botMessageAfterItsDelayOrAtOnceWhenCancelled() = runBlocking {
        val server = ChatServer().start(app)
        try {
            server.addChat(Chat("c1"))
            db.saveMessage(ChatAttachment("b1", "c1", "bot", "Bot", "Hello"))
            db.saveMessage(ChatAttachment("b2", "c1", "bot", "Bot", "Still there?"))
            val start = System.currentTimeMillis()
            // The returned job is joined. b1 reaches the server no sooner than 300 ms after the
            // call and is then marked Sent.
            handler.sendBotMessage(300, MessageEntity("c1", "b1")).join()
            assertTrue(System.currentTimeMillis() - start >= 300)
            assertEquals(listOf("b1"), server.messagesOf("c1").map { it.messageId })
            assertEquals(MessageOrder.Sent, db.getMessage("b1")!!.status)

            // Normal completion sends nothing more; cancelling the wait sends at once.
            server.messages["c1"]!!.clear()
            // With a 60 second delay nothing is sent 200 ms in. Cancelling sends b2 at once, which
            // the loop polls for up to 5 seconds.
            val waiting = handler.sendBotMessage(60_000, MessageEntity("c1", "b2"))
            Thread.sleep(200)
            assertTrue(server.messagesOf("c1").isEmpty())
            waiting.cancel()
            val deadline = System.currentTimeMillis() + 5000
            while (server.messagesOf("c1").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertEquals(listOf("b2"), server.messagesOf("c1").map { it.messageId })
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.stop()
        }
    }
}
