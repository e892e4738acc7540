/*
 * Stand-in for the chat SDK's ChatActivity (outside code that cannot be had here): the chat
 * screen, the holders' context. It lists a chat's messages from the chat store through the
 * message view holders (app.chat.holders), newest last, PAGE at a time, and hands the holders its
 * listeners: a file opens in the app that views it, an image link opens, a long press copies the
 * text, "load more" shows the previous page, and an answer to an input or a widget is sent to the
 * chat through MessagesUtil.
 */
package com.zoho.livechat.android.ui.activities

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.holders.AttachmentViewHolder
import app.chat.holders.BaseMessageViewHolder
import app.chat.holders.BlankViewHolder
import app.chat.holders.ChatMessageViewHolder
import app.chat.holders.EmailInputHolder
import app.chat.holders.FeedbackViewHolder
import app.chat.holders.FileMessageViewHolder
import app.chat.holders.LoadMoreViewHolder
import app.chat.holders.NameInputHolder
import app.chat.holders.OptionsWidgetViewHolder
import app.chat.holders.TypingDotsViewHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.ui.m_2
import com.zoho.livechat.android.utils.LiveChatUtil
import countrycodes.FileDownloadManager
import imageviewer.MessagesUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.InputListener
import listeners.MessageActionListener
import listeners.WidgetResponseListener
import model.ChatAttachment
import model.ChatAttachment.MessageType
import store.ChatDatabase

open class ChatActivity : AppCompatActivity(), MessageActionListener, InputListener, WidgetResponseListener,
    FileDownloadManager.DownloadListener {

    lateinit var chat: SalesIQChat
        private set
    lateinit var messageList: RecyclerView
        private set
    private val store by lazy { ChatDatabase.getInstance(this) }
    private val presenter = m_2()
    private var messages: List<ChatAttachment> = emptyList()
    private var shown = PAGE
    private var typing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chat_activity)
        chat = SalesIQChat(intent.getStringExtra(CHAT_ID), intent.getStringExtra(VISITOR_ID), intent.getIntExtra(STATUS, 2))
        messageList = findViewById(R.id.chat_message_list)
        messageList.layoutManager = LinearLayoutManager(this)
        messageList.adapter = adapter
        FileDownloadManager.getInstance().addListener(this)
        lifecycleScope.launch {
            store.observe { store.getMessages(chat.chid) }.collect {
                messages = it
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroy() {
        FileDownloadManager.getInstance().removeListener(this)
        super.onDestroy()
    }

    /** Shows or hides the other side's typing dots under the last message. */
    fun setTyping(typing: Boolean) {
        this.typing = typing
        adapter.notifyDataSetChanged()
    }

    override fun openFile(file: File) {
        val uri = FileProvider.getUriForFile(this, "$packageName.chatfiles", file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        try {
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: ActivityNotFoundException) {
            LiveChatUtil.log(e)
        }
    }

    override fun onImageClick(message: ChatAttachment) {
        (message.inputConfig?.image?.url ?: message.meta?.displayCard?.image)?.let { LiveChatUtil.openUrl(it) }
    }

    override fun onMessageLongPress(message: ChatAttachment) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(null, message.message))
        Toast.makeText(this, R.string.chat_copied, Toast.LENGTH_SHORT).show()
    }

    override fun onLoadMoreRequested(message: ChatAttachment) {
        shown += PAGE
        adapter.notifyDataSetChanged()
    }

    override fun sendMessage(text: String, type: MessageType, value: String, extra: String?) = answer(text)

    override fun onWidgetResponse(text: String, type: MessageType, value: String, id: String?) = answer(text)

    /** Sends the visitor's answer to the chat; the questions answered take no more answers. */
    private fun answer(text: String) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                store.getMessages(chat.chid).filter { it.isInteractive }.forEach { question ->
                    store.updateMessage(question.messageId) { it.isInteractive = false }
                }
                MessagesUtil.messageQueries.sendMessage(text, chat.chid)
            }
        }
    }

    override fun onProgress(messageId: String, progress: Int) {
        for (i in 0 until messageList.childCount) {
            when (val holder = messageList.getChildViewHolder(messageList.getChildAt(i))) {
                is AttachmentViewHolder -> holder.updateUploadProgress(messageId, progress)
                is FileMessageViewHolder -> holder.updateUploadProgress(messageId, progress)
            }
        }
    }

    override fun onFinished(messageId: String, success: Boolean) {
        adapter.notifyDataSetChanged()
    }

    private fun visible() = messages.takeLast(shown)

    private fun hasMore() = messages.size > shown

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = visible().size + (if (hasMore()) 1 else 0) + (if (typing) 1 else 0)

        private fun messageAt(position: Int) = visible().getOrNull(position - if (hasMore()) 1 else 0)

        override fun getItemViewType(position: Int): Int {
            if (position == 0 && hasMore()) return LOAD_MORE * 2
            val message = messageAt(position) ?: return TYPING * 2
            val kind = when {
                message.feedback != null -> FEEDBACK
                message.type == MessageType.WidgetInputEmail -> EMAIL
                message.type == MessageType.WidgetInputName -> NAME
                message.type in WIDGETS -> OPTIONS + WIDGETS.indexOf(message.type)
                message.media?.contentType?.startsWith("audio") == true -> AUDIO
                message.media != null -> ATTACHMENT
                message.type == MessageType.Text -> TEXT
                else -> BLANK
            }
            // Twice the kind, plus one for the visitor's own messages.
            return kind * 2 + if (message.senderId == chat.visitorid) 1 else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val self = viewType % 2 == 1
            val kind = viewType / 2
            fun view(layout: Int) = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return when (kind) {
                LOAD_MORE -> LoadMoreViewHolder(view(R.layout.chat_item_load_more), this@ChatActivity)
                TYPING -> TypingDotsViewHolder(view(R.layout.chat_item_typing), false)
                FEEDBACK -> FeedbackViewHolder(view(R.layout.chat_item_feedback), self)
                EMAIL -> EmailInputHolder(view(R.layout.chat_item_email_input), self, this@ChatActivity, presenter, this@ChatActivity)
                NAME -> NameInputHolder(view(R.layout.chat_item_name_input), self, this@ChatActivity, presenter, this@ChatActivity)
                AUDIO -> FileMessageViewHolder(view(R.layout.chat_item_file), self, this@ChatActivity)
                ATTACHMENT -> AttachmentViewHolder(view(R.layout.chat_item_attachment), self, this@ChatActivity)
                TEXT -> ChatMessageViewHolder(view(R.layout.chat_item_text), self, this@ChatActivity)
                in OPTIONS until OPTIONS + WIDGETS.size -> OptionsWidgetViewHolder(
                    view(R.layout.chat_item_options), self, this@ChatActivity, WIDGETS[kind - OPTIONS], this@ChatActivity
                )
                else -> BlankViewHolder(view(R.layout.chat_item_blank))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is LoadMoreViewHolder -> holder.bindMessage(visible().first())
                is BaseMessageViewHolder -> holder.bind(chat, messageAt(position) ?: ChatAttachment(chatId = chat.chid))
            }
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            (holder as? TypingDotsViewHolder)?.stopPulse()
        }

        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            (holder as? EmailInputHolder)?.attachTextWatcher()
            (holder as? NameInputHolder)?.attachTextWatcher()
        }

        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
            (holder as? EmailInputHolder)?.detachTextWatcher()
            (holder as? NameInputHolder)?.detachTextWatcher()
        }
    }

    // ---- the image viewer hides the chat screen's toolbar while it shows ----

    fun setToolbarVisibility(visibility: Int) {
        if (visibility == View.VISIBLE) supportActionBar?.show() else supportActionBar?.hide()
    }

    companion object {
        const val CHAT_ID = "chid"
        const val VISITOR_ID = "visitorid"
        /** The chat's state: 2, 5 and 6 take answers to inputs and widgets. */
        const val STATUS = "status"
        const val PAGE = 20
        private const val LOAD_MORE = 0
        private const val TYPING = 1
        private const val FEEDBACK = 2
        private const val EMAIL = 3
        private const val NAME = 4
        private const val AUDIO = 5
        private const val ATTACHMENT = 6
        private const val TEXT = 7
        private const val BLANK = 8
        private const val OPTIONS = 9
        private val WIDGETS = listOf(MessageType.WidgetSingleSelection, MessageType.WidgetMultiSelect, MessageType.WidgetVideo)
    }
}
