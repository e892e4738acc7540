/*
 * Robolectric JUnit tests that drive each message use case, through MessagesUtil or a class built
 * on the shared repository, against a local ChatServer and the on-device ChatDatabase. Most tests
 * check both the stored copy and the server's copy after a call. setUp gives every test the same
 * start: chat c1 holds agent messages a1 (time 1000) and a2 (time 2000), chat c2 is empty, and
 * both are synced into the store. Failures are read as ChatResponse error codes: 404 for an
 * unknown chat or message, and NETWORK once the server is stopped. Each test body runs in
 * runBlocking, so its calls complete in the order written.
 */
package messages

import app.upload.ProgressFileRequestBody
import chatserver.ChatServer
import com.zoho.livechat.android.provider.MobilistenInitProvider
import imageviewer.ChatRepository
import imageviewer.MessagesUtil
import java.io.File
import java.io.IOException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import model.Chat
import model.ChatAttachment
import model.ChatAttachment.ChatSetting
import model.ChatAttachment.MessageOrder
import model.ChatAttachment.MessageType
import okio.Buffer
import okio.Sink
import okio.buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import response.ChatResponse
import store.ChatDatabase

/** The message use cases through MessagesUtil, the chat store and the chat server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    /**
     * Started anew in setUp for each test and stopped in tearDown.
     */
    private lateinit var server: ChatServer
    /**
     * Shared instance handed to the use cases built directly here, such as MediaMessageSender,
     * ChatMessageObserver and ReadStatusChecker.
     */
    private val repository = ChatRepository.getInstance()
    /**
     * A getter, not a stored field, so each use asks getInstance again with the application of the
     * running Robolectric environment.
     */
    private val db get() = ChatDatabase.getInstance(RuntimeEnvironment.getApplication())

    /**
     * Messages default to sender "agent" in chat "c1". The times feed the pager's range test:
     * 1500..2500 holds only a2 at 2000.
     */
    private fun msg(id: String, text: String, time: Long, sender: String = "agent", chat: String = "c1") =
        ChatAttachment(id, chat, sender, message = text, createdTime = time)

    /**
     * The !! makes a null list fail the test with an exception instead of comparing as empty.
     */
    private fun ids(list: List<ChatAttachment>?) = list!!.map { it.messageId }
    private fun serverIds(chatId: String) = ids(server.messagesOf(chatId))
    /**
     * Looks only in c1. first throws when the id is absent, so a call also asserts that the
     * message reached the server.
     */
    private fun serverMessage(id: String) = server.messagesOf("c1").first { it.messageId == id }
    /**
     * The whole response is the failure message. A response with no error gives null, which never
     * equals the expected code.
     */
    private fun assertError(code: Int, response: ChatResponse<*>) = assertEquals(response.toString(), code, response.error?.code)

    @Before
    fun setUp(): Unit = runBlocking {
        // Robolectric does not start the manifest's providers as Android does: start the one here.
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        // Kept in a field so tearDown and serverNotAnsweringGivesErrors can stop it.
        server = ChatServer().start(RuntimeEnvironment.getApplication())
        server.addChat(Chat("c1", "Support"), msg("a1", "Hello there", 1000), msg("a2", "How can I HELP you?", 2000))
        // Empty at the start: a target for forwarding and the second chat in the all-messages
        // checks.
        server.addChat(Chat("c2", "Sales"))
        // Both syncs must succeed, so a broken sync stops the test here instead of showing up as a
        // wrong list later.
        assertTrue(MessagesUtil.chatSyncer("c1").isSuccess && MessagesUtil.chatSyncer("c2").isSuccess)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun sendTextMessage() = runBlocking {
        // data is the sent message as returned, and its id is then looked up on both sides.
        val sent = MessagesUtil.messageQueries.sendMessage("Hi", "c1").data!!
        assertEquals(MessageOrder.Sent, db.getMessage(sent.messageId)!!.status)
        assertEquals("Hi", serverMessage(sent.messageId).message)
        // Without enforceSync the server's newer messages stay there; with it they are stored too.
        server.addChat(server.chats["c1"]!!, msg("a3", "Anyone?", 3000))
        // a3 is on the server only at this point. A plain send leaves it there, which the lookup
        // returning null shows.
        MessagesUtil.messageQueries.sendMessage("One", "c1")
        assertNull(db.getMessage("a3"))
        MessagesUtil.messageQueries.sendMessage("Two", "c1", enforceSync = true)
        assertEquals("Anyone?", db.getMessage("a3")!!.message)
        // A chat the server does not know gives NOT_FOUND, and no message is returned.
        assertError(ChatResponse.NOT_FOUND, MessagesUtil.messageQueries.sendMessage("Hi", "nochat"))
    }

    @Test
    fun resendFailedMessage() = runBlocking {
        // Removing c1 from the server's chats makes the send fail with 404. The same Chat object
        // is kept so it can be put back before the retry.
        val chat = server.chats.remove("c1")!!
        val failed = MessagesUtil.messageQueries.sendMessage("Hi", "c1")
        assertError(404, failed)
        // The failed message is still stored, as the last one after a1 and a2, with status
        // Failure.
        val stored = MessagesUtil.messageQueries.fetchMessageList().data!!.last()
        assertEquals(MessageOrder.Failure, stored.status)
        server.chats["c1"] = chat
        // Retrying the stored message after c1 is back turns it to Sent and delivers the same id
        // to the server.
        assertTrue(MessagesUtil.messageRetrier(stored).isSuccess)
        assertEquals(MessageOrder.Sent, db.getMessage(stored.messageId)!!.status)
        assertEquals("Hi", serverMessage(stored.messageId).message)
    }

    @Test
    fun sendMediaMessageUploadsFiles() = runBlocking {
        // The 20480 bytes count up and wrap every 256, so the byte-for-byte check below catches
        // reordered or lost chunks.
        val file = File.createTempFile("photo", ".png").apply { writeBytes(ByteArray(20480) { it.toByte() }) }
        // Arguments in order: chat c1, sender visitor, new id m1, thread a1 (checked as threadId
        // below), and caption Look.
        val result = MediaMessageSender(repository).sendMediaMessage("c1", "visitor", "m1", "a1", "Look",
            MessageType.Image, files = listOf(file))
        assertTrue(result.toString(), result.isSuccess)
        val stored = db.getMessage("m1")!!
        assertEquals(listOf(100, MessageOrder.Sent), listOf(stored.progress, stored.status))
        assertEquals(20480L, stored.media!!.size)
        val url = serverMessage("m1").media!!.url!!
        // The server keeps uploads keyed by the part of the media URL after its last '/'.
        assertTrue(server.files[url.substringAfterLast('/')]!!.contentEquals(file.readBytes()))
        assertEquals("image/png", stored.media!!.contentType)
        assertEquals(listOf("Look", "a1"), listOf(stored.message, stored.threadId))
        // An unknown chat fails the same way when the thread id is empty.
        assertError(404, MediaMessageSender(repository).sendMediaMessage("nochat", "v", "m2", "", files = listOf(file)))

        // A connection that drops while the file is written fails the upload, short of 100.
        val percents = mutableListOf<Int>()
        // A sink that keeps Buffer's other behaviour but throws on the first write, like a
        // connection lost mid-upload.
        val dropped = object : Sink by Buffer() {
            override fun write(source: Buffer, byteCount: Long) = throw IOException("connection dropped")
        }
        assertThrows(IOException::class.java) {
            // The test expects the IOException to escape writeTo, with only the starting 0
            // reported first and no later percentage.
            ProgressFileRequestBody(file, "m3", "image/png") { _, percent -> percents += percent }.writeTo(dropped.buffer())
        }
        assertEquals(listOf(0), percents)
    }

    @Test
    fun fetchMessageList() = runBlocking {
        // Lists stored messages across all chats; c2 is empty, so only c1's two appear.
        assertEquals(listOf("a1", "a2"), ids(MessagesUtil.messageQueries.fetchMessageList().data))
    }

    @Test
    fun observeMessages() = runBlocking {
        // Collects until an emission holds three messages.
        val seen = async { MessagesUtil.messageQueries.observeMessages().data!!.first { it.size == 3 } }
        // runBlocking runs on one thread, so the async block only starts collecting once this
        // coroutine suspends. Yielding makes the flow observe the send rather than only its
        // result.
        yield()
        val sent = MessagesUtil.messageQueries.sendMessage("Hi", "c2").data!!
        // The list spans chats: the message sent to c2 follows c1's a1 and a2.
        assertEquals(listOf("a1", "a2", sent.messageId), ids(seen.await()))
    }

    @Test
    fun observeChatMessages() = runBlocking {
        val chats = ChatMessageObserver(repository)("c1").data!!.first()
        assertEquals("Support", chats.single().title)
        assertEquals(listOf("a1", "a2"), ids(chats.single().messages))
        // An unknown chat gives the 404 response directly, with no flow to collect.
        assertError(404, ChatMessageObserver(repository)("nochat"))
    }

    @Test
    fun fetchMessagesSince() = runBlocking {
        server.addChat(server.chats["c1"]!!, msg("a3", "Anyone?", 3000))
        // The anchor a1 is left out, and a3, so far only on the server, is fetched and returned.
        assertEquals(listOf("a2", "a3"), ids(MessagesUtil.messageSearch.fetchMessagesSince("a1", "c1").data))
        assertEquals("Anyone?", db.getMessage("a3")!!.message)
        // Both an unknown anchor message and an unknown chat give 404.
        assertError(404, MessagesUtil.messageSearch.fetchMessagesSince("nomessage", "c1"))
        assertError(404, MessagesUtil.messageSearch.fetchMessagesSince("a1", "nochat"))
    }

    @Test
    fun observeMessagesInChat() = runBlocking {
        // Adds a visitor message to c1, so the "agent" filter below returns two messages and the
        // null filter returns three.
        MessagesUtil.messageQueries.sendMessage("Hi", "c1")
        assertEquals(listOf("a1", "a2"), ids(MessagesUtil.messageSearch.observeMessagesInChat("agent", "c1").data!!.first()))
        assertEquals(3, MessagesUtil.messageSearch.observeMessagesInChat(null, "c1").data!!.first().size)
        assertError(404, MessagesUtil.messageSearch.observeMessagesInChat(null, "nochat"))
    }

    @Test
    fun searchMessagesByTextAndType() = runBlocking {
        val search = MessagesUtil.messageSearch
        // The match ignores case: "help" finds "How can I HELP you?" but not "Hello there".
        assertEquals(listOf("a2"), ids(search.searchMessages("help", "c1", null).data!!.first()))
        assertEquals(listOf("a2"), ids(search.searchMessages("HELP", "c1", MessageType.Text).data!!.first()))
        // A type filter that matches no message gives an empty list, not an error.
        assertTrue(search.searchMessages("help", "c1", MessageType.Image).data!!.first()!!.isEmpty())
        assertError(404, search.searchMessages("help", "nochat", null))
        // The query is matched as written: % and _ are no wildcards.
        server.addChat(server.chats["c2"]!!, msg("b1", "1000 units", 1000, chat = "c2"),
            msg("b2", "Save 100%", 2000, chat = "c2"), msg("b3", "3 days", 3000, chat = "c2"))
        assertTrue(MessagesUtil.chatSyncer("c2").isSuccess)
        // If % were a wildcard, "100%" would also match "1000 units". Only b2 is expected.
        assertEquals(listOf("b2"), ids(search.searchMessages("100%", "c2", null).data!!.first()))
        // If _ matched any one character, "3_days" would match "3 days". An empty list is
        // expected.
        assertTrue(search.searchMessages("3_days", "c2", null).data!!.first()!!.isEmpty())
    }

    @Test
    fun fetchMessagePage() = runBlocking {
        // a3 is only on the server here, yet the pages below include it.
        server.addChat(server.chats["c1"]!!, msg("a3", "Anyone?", 3000))
        val pager = MessagesUtil.messagePager
        // Anchored at a2, the page holds a2 and what follows. hasPrevious is true because a1 lies
        // before it, and hasNext is false because a3 is last.
        val around = pager("c1", "", "a2", "visitor").data!!
        assertEquals(listOf("a2", "a3"), ids(around.messages))
        assertEquals(listOf(true, false), listOf(around.hasPrevious, around.hasNext))
        // previous = true gives only the messages before the anchor, without the anchor itself.
        assertEquals(listOf("a1"), ids(pager("c1", "", "a2", "visitor", previous = true).data!!.messages))
        // With no anchor, the range 1500..2500 picks a2 (2000) and drops a1 (1000) and a3 (3000).
        assertEquals(listOf("a2"), ids(pager("c1", "", "", "visitor", 1500, 2500).data!!.messages))
        MessagesUtil.readMarker("c1", "a1", null)
        // The server's chat is re-added with a1 as its last-read message so the lastRead page
        // starts there.
        server.addChat(server.chats["c1"]!!.apply { lastReadMessageId = "a1" })
        // With lastRead the anchor "x", which matches no message, does not cause an error, and the
        // page runs from a1 through a3.
        assertEquals(listOf("a1", "a2", "a3"), ids(pager("c1", "", "x", "visitor", lastRead = true).data!!.messages))
        // Without lastRead, an unknown anchor gives 404.
        assertError(404, pager("c1", "", "nomessage", "visitor"))
    }

    @Test
    fun editMessageText() = runBlocking {
        assertTrue(MessagesUtil.messageEditor.editMessageText("a1", "c1", "Edited").isSuccess)
        assertEquals("Edited", db.getMessage("a1")!!.message)
        assertEquals("Edited", serverMessage("a1").message)
        // The message must belong to the given chat: a1 with c2 gives 404.
        assertError(404, MessagesUtil.messageEditor.editMessageText("a1", "c2", "Edited"))
    }

    @Test
    fun deletePinAndChangeType() = runBlocking {
        val actions = MessagesUtil.messageActions
        assertTrue(actions.pinMessage("a1", "c1").isSuccess)
        assertTrue(db.getMessage("a1")!!.isPinned && serverMessage("a1").isPinned)
        // Takes no chat id, unlike pinMessage.
        assertTrue(actions.updateMessageType("a1", MessageType.RequestLog).isSuccess)
        assertEquals(MessageType.RequestLog, serverMessage("a1").type)
        // Argument order is chat then message, the reverse of pinMessage.
        assertTrue(actions.deleteMessage("c1", "a2").isSuccess)
        assertEquals(listOf("a1"), serverIds("c1"))
        assertNull(db.getMessage("a2"))
        // Deleting the same message again gives 404.
        assertError(404, actions.deleteMessage("c1", "a2"))
        assertError(404, actions.pinMessage("a1", "c2"))
    }

    @Test
    fun forwardMessage() = runBlocking {
        // Arguments are the message and then the target chat. The text is copied into c2 on both
        // server and store.
        assertTrue(MessagesUtil.messageForwarder("a1", "c2").isSuccess)
        assertEquals("Hello there", server.messagesOf("c2").single().message)
        assertEquals(listOf("Hello there"), db.getMessages("c2").map { it.message })
        assertError(404, MessagesUtil.messageForwarder("a1", "nochat"))
        assertError(404, MessagesUtil.messageForwarder("nomessage", "c2"))
    }

    @Test
    fun readBodyAndCheckType() = runBlocking {
        val inspector = MessagesUtil.messageInspector
        assertEquals("Hello there", inspector.getMessageBody("a1").data)
        // data is the answer to the type check.
        assertEquals(true, inspector.checkMessageType("a1", MessageType.Text).data)
        assertEquals(false, inspector.checkMessageType("a1", MessageType.Image).data)
        assertError(404, inspector.getMessageBody("nomessage"))
        assertError(404, inspector.checkMessageType("nomessage", MessageType.Text))
    }

    @Test
    fun updateMessageStatus() = runBlocking {
        // Returns the updated message, whose status is read back from data.
        val updated = MessagesUtil.messageStatusUpdater.updateMessageStatus("a1", "c1", MessageOrder.Failure)
        assertEquals(MessageOrder.Failure, updated.data!!.status)
        assertEquals(MessageOrder.Failure, db.getMessage("a1")!!.status)
        assertError(404, MessagesUtil.messageStatusUpdater.updateMessageStatus("a1", "c2", MessageOrder.Sent))
    }

    @Test
    fun markMessagesReadOrDelivered() = runBlocking {
        // Destructuring takes c1's first two stored messages, a1 then a2.
        val (a1, a2) = db.getMessages("c1")
        // The flag true marks delivery only: isRead stays false.
        assertTrue(MessagesUtil.markMessagesUseCase(listOf(a1), true).isSuccess)
        assertTrue(db.getMessage("a1")!!.isDelivered && serverMessage("a1").isDelivered)
        assertEquals(false, db.getMessage("a1")!!.isRead)
        // A null flag marks the message as read.
        MessagesUtil.markMessagesUseCase(listOf(a2), null)
        assertTrue(db.getMessage("a2")!!.isRead == true && serverMessage("a2").isRead == true)
        // A message that exists on neither side gives 404.
        assertError(404, MessagesUtil.markMessagesUseCase(listOf(msg("x", "", 0)), false))
    }

    @Test
    fun markReadUpToAndCheckRead() = runBlocking {
        server.addChat(server.chats["c1"]!!, msg("a3", "Anyone?", 3000))
        // Syncs a3 into the store so three messages exist for the read check.
        MessagesUtil.chatSyncer("c1")
        // Marks c1 read up to a2 with read time 1234: a1 and a2 count as read, a3 does not.
        assertTrue(MessagesUtil.readMarker("c1", "a2", 1234).isSuccess)
        val checker = ReadStatusChecker(repository)
        assertEquals(listOf(true, true, false), listOf("a1", "a2", "a3").map { checker.isMessageRead("c1", it).data })
        assertEquals(1234, db.getChat("c1")!!.readTime)
        // The test does not expect the server's copy to change by the time readMarker returns. It
        // polls every 10 ms and gives up with a timeout exception after 5 s.
        withTimeout(5000) { while (server.chats["c1"]!!.lastReadMessageId != "a2") delay(10) }
        assertEquals(1234, server.chats["c1"]!!.readTime)
        assertError(404, MessagesUtil.readMarker("c1", "nomessage", null))
        // a1 is not in c2, so the check gives 404.
        assertError(404, checker.isMessageRead("c2", "a1"))
    }

    @Test
    fun muteAndBlockSender() = runBlocking {
        // The server stores the mute as the pair (muted sender, muting user): agent then visitor.
        assertTrue(MessagesUtil.muteController("visitor", "agent", true).isSuccess)
        assertTrue(("agent" to "visitor") in server.mutes)
        // Called without the flag, it removes the pair again.
        MessagesUtil.muteController("visitor", "agent")
        assertFalse(("agent" to "visitor") in server.mutes)
        assertTrue(MessagesUtil.senderBlocker("agent", "visitor", ChatAttachment.MessageSource.Chat).isSuccess)
        // After the block, visitor's page holds none of agent's messages, while another viewer
        // still gets both.
        assertTrue(MessagesUtil.messagePager("c1", "", "a1", "visitor").data!!.messages.isEmpty())
        assertEquals(2, MessagesUtil.messagePager("c1", "", "a1", "other").data!!.messages.size)
    }

    @Test
    fun reactToMessage() = runBlocking {
        assertTrue(MessagesUtil.reactionSender.addReaction("c1", "a1", ChatAttachment.MessageFormat("+1")).isSuccess)
        assertEquals(listOf("+1"), db.getMessage("a1")!!.reactions)
        assertEquals(listOf("+1"), serverMessage("a1").reactions)
    }

    @Test
    fun clearChat() = runBlocking {
        // Empties c1 in the store and on the server.
        assertTrue(MessagesUtil.chatCleaner("c1").isSuccess)
        assertTrue(db.getMessages("c1").isEmpty() && serverIds("c1").isEmpty())
        assertError(404, MessagesUtil.chatCleaner("nochat"))
    }

    @Test
    fun discardDrafts() = runBlocking {
        // The draft exists only in the store, as a visitor message at time 5000.
        db.saveMessage(msg("d1", "draft", 5000, "visitor").apply { isDraft = true })
        assertTrue(MessagesUtil.draftCleaner().isSuccess)
        assertNull(db.getMessage("d1"))
        // Only the draft goes: a1 and a2 remain across all chats.
        assertEquals(2, db.getMessages().size)
    }

    @Test
    fun syncChatWithServer() = runBlocking {
        // The server drops a1, renames c1 and gains a3, while the store gets an unsent local
        // message u1.
        server.messages["c1"]!!.removeAt(0)
        server.addChat(server.chats["c1"]!!.apply { title = "Help desk" }, msg("a3", "Anyone?", 3000))
        db.saveMessage(msg("u1", "unsent", 4000, "visitor").apply { status = MessageOrder.Failure })
        assertTrue(MessagesUtil.chatSyncer("c1").isSuccess)
        // After the sync, a1 is gone from the store, a3 is added, and the Failure message u1 is
        // kept.
        assertEquals(listOf("a2", "a3", "u1"), ids(db.getMessages("c1")))
        assertEquals("Help desk", db.getChat("c1")!!.title)
        assertError(404, MessagesUtil.chatSyncer("nochat"))
    }

    @Test
    fun updateChatPreferencesAndSubject() = runBlocking {
        val updater = MessagesUtil.chatUpdater
        // The chat is found through message a1. The key joins the lower-case type and the setting
        // name: Image with autoDownload gives "image.autoDownload".
        assertTrue(updater.updateChatPreferences("a1", MessageType.Image, ChatSetting("autoDownload", "off")).isSuccess)
        assertEquals(mapOf("image.autoDownload" to "off"), db.getChat("c1")!!.preferences)
        assertEquals(mapOf("image.autoDownload" to "off"), server.chats["c1"]!!.preferences)
        // Arguments are chat, message and setting. The setting's value becomes the subject.
        assertTrue(updater.updateChatSubject("c1", "a2", ChatSetting("subject", "Billing")).isSuccess)
        assertEquals("Billing", db.getChat("c1")!!.subject)
        assertEquals("Billing", server.chats["c1"]!!.subject)
        assertError(404, updater.updateChatSubject("c1", "nomessage", ChatSetting("subject", "x")))
        // Both updaters give 404 for an unknown message, whichever type or setting is passed.
        assertError(404, updater.updateChatPreferences("nomessage", MessageType.Text, ChatSetting("a", "b")))
    }

    @Test
    fun serverNotAnsweringGivesErrors() = runBlocking {
        // Stopped before any call, so each call below finds no server to answer.
        server.stop()
        val sent = MessagesUtil.messageQueries.sendMessage("Hi", "c1")
        assertError(ChatResponse.NETWORK, sent)
        // The failed send is still stored, last in c1, with status Failure.
        assertEquals(MessageOrder.Failure, db.getMessages("c1").last().status)
        assertError(ChatResponse.NETWORK, MessagesUtil.chatSyncer("c1"))
        assertError(ChatResponse.NETWORK, MessagesUtil.messageActions.pinMessage("a1", "c1"))
        // A failed pin leaves the stored message unpinned.
        assertFalse(db.getMessage("a1")!!.isPinned)
        // Paging needs the server too and fails the same way.
        assertError(ChatResponse.NETWORK, MessagesUtil.messagePager("c1", "", "a1", "visitor"))
    }
}
