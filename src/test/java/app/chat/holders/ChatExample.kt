/*
 * Drives the chat screens end to end under Robolectric and prints what they show instead of
 * asserting. A ChatServer is seeded with one chat of three agent messages, MessagesUtil syncs them
 * and sends one visitor message, and ChatActivity is opened on that chat so its list binds the
 * message holders. After the first printout, the file row is tapped and the question row is
 * answered. waitFor keeps running the main looper until both the server and the list show the
 * result, and then the rows, the file's local path and the server's messages are printed.
 */
package app.chat.holders

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import chatserver.ChatServer
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.i_2
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import imageviewer.MessagesUtil
import kotlinx.coroutines.runBlocking
import model.Chat
import model.ChatAttachment
import model.ChatAttachment.MessageType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The chat parts' example (not a test; run with `mvn -q test -Dtest=ChatExample`): starts the chat
 * server stand-in, receives its messages and sends one through MessagesUtil, shows the chat in
 * ChatActivity through the message holders and prints what each row shows; then downloads the
 * file and answers the email question through the rows, and prints them again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class ChatExample {
    /**
     * Set in run before any helper reads it; holder and printRows both reach the rows through its
     * messageList.
     */
    private lateinit var activity: ChatActivity

    @Test
    fun run() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        val server = ChatServer().start(app)
        // These 28 bytes are served under the key that a2's media path "/files/f1" ends with, and
        // the size 28 given to a2 matches them.
        server.files["f1"] = "Open 9-17, Monday to Friday.".toByteArray()
        server.addChat(
            Chat("c1", "Support"),
            ChatAttachment("a1", "c1", "agent", "Ava", "Hello! How can I *help*?", createdTime = 1000),
            ChatAttachment("a2", "c1", "agent", "Ava", createdTime = 2000).apply {
                media = ChatAttachment.MessageMedia("hours.txt", 28, "text/plain", "/files/f1")
            },
            ChatAttachment("a3", "c1", "agent", "Ava", "May I have your email?", MessageType.WidgetInputEmail, createdTime = 3000).apply {
                isInteractive = true
                inputConfig = ChatAttachment.InputConfig(ChatAttachment.InputConfig.Input("Email"), null)
            })
        println("received: " + MessagesUtil.chatSyncer("c1"))
        println("sent: " + MessagesUtil.messageQueries.sendMessage("When are you open?", "c1"))
        val intent = Intent(app, ChatActivity::class.java).putExtra(ChatActivity.CHAT_ID, "c1").putExtra(ChatActivity.VISITOR_ID, "visitor")
        // setup() takes the activity through create, start, resume and visible, so its list exists
        // when printRows reads it.
        activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        printRows("The chat")

        // Position 1 is taken to be a2's file row. Tapping its container starts the download, and
        // the wait ends once the rebound row shows its open layout.
        holder(1).itemView.findViewById<View>(ViewIds.attachmentContainer).performClick()
        waitFor { holder(1).itemView.findViewById<View>(ViewIds.attachmentOpenLayout).visibility == View.VISIBLE }
        // Row 2 is taken to be the question a3: text goes into its EditText i_2.M1, then i_2.Z1 is
        // clicked.
        holder(2).itemView.findViewById<EditText>(i_2.M1).setText("ann@example.com")
        holder(2).itemView.findViewById<View>(i_2.Z1).performClick()
        // Five rows are the three received messages, the one sent earlier and the answer. Waiting
        // on the adapter as well as the server keeps the next printout from running before the
        // list has rebound.
        waitFor { server.messagesOf("c1").any { it.message == "ann@example.com" } && activity.messageList.adapter!!.itemCount == 5 }
        printRows("After downloading the file and answering the question")
        // The !! calls throw if the download left no local media on the stored a2.
        println("The file's local copy: " + store.ChatDatabase.getInstance(app).getMessage("a2")!!.localMedia!!.filePath)
        // Messages without text, such as the file, are listed by their media file name.
        println("The server holds: " + server.messagesOf("c1").map { it.message ?: it.media?.fileName })
        server.stop()
    }

    /**
     * The !! throws when the position has no laid-out holder.
     */
    private fun holder(position: Int) = activity.messageList.findViewHolderForAdapterPosition(position)!!

    /**
     * Polls up to 500 times, 10 ms apart. Each round first runs the queued main-looper tasks, so
     * results posted from other threads reach the views before the condition is checked.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun printRows(title: String) {
        // Idling first lets pending binds land, so the printout matches the current data.
        shadowOf(Looper.getMainLooper()).idle()
        println("== $title")
        for (i in 0 until activity.messageList.adapter!!.itemCount) {
            val row = holder(i)
            println("  ${row.javaClass.simpleName}: " + texts(row.itemView).joinToString(" | "))
        }
    }

    /** The texts (or, when empty, the hints) of the row's shown text views. */
    private fun texts(view: View): List<String> = when {
        // isShown also checks ancestors, so anything inside a hidden view adds nothing and only
        // visible text is listed.
        !view.isShown -> emptyList()
        // An empty text falls back to its hint in brackets, and with neither the view adds no
        // entry. For example, an empty field with hint Email gives "[Email]".
        view is TextView -> listOfNotNull((view.text.ifEmpty { view.hint?.let { "[$it]" } ?: "" }).toString().ifEmpty { null })
        // Children are visited in order, depth first, so the texts come out in layout order.
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
