/*
 * Exercises the chat use cases through ConversationsRepository against a ChatServer and the
 * ChatDatabase store, checking both sides after each call. conversations walks the success path:
 * creating, observing, waiting status, unread counts, renaming and archiving. The other test
 * checks the error codes for unknown ids and that archiving with one unknown id changes nothing.
 * It also checks that once the server is stopped, calls report NETWORK and leave the store as it
 * was.
 */
package app.data

import app.chat.ArchiveChatsUseCase
import app.chat.ChatStatusUseCase
import app.chat.CreateChatUseCase
import app.chat.CreateConversationUseCase
import app.chat.MarkChatReadUseCase
import app.chat.ObserveConversationsUseCase
import app.chat.UpdateChatTitleUseCase
import app.chat.UpdateUnreadCountUseCase
import app.wms.conversations.WmsConversationsEventsHandler
import chatserver.ChatServer
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import response.ChatResponse
import store.ChatDatabase
import java.util.Hashtable

/** The conversation use cases over ConversationsRepository, the chat store and the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConversationsTest {
    private lateinit var server: ChatServer
    private val repository = ConversationsRepository.getInstance()
    /**
     * A getter, so each use fetches ChatDatabase.getInstance anew.
     */
    private val db get() = ChatDatabase.getInstance(RuntimeEnvironment.getApplication())
    private val createChat = CreateChatUseCase(repository)

    /**
     * Creates a chat with fixed fields. data!! fails the test when creation returned no chat.
     */
    private suspend fun newChat(title: String) =
        createChat.createChat(title, "About billing", true, false, "billing", "Billing", "A chat").data!!

    /**
     * The whole response is the failure message, so a mismatch shows what came back. A response
     * without an error compares null with the code.
     */
    private fun assertError(code: Int, response: ChatResponse<*>) = assertEquals(response.toString(), code, response.error?.code)

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        // A fresh server for each test, stopped in tearDown.
        server = ChatServer().start(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun conversations() = runBlocking {
        val chat = newChat("Support")
        val team = CreateConversationUseCase(repository)
            .createConversation("Team", "All hands", "https://x/avatar.png", "https://x/banner.png", "staff").data!!
        // Creation reaches the server with title and privacy, and the store with the banner URL.
        assertEquals("Support", server.chats[chat.id]!!.title)
        assertTrue(server.chats[chat.id]!!.isPrivate)
        assertEquals("https://x/banner.png", db.getChat(team.id)!!.bannerUrl)

        val observed = ObserveConversationsUseCase(repository).observeConversations()
        // Compared as sets, so the order of the two conversations does not matter.
        assertEquals(setOf(chat.id, team.id), observed.first().map { it.id }.toSet())
        // A new chat waits for its first message, until one comes in.
        val status = ChatStatusUseCase(repository).observeChatStatus(chat.id, ChatStatusUseCase.ChatState.WaitingMessage)
        assertTrue(status.first())
        // The event names the chat by its rchatid under "chid", not by its id. The !! requires
        // creation to have set rchatid.
        WmsConversationsEventsHandler().onChatMessage(Hashtable(mapOf("chid" to chat.rchatid!!, "msgid" to "m1", "msg" to "Hi")))
        assertFalse(status.first())

        UpdateUnreadCountUseCase(repository).updateUnreadCount(chat.id, 4)
        assertEquals(4, db.getChat(chat.id)!!.unreadCount)
        MarkChatReadUseCase(repository).markChatRead(chat.id)
        assertEquals(0, db.getChat(chat.id)!!.unreadCount)
        // A null count leaves the unread count at 0 here, where it already was.
        UpdateUnreadCountUseCase(repository).updateUnreadCount(chat.id, null)
        assertEquals(0, db.getChat(chat.id)!!.unreadCount)

        assertTrue(UpdateChatTitleUseCase(repository).updateChatTitle(chat.id, "Billing help").isSuccess)
        assertEquals("Billing help", server.chats[chat.id]!!.title)
        assertEquals("Billing help", db.getChat(chat.id)!!.title)

        assertTrue(ArchiveChatsUseCase(repository).archiveChats(listOf(team.id)).isSuccess)
        assertTrue(server.chats[team.id]!!.archived)
        // The archived conversation drops out of the observed list.
        assertEquals(listOf(chat.id), observed.first().map { it.id })
    }

    @Test
    fun unknownChatsAndAServerThatDoesNotAnswerFail() = runBlocking {
        val chat = newChat("Support")
        // Unknown ids give NOT_FOUND rather than an empty success.
        assertError(ChatResponse.NOT_FOUND, MarkChatReadUseCase(repository).markChatRead("nope"))
        assertError(ChatResponse.NOT_FOUND, UpdateUnreadCountUseCase(repository).updateUnreadCount("nope", 2))
        assertError(ChatResponse.NOT_FOUND, UpdateChatTitleUseCase(repository).updateChatTitle("nope", "x"))
        // One unknown id archives none of them.
        assertError(404, ArchiveChatsUseCase(repository).archiveChats(listOf(chat.id, "nope")))
        // Neither the store nor the server marks the known chat archived.
        assertFalse(db.getChat(chat.id)!!.archived)
        assertFalse(server.chats[chat.id]!!.archived)

        server.stop()
        // With the server down, the rename fails with NETWORK and the stored title stays
        // unchanged.
        assertError(ChatResponse.NETWORK, UpdateChatTitleUseCase(repository).updateChatTitle(chat.id, "Renamed"))
        assertEquals("Support", db.getChat(chat.id)!!.title)
        assertError(ChatResponse.NETWORK, createChat.createChat("Lost", "", false, true, "", "", ""))
        // The failed create adds nothing, so the store still holds only the first chat.
        assertEquals(listOf(chat.id), db.getChats().map { it.id })
    }
}
