package store

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import model.Chat
import model.ChatAttachment

/**
 * The chat store: the one database of chats and messages, which every reader and writer of
 * them goes through. Each row keeps its object whole as JSON (`data`) beside the columns that
 * queries select on.
 */
class ChatDatabase private constructor(val context: Context) :
    SQLiteOpenHelper(context, NAME, null, VERSION) {
    private val gson = Gson()
    private val changes = MutableStateFlow(0L)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE chats (id TEXT PRIMARY KEY, last_message_time INTEGER, data TEXT NOT NULL)")
        db.execSQL(
            "CREATE TABLE messages (id TEXT PRIMARY KEY, chat_id TEXT NOT NULL, sender_id TEXT, type TEXT," +
                " text TEXT, time INTEGER, draft INTEGER, data TEXT NOT NULL)"
        )
        db.execSQL("CREATE INDEX messages_chat ON messages (chat_id, time)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Emits [read]'s result now and after every change to the store. */
    fun <T> observe(read: () -> T): Flow<T> = changes.map { read() }

    private fun changed() = changes.update { it + 1 }

    fun saveChat(chat: Chat) {
        val values = ContentValues()
        values.put("id", chat.id)
        values.put("last_message_time", chat.lastMessageTime)
        values.put("data", gson.toJson(chat))
        writableDatabase.insertWithOnConflict("chats", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        changed()
    }

    fun getChat(id: String): Chat? = queryChats("id = ?", arrayOf(id)).firstOrNull()

    fun getChats(): List<Chat> = queryChats(null, null)

    /** Changes the stored chat [id] with [change]; null when there is no such chat. */
    fun updateChat(id: String, change: (Chat) -> Unit): Chat? =
        getChat(id)?.also { change(it); saveChat(it) }

    private fun queryChats(where: String?, args: Array<String>?): List<Chat> =
        readableDatabase.query("chats", arrayOf("data"), where, args, null, null, "last_message_time DESC").use { c ->
            List(c.count) { c.moveToNext(); gson.fromJson(c.getString(0), Chat::class.java) }
        }

    fun saveMessage(message: ChatAttachment) {
        saveMessages(listOf(message))
    }

    fun saveMessages(messages: List<ChatAttachment>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (message in messages) {
                val values = ContentValues()
                values.put("id", message.messageId)
                values.put("chat_id", message.chatId)
                values.put("sender_id", message.senderId)
                values.put("type", message.type.name)
                values.put("text", message.message)
                values.put("time", message.createdTime)
                values.put("draft", if (message.isDraft) 1 else 0)
                values.put("data", gson.toJson(message))
                db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        changed()
    }

    fun getMessage(id: String): ChatAttachment? = queryMessages("id = ?", arrayOf(id)).firstOrNull()

    /** Changes the stored message [id] with [change]; null when there is no such message. */
    fun updateMessage(id: String, change: (ChatAttachment) -> Unit): ChatAttachment? =
        getMessage(id)?.also { change(it); saveMessage(it) }

    /** The messages (not drafts), oldest first: all, or a chat's, or a chat's from one sender. */
    fun getMessages(chatId: String? = null, senderId: String? = null): List<ChatAttachment> {
        var where = "draft = 0"
        val args = ArrayList<String>()
        if (chatId != null) { where += " AND chat_id = ?"; args.add(chatId) }
        if (senderId != null) { where += " AND sender_id = ?"; args.add(senderId) }
        return queryMessages(where, args.toTypedArray())
    }

    /** A chat's messages (not drafts) whose text holds [query] in any case, of [type] when given. */
    fun searchMessages(chatId: String, query: String, type: ChatAttachment.MessageType?): List<ChatAttachment> {
        var where = "draft = 0 AND chat_id = ? AND instr(lower(text), lower(?)) > 0"
        val args = arrayListOf(chatId, query)
        if (type != null) { where += " AND type = ?"; args.add(type.name) }
        return queryMessages(where, args.toTypedArray())
    }

    private fun queryMessages(where: String, args: Array<String>): List<ChatAttachment> =
        readableDatabase.query("messages", arrayOf("data"), where, args, null, null, "time, rowid").use { c ->
            List(c.count) { c.moveToNext(); gson.fromJson(c.getString(0), ChatAttachment::class.java) }
        }

    fun deleteMessage(id: String): Boolean = delete("id = ?", arrayOf(id)) > 0

    /** Deletes a chat's messages, drafts included; returns how many. */
    fun deleteMessages(chatId: String): Int = delete("chat_id = ?", arrayOf(chatId))

    fun deleteDrafts(): Int = delete("draft = 1", null)

    private fun delete(where: String, args: Array<String>?): Int =
        writableDatabase.delete("messages", where, args).also { changed() }

    companion object {
        const val NAME = "siq_chats.db"
        const val VERSION = 1
        private var instance: ChatDatabase? = null

        /** The store of [context]'s application. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ChatDatabase {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.context === app } ?: ChatDatabase(app).also { instance?.close(); instance = it }
        }
    }
}
