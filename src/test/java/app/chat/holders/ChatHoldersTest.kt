/*
 * Checks what each message holder in ChatActivity's list shows and does when tapped, against a
 * ChatServer and the ChatDatabase store. Every test saves its messages with open, which starts the
 * activity on chat c1, and then reads or clicks views of the holders at given adapter positions.
 * Results produced off the main thread are awaited with waitFor, which keeps idling the main
 * looper. message takes rising created times from the shared time counter, so a test's messages
 * get increasing times in the order they are built. start and stop run around each test, so each
 * one gets its own server holding chat c1.
 */
package app.chat.holders

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import chatserver.ChatServer
import com.google.gson.JsonParser
import com.zoho.livechat.android.DrawableIds
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.i_2
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.customviews.CircularProgressView
import countrycodes.MediaPlaybackUtil
import java.time.Duration
import model.Chat
import model.ChatAttachment
import model.ChatAttachment.MessageOrder
import model.ChatAttachment.MessageType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import store.ChatDatabase

/** The message holders in ChatActivity's list, over the chat store and the chat server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class ChatHoldersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use asks ChatDatabase.getInstance again instead of holding one instance.
     */
    private val store get() = ChatDatabase.getInstance(app)
    private lateinit var server: ChatServer
    private lateinit var activity: ChatActivity
    /**
     * The next created time handed out by message. It starts at 1000 and goes up by one per
     * message built, so the first message gets 1000 and the next gets 1001.
     */
    private var time = 1000L

    @Before
    fun start() {
        // Runs the provider's setup before the server or the store is touched.
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        server = ChatServer().start(app)
        val chat = Chat("c1", "Support")
        // The chat goes both to the server and into the store. The tests read sends from the
        // server and saved state from the store.
        server.addChat(chat)
        store.saveChat(chat)
    }

    @After
    fun stop() {
        server.stop()
    }

    /**
     * Defaults give an agent text message in Sent state. Each call uses the current time and then
     * advances it.
     */
    private fun message(id: String, text: String?, sender: String = "agent", type: MessageType = MessageType.Text) =
        ChatAttachment(id, "c1", sender, "Ava", text, type, MessageOrder.Sent, time++)

    /**
     * With bytes, the server gets them under the message id and the size is their length. With
     * null nothing is registered and the size is 10, so file("2", "README", null) has size 10 and
     * no file behind its path.
     */
    private fun file(id: String, name: String, bytes: ByteArray?, type: String = "application/pdf", sender: String = "agent") =
        message(id, null, sender).apply {
            if (bytes != null) server.files[id] = bytes
            media = ChatAttachment.MessageMedia(name, bytes?.size?.toLong() ?: 10, type, "/files/$id")
        }

    /**
     * The messages are stored before the activity starts, so its first load has them. status
     * travels as the STATUS extra: 2 by default, while the closed-chat test passes 3.
     */
    private fun open(vararg messages: ChatAttachment, status: Int = 2) {
        store.saveMessages(messages.toList())
        val intent = Intent(app, ChatActivity::class.java).putExtra(ChatActivity.CHAT_ID, "c1")
            .putExtra(ChatActivity.VISITOR_ID, "visitor").putExtra(ChatActivity.STATUS, status)
        activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        // Idling lets the list bind its rows before any assertion reads them.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs queued main-looper tasks one at a time until the next one is due after now + ms. A task
     * that keeps posting itself later therefore cannot keep this from returning, unlike idle. A
     * next time of 0, meaning nothing is queued, also falls outside 1..end and ends the loop.
     */
    private fun runFor(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = android.os.SystemClock.uptimeMillis() + ms
        while (looper.nextScheduledTaskTime.toMillis() in 1..end) looper.runOneTask()
    }

    /**
     * Up to 500 rounds of idling, checking and sleeping 10 ms. It throws if the condition never
     * holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> holder(position: Int) = activity.messageList.findViewHolderForAdapterPosition(position) as T
    private fun RecyclerViewHolder.view(id: Int): View = itemView.findViewById(id)
    private fun RecyclerViewHolder.text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * The resource id the ImageView's drawable was created from, compared with the R.drawable and
     * DrawableIds constants.
     */
    private fun ImageView.res() = shadowOf(drawable).createdFromResId
    /**
     * Only the visitor's messages on the server, which are what the holders sent, in the server's
     * order.
     */
    private fun sentTexts() = server.messagesOf("c1").filter { it.senderId == "visitor" }.map { it.message }

    @Test
    fun textMessage() {
        // Message 1 is the visitor's own, carrying a moderation flag and marked read. Message 2 is
        // the agent's, and message 3 is a visitor send that failed.
        open(message("1", "Hi *there*", "visitor").apply { moderation = ChatAttachment.Moderation(ChatAttachment.Moderation.Type.ContentModerationWaring); isRead = true },
            message("2", "Hello"), message("3", "Sorry", "visitor").apply { status = MessageOrder.Failure })
        val own = holder<ChatMessageViewHolder>(0)
        // The asterisks are not shown in the row, but the long click further down copies the raw
        // text with them.
        assertEquals("Hi there", own.text(ViewIds.siq_msg_text))
        assertEquals(View.VISIBLE, own.statusIcon.visibility)
        assertEquals(R.drawable.chat_status_read, own.statusIcon.res())
        assertEquals(View.VISIBLE, own.view(ViewIds.generated_indication_icon).visibility)
        val other = holder<ChatMessageViewHolder>(1)
        // The agent's row shows no status icon at all.
        assertEquals(View.GONE, other.statusIcon.visibility)
        assertEquals(R.drawable.chat_status_failed, holder<ChatMessageViewHolder>(2).statusIcon.res())
        assertEquals(View.GONE, other.view(ViewIds.generated_indication_icon).visibility)
        // Own and agent rows must differ in text colour.
        assertNotEquals((own.view(ViewIds.siq_msg_text) as TextView).currentTextColor, (other.view(ViewIds.siq_msg_text) as TextView).currentTextColor)
        own.view(ViewIds.siq_msg_text).performLongClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Hi *there*", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun fileAttachment() {
        // 1 is a 3000-byte download, 2 has no bytes on the server, 3 is a failed visitor send, and
        // 4 is still uploading.
        open(file("1", "report.pdf", ByteArray(3000) { it.toByte() }), file("2", "README", null),
            file("3", "draft.txt", ByteArray(5), sender = "visitor").apply { status = MessageOrder.Failure },
            file("4", "up.txt", ByteArray(5), sender = "visitor").apply { status = MessageOrder.Uploading })
        val report = holder<AttachmentViewHolder>(0)
        assertEquals("report.pdf", report.text(ViewIds.attachmentFileName))
        // 3000 / 1024 = 2.93, shown with one decimal as 2.9 KB.
        assertEquals("2.9 KB", report.text(ViewIds.attachmentFileSize))
        assertEquals("pdf", report.text(ViewIds.attachmentExtension))
        // A name without an extension shows "file" in the extension slot.
        assertEquals("file", holder<AttachmentViewHolder>(1).text(ViewIds.attachmentExtension))
        val action = report.view(ViewIds.attachmentActionIcon) as ImageView
        assertEquals(DrawableIds.downloadIcon, action.res())
        // The tap downloads it; while it runs the cancel icon shows; the rebind then offers Open.
        report.view(ViewIds.attachmentContainer).performClick()
        // Checked straight after the click, before any idling, so the cancel icon must be set
        // during the tap itself.
        assertEquals(DrawableIds.cancelIcon, action.res())
        waitFor { store.getMessage("1")!!.localMedia != null && holder<AttachmentViewHolder>(0).view(ViewIds.attachmentOpenLayout).visibility == View.VISIBLE }
        assertEquals(3000L, store.getMessage("1")!!.localMedia!!.downloadedSize)
        holder<AttachmentViewHolder>(0).view(ViewIds.attachmentContainer).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The viewer is handed a content URI, not the local file path.
        assertEquals("content", opened.data!!.scheme)
        // A file the server does not have: the download fails and Download is offered again.
        holder<AttachmentViewHolder>(1).view(ViewIds.attachmentContainer).performClick()
        // The download of 2 has ended once the manager no longer reports it as downloading.
        waitFor { !countrycodes.FileDownloadManager.getInstance().isDownloading("2") }
        assertEquals(DrawableIds.downloadIcon, (holder<AttachmentViewHolder>(1).view(ViewIds.attachmentActionIcon) as ImageView).res())
        assertEquals(null, store.getMessage("2")!!.localMedia)
        // A failed send shows retry; the tap sends it again.
        val failed = holder<AttachmentViewHolder>(2)
        assertEquals(DrawableIds.retryIcon, (failed.view(ViewIds.attachmentActionIcon) as ImageView).res())
        // The retry is triggered through the download layout, not the container.
        failed.view(ViewIds.attachmentDownloadLayout).performClick()
        waitFor { store.getMessage("3")!!.status == MessageOrder.Sent }
        assertTrue(server.messagesOf("c1").any { it.messageId == "3" })
        // Progress reaches only the row of its message.
        val uploading = holder<AttachmentViewHolder>(3)
        val progress = uploading.view(ViewIds.attachmentProgress) as CircularProgressView
        assertTrue(progress.isIndeterminate)
        // A progress update for another message's id leaves this row indeterminate. Only its own
        // id, 4, makes the bar determinate.
        uploading.updateUploadProgress("1", 40)
        assertTrue(progress.isIndeterminate)
        uploading.updateUploadProgress("4", 40)
        assertFalse(progress.isIndeterminate)
        // A right-aligned row that showed a reply hides the reply's status icon for a plain file.
        val row = holder<AttachmentViewHolder>(1)
        // The holder is bound directly, twice, to check that the reply preview of one bind does
        // not carry over to the next.
        row.bind(activity.chat, store.getMessage("2")!!.apply { replyInfo = ChatAttachment.ReplyInfo("1", "Ava", "Hi") })
        assertEquals(View.VISIBLE, row.previewIcon.visibility)
        row.bind(activity.chat, store.getMessage("2")!!)
        assertEquals(View.GONE, row.previewIcon.visibility)
        // The row of the opened file, bound to an upload, opens nothing on a tap.
        holder<AttachmentViewHolder>(0).bind(activity.chat, store.getMessage("4")!!)
        holder<AttachmentViewHolder>(0).view(ViewIds.attachmentContainer).performClick()
        // nextStartedActivity returns null when nothing was started since the earlier read.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun audioFile() {
        // Shadow media data is registered before any download, on the local paths the test
        // expects: chat_files/<id>_<name> under the app's files dir.
        val files = app.filesDir.path + "/chat_files/"
        // 125000 ms is 2:05, the text the size field switches to once the file is local.
        ShadowMediaMetadataRetriever.addMetadata(files + "7_voice.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "125000")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files + "7_voice.mp3"), ShadowMediaPlayer.MediaInfo(125000, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files + "8_note.mp3"), ShadowMediaPlayer.MediaInfo(9000, 0))
        // voice.mp3 has 2048 bytes. note.mp3 also carries message text, so its row shows both the
        // text and the name.
        open(file("7", "voice.mp3", ByteArray(2048), "audio/mpeg"), file("8", "note.mp3", ByteArray(100), "audio/mpeg").apply { message = "Listen" })
        val voice = holder<FileMessageViewHolder>(0)
        assertEquals("voice.mp3", voice.text(ViewIds.fileCaptionText))
        // 2048 / 1024 = 2.0 KB.
        assertEquals("2.0 KB", voice.text(ViewIds.fileSizeText))
        assertEquals("Listen", holder<FileMessageViewHolder>(1).text(ViewIds.fileMessageText))
        assertEquals("note.mp3", holder<FileMessageViewHolder>(1).text(ViewIds.fileNameText))
        voice.view(ViewIds.fileActionLayout).performClick()
        holder<FileMessageViewHolder>(1).view(ViewIds.fileActionLayout).performClick()
        // Both files are downloaded, and the first row has been rebound to show its duration.
        waitFor { store.getMessage("7")!!.localMedia != null && store.getMessage("8")!!.localMedia != null && holder<FileMessageViewHolder>(0).text(ViewIds.fileSizeText) == "2:05" }
        val played = holder<FileMessageViewHolder>(0)
        val seek = played.view(ViewIds.fileSeekBar) as SeekBar
        // The seek bar counts milliseconds, so its max is the 125000 ms duration.
        assertEquals(125000, seek.max)
        played.view(ViewIds.fileActionLayout).performClick()
        // The active playback key identifies the file by its server path.
        val key = MediaPlaybackUtil.getActiveKey()
        assertTrue(key.contains("url=/files/7"))
        // Advancing the clock by one second lets progress updates run. The lower bound of 800
        // leaves room for the update interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(seek.progress >= 800)
        // The expected text only holds below 10 s. For example, progress 1000 gives "0:01", and
        // 800 gives "0:00".
        assertEquals("0:0" + seek.progress / 1000, played.text(ViewIds.fileSizeText))
        // A drag seeks the playing file; its position is kept for it.
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 60000, true)
        // 60000 ms is shown as 1:00.
        assertEquals("1:00", played.text(ViewIds.fileSizeText))
        // Playing the other file stops this one, which shows idle at its position.
        holder<FileMessageViewHolder>(1).view(ViewIds.fileActionLayout).performClick()
        assertFalse(MediaPlaybackUtil.isActive(key))
        // The stopped file's position stays stored under its key, at least where the drag left it.
        assertTrue(countrycodes.ProgressTracker.getProgress(key) >= 60000)
        val icon = (played.view(ViewIds.fileIcon) as ImageView).drawable
        // The stopped row's icon goes back to the idle drawable.
        assertEquals(DrawableIds.mediaIdleIcon, shadowOf(icon).createdFromResId)
        // The row of the playing file, bound to the other file, keeps showing that file's position.
        val row = holder<FileMessageViewHolder>(1)
        row.bind(activity.chat, store.getMessage("7")!!)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue((row.view(ViewIds.fileSeekBar) as SeekBar).progress >= 60000)
        // A row that showed a downloaded file, bound to a failed send, still retries on a tap.
        store.saveMessage(file("9", "rec.mp3", ByteArray(5), "audio/mpeg", "visitor").apply {
            status = MessageOrder.Failure
            localMedia = ChatAttachment.LocalMedia(files + "9_rec.mp3")
        })
        idle()
        // Row 0 is rebound to message 9, which has a local file but a failed send. A tap on the
        // download layout must resend it, not open it.
        holder<FileMessageViewHolder>(0).bind(activity.chat, store.getMessage("9")!!)
        holder<FileMessageViewHolder>(0).view(ViewIds.fileDownloadLayout).performClick()
        waitFor { store.getMessage("9")!!.status == MessageOrder.Sent }
    }

    /**
     * An interactive question whose InputCard holds the options JSON and a maximum number of
     * picks, 0 by default.
     */
    private fun options(id: String, type: MessageType, options: String, max: Int = 0) = message(id, "Pick", type = type).apply {
        isInteractive = true
        meta = ChatAttachment.Meta(null, ChatAttachment.InputCard(JsonParser.parseString(options), max))
    }

    /**
     * Each option sits three levels below the i_2.F2 group: child, then first child, then first
     * child again. This returns those innermost groups, whose first child holds the label.
     */
    private fun chips(position: Int) = (holder<RecyclerViewHolder>(position).view(i_2.F2) as ViewGroup).let { flow ->
        (0 until flow.childCount).map { ((flow.getChildAt(it) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup }
    }

    /**
     * Clicks the first option whose label matches. It throws NoSuchElementException when none
     * does.
     */
    private fun tap(position: Int, text: String) = chips(position).first { (it.getChildAt(0) as TextView).text == text }.performClick()

    @Test
    fun optionsWidget() {
        // Three options with ids and at most two picks under an image card, then a yes/no single
        // choice under a video card.
        open(options("1", MessageType.WidgetMultiSelect, """[{"id":"1","text":"Red"},{"id":"2","text":"Green"},{"id":"3","text":"Blue"}]""", 2)
            .apply { meta!!.displayCard = ChatAttachment.DisplayCard(server.url + "/files/x", null, MessageType.Image) },
            options("2", MessageType.WidgetSingleSelection, """["Yes","No"]""").apply {
                meta!!.displayCard = ChatAttachment.DisplayCard(null, ChatAttachment.CardMedia("t.png", "https://v.example/1"), MessageType.WidgetVideo)
            })
        val multi = holder<OptionsWidgetViewHolder>(0)
        // With an image card, i_2.E1 shows and i_2.N6 stays gone. The video-card row shows i_2.N6.
        assertEquals(View.VISIBLE, multi.view(i_2.E1).visibility)
        assertEquals(View.GONE, multi.view(i_2.N6).visibility)
        assertEquals(View.VISIBLE, holder<RecyclerViewHolder>(1).view(i_2.N6).visibility)
        assertEquals(3, chips(0).size)
        tap(0, "Red")
        tap(0, "Green")
        tap(0, "Blue")
        // The third pick exceeds the maximum of 2 and raises a toast, compared here by its raw
        // text. Red and Green stay picked, as the send then shows.
        assertEquals("l_2_k2", ShadowToast.getTextOfLatestToast())
        // Clicking i_2.n1 sends the picks joined by ", ".
        multi.view(i_2.n1).performClick()
        waitFor { sentTexts().contains("Red, Green") }
        // An answer closes the questions: their options go.
        waitFor { holder<RecyclerViewHolder>(1).view(i_2.F2).visibility == View.GONE }
        // Turning isInteractive back on in the store brings the options back, so the row follows
        // store updates.
        store.updateMessage("2") { it.isInteractive = true }
        waitFor { holder<RecyclerViewHolder>(1).view(i_2.F2).visibility == View.VISIBLE }
        // The single choice sends on the tap alone, with no i_2.n1 click.
        tap(1, "No")
        waitFor { sentTexts().contains("No") }
        // Rebound with plain options, the row that had options with ids sends the picked text.
        store.updateMessage("1") { it.isInteractive = true; it.meta!!.inputCard = ChatAttachment.InputCard(JsonParser.parseString("""["Cyan","Pink"]"""), 2) }
        waitFor { chips(0).size == 2 }
        tap(0, "Pink")
        holder<RecyclerViewHolder>(0).view(i_2.n1).performClick()
        // The plain options send the picked text itself.
        waitFor { sentTexts().contains("Pink") }
    }

    @Test
    fun closedChatHidesOptionsAndInputs() {
        // With STATUS 3, neither the options group nor i_2.N1 of the input row is shown.
        open(options("1", MessageType.WidgetSingleSelection, """["Yes"]"""), input("2", MessageType.WidgetInputEmail, null), status = 3)
        assertEquals(View.GONE, holder<RecyclerViewHolder>(0).view(i_2.F2).visibility)
        assertEquals(View.GONE, holder<RecyclerViewHolder>(1).view(i_2.N1).visibility)
    }

    /**
     * An interactive input with hint "Type here", an optional prefilled value and an optional list
     * of error texts.
     */
    private fun input(id: String, type: MessageType, errors: List<String>?, value: String? = null) = message(id, "Your details?", type = type).apply {
        isInteractive = true
        inputConfig = ChatAttachment.InputConfig(ChatAttachment.InputConfig.Input("Type here", value, errors), null)
    }

    @Test
    fun emailInput() {
        open(input("1", MessageType.WidgetInputEmail, listOf("Enter a valid email")))
        val email = holder<EmailInputHolder>(0)
        val field = email.view(i_2.M1) as EditText
        assertEquals("Type here", field.hint)
        field.setText("bad")
        // Submitting "bad" shows i_2.O1 with the first configured error.
        email.view(i_2.Z1).performClick()
        assertEquals(View.VISIBLE, email.view(i_2.O1).visibility)
        assertEquals("Enter a valid email", email.text(i_2.O1))
        field.setText("ann@example.com")
        // Editing the field hides the error again, without another click.
        assertEquals(View.GONE, email.view(i_2.O1).visibility)
        // The typed address survives notifyDataSetChanged and the rebind that follows.
        activity.messageList.adapter!!.notifyDataSetChanged()
        idle()
        assertEquals("ann@example.com", (holder<EmailInputHolder>(0).view(i_2.M1) as EditText).text.toString())
        holder<EmailInputHolder>(0).view(i_2.Z1).performClick()
        waitFor { sentTexts().contains("ann@example.com") }
    }

    @Test
    fun emailPrefilledInvalidShowsDefaultError() {
        // Without configured errors, a prefilled value that is not an address shows a default
        // error at bind time, with no click. It is compared by its raw text.
        open(input("1", MessageType.WidgetInputEmail, null, "not-an-email"))
        assertEquals(View.VISIBLE, holder<EmailInputHolder>(0).view(i_2.O1).visibility)
        assertEquals("l_2_i1", holder<EmailInputHolder>(0).text(i_2.O1))
    }

    @Test
    fun nameInput() {
        open(input("1", MessageType.WidgetInputName, null))
        val name = holder<NameInputHolder>(0)
        (name.view(i_2.P1) as EditText).setText("   ")
        name.view(i_2.Z1).performClick()
        assertEquals("l_2_l1", name.text(i_2.O1))
        (name.view(i_2.P1) as EditText).setText(" Ann ")
        name.view(i_2.Z1).performClick()
        waitFor { sentTexts().contains("Ann") }
    }

    @Test
    fun feedback() {
        open(message("1", null).apply { feedback = ChatAttachment.Feedback(3, null) },
            message("2", null).apply { feedback = ChatAttachment.Feedback(null, "Great") },
            message("3", null).apply { feedback = ChatAttachment.Feedback() })
        val rated = holder<FeedbackViewHolder>(0)
        // Rating 3 shows as Happy with its drawable in i_2.Y6, and i_2.b5 is hidden.
        assertEquals("You rated this chat: Happy", rated.text(i_2.Q6))
        assertEquals(View.VISIBLE, rated.view(i_2.Y6).visibility)
        assertEquals(R.drawable.h_2_b3, (rated.view(i_2.Y6) as ImageView).res())
        assertEquals(View.GONE, rated.view(i_2.b5).visibility)
        // A comment without a rating gets the thanks text and no i_2.b5 either.
        assertEquals("Thanks for your feedback.", holder<FeedbackViewHolder>(1).text(i_2.Q6))
        assertEquals(View.GONE, holder<FeedbackViewHolder>(1).view(i_2.b5).visibility)
        // With no feedback at all, only i_2.b5 shows, and it opens the rating dialog.
        val open = holder<FeedbackViewHolder>(2)
        assertEquals(View.GONE, open.view(i_2.Y6).visibility)
        assertEquals(View.VISIBLE, open.view(i_2.b5).visibility)
        open.view(i_2.b5).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Checking the radio button with id 1 and confirming stores rating 1, shown as Sad.
        dialog.findViewById<android.widget.RadioButton>(1).isChecked = true
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { holder<FeedbackViewHolder>(2).text(i_2.Q6) == "You rated this chat: Sad" }
        assertEquals(1, store.getMessage("3")!!.feedback!!.rating)
    }

    @Test
    fun typingLoadMoreAndBlank() {
        open(*Array(25) { message("m$it", "Message $it") }, message("log", "x", type = MessageType.RequestLog))
        val more = holder<LoadMoreViewHolder>(0)
        assertEquals(View.VISIBLE, more.itemView.findViewById<View>(ViewIds.text_load_more).visibility)
        // 21 rows are the load-more row plus the latest 20 messages. The last of those is the
        // RequestLog message at 20, drawn by a BlankViewHolder.
        assertEquals(21, activity.messageList.adapter!!.itemCount)
        assertTrue(holder<RecyclerViewHolder>(20) is BlankViewHolder)
        more.itemView.findViewById<View>(ViewIds.text_load_more).performClick()
        idle()
        // After loading more, all 26 messages show and the load-more row is gone, so row 0 is a
        // message.
        assertEquals(26, activity.messageList.adapter!!.itemCount)
        assertTrue(holder<RecyclerViewHolder>(0) is ChatMessageViewHolder)
        // The pulse never ends while shown, so the looper is stepped rather than idled.
        activity.setTyping(true)
        runFor(250)
        // The typing row follows the 26 messages, at position 26.
        val typing = holder<TypingDotsViewHolder>(26)
        assertEquals("Typing", typing.text(ViewIds.typingLabel))
        val dot = typing.view(ViewIds.typingDotFirst)
        // 250 ms into the pulse, the first dot has grown past 1.2.
        assertTrue(dot.scaleX > 1.2f)
        activity.setTyping(false)
        runFor(50)
        // Turning typing off resets the dot within 50 ms.
        assertEquals(1f, dot.scaleX)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Half a second later it is still 1, so no pulse restarts.
        assertEquals(1f, dot.scaleX)
    }
}

private typealias RecyclerViewHolder = androidx.recyclerview.widget.RecyclerView.ViewHolder
