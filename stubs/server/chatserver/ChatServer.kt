/*
 * Stand-in for the chat server (outside code that cannot be had here): a small server on
 * localhost (OkHttp's MockWebServer with a Dispatcher) that holds chats, messages, files, mutes
 * and blocks in memory and answers the app's calls from them.
 */
package chatserver

import android.content.Context
import api.ApiUrls
import articles.ArticleListItem
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.security.KeyStore
import java.util.UUID
import model.Chat
import model.ChatAttachment
import model.ChatAttachment.MessageOrder
import model.ChatAttachment.MessageSource
import model.ChatAttachment.MessageType
import model.MessagePage
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * Runs start it with [start], which points the app's settings at it ([ApiUrls], and the realtime
 * side's `wms_server_url`); [stop] stops it. It serves TLS with a certificate made when the JVM's first chat server starts,
 * which the JVM then trusts (javax.net.ssl.trustStore), so `https://` and `wss://` reach it.
 */
class ChatServer : Dispatcher() {
    val chats = LinkedHashMap<String, Chat>()
    /** Each chat's messages, oldest first. */
    val messages = HashMap<String, MutableList<ChatAttachment>>()
    val files = HashMap<String, ByteArray>()
    /** (author, target) pairs: the author is muted for the target. */
    val mutes = HashSet<Pair<String, String>>()
    /** (author, target) → where the target blocked the author. */
    val blocks = HashMap<Pair<String, String>, MessageSource>()
    private val server = MockWebServer()
    private val gson: Gson = GsonBuilder().serializeNulls().create()

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(context: Context): ChatServer {
        server.useHttps(serverCertificates.sslSocketFactory(), false)
        server.dispatcher = this
        server.start()
        context.getSharedPreferences(ApiUrls.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(ApiUrls.SERVER_URL, url).putString("wms_server_url", "localhost:" + server.port).commit()
        return this
    }

    fun stop() = server.shutdown()

    @Synchronized
    fun addChat(chat: Chat, vararg chatMessages: ChatAttachment) {
        chats[chat.id] = chat
        messages.getOrPut(chat.id) { ArrayList() }.addAll(chatMessages.onEach { it.status = MessageOrder.Sent })
    }

    @Synchronized
    fun messagesOf(chatId: String): List<ChatAttachment> = ArrayList(messages[chatId].orEmpty())

    // --- The realtime side (/pconnect) and the form (sendmessage.ls): PexEndpoint, FormEndpoint ---
    val pex = PexEndpoint()
    val form = FormEndpoint(pex)

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        (pex.dispatch(request) ?: form.dispatch(request))?.let { return it }
        val url = request.requestUrl!!
        val path = url.pathSegments
        val bytes = request.body.readByteArray()
        val text = String(bytes, Charsets.UTF_8)
        val body: Map<String, Any?> =
            if (text.startsWith("{")) gson.fromJson<Map<String, Any?>>(text, Map::class.java) else emptyMap()
        val route = request.method + " " + path.mapIndexed { i, s -> if (i % 2 == 1) "*" else s }.joinToString("/")
        if (path[0] == "files") {
            return when (route) {
                "POST files" -> {
                    val id = UUID.randomUUID().toString()
                    files[id] = bytes
                    json(ChatAttachment.MessageMedia(url.queryParameter("name"), bytes.size.toLong(), request.getHeader("Content-Type"), "/files/$id"))
                }
                else -> files[path[1]]?.let { MockResponse().setBody(okio.Buffer().write(it)) } ?: notFound()
            }
        }
        if (path[0] == "articles") return articles(path, url)
        // The holders' download address: /visitor/v2/<screen name>/conversations/<visitor>/download?url=/files/<id>
        if (path[0] == "visitor" && path.last() == "download") {
            return files[url.queryParameter("url")?.substringAfterLast('/')]?.let { MockResponse().setBody(okio.Buffer().write(it)) } ?: notFound()
        }
        if (path[0] == "users") {
            val key = path[1] to path[3]
            return when (path[2]) {
                "mutes" -> {
                    val muted = body["muted"] as Boolean? ?: (key !in mutes)
                    if (muted) mutes.add(key) else mutes.remove(key)
                    json(mapOf("muted" to muted))
                }
                else -> json(mapOf("section" to MessageSource.valueOf(body["section"] as String).also { blocks[key] = it }))
            }
        }
        conversations(route, path, body, text)?.let { return it }
        val chat = chats[path[1]] ?: return notFound()
        val list = messages.getOrPut(chat.id) { ArrayList() }
        val message = path.getOrNull(3)?.let { id -> list.find { it.messageId == id } ?: return notFound() }
        return when (route) {
            "GET chats/*" -> json(chat)
            "GET chats/*/messages" -> {
                val since = url.queryParameter("since") ?: return json(list)
                val index = list.indexOfFirst { it.messageId == since }
                if (index < 0) notFound() else json(list.subList(index + 1, list.size))
            }
            "POST chats/*/messages" -> {
                val posted = gson.fromJson(text, ChatAttachment::class.java)
                posted.status = MessageOrder.Sent
                list.removeAll { it.messageId == posted.messageId }
                list.add(posted)
                list.sortBy { it.createdTime }
                json(posted)
            }
            "DELETE chats/*/messages" -> json(list.clear().let { chat })
            "DELETE chats/*/messages/*" -> json(list.remove(message))
            "PATCH chats/*/messages/*" -> {
                if ("message" in body) message!!.message = body["message"] as String?
                (body["type"] as String?)?.let { message!!.type = MessageType.valueOf(it) }
                (body["isPinned"] as Boolean?)?.let { message!!.isPinned = it }
                (body["isDelivered"] as Boolean?)?.let { message!!.isDelivered = it }
                (body["isRead"] as Boolean?)?.let { message!!.isRead = it }
                (body["reaction"] as String?)?.let { message!!.reactions.add(it) }
                json(message)
            }
            "PUT chats/*/preferences" -> {
                val name = body["name"] as String
                (body["value"] as String?)?.let { chat.preferences[name] = it } ?: chat.preferences.remove(name)
                json(chat)
            }
            "PUT chats/*/subject" -> {
                if (list.none { it.messageId == body["messageId"] }) return notFound()
                chat.subject = body["value"] as String?
                json(chat)
            }
            "POST chats/*/read" -> {
                val last = list.find { it.messageId == body["messageId"] } ?: return notFound()
                chat.lastReadMessageId = last.messageId
                chat.readTime = (body["time"] as Number?)?.toInt()
                list.filter { it.createdTime <= last.createdTime }.forEach { it.isRead = true }
                json(chat)
            }
            "GET chats/*/page" -> page(chat, list, url)
            else -> MockResponse().setResponseCode(405)
        }
    }

    private fun page(chat: Chat, list: List<ChatAttachment>, url: okhttp3.HttpUrl): MockResponse {
        fun param(name: String) = url.queryParameter(name)
        val sender = param("sender")
        val shown = list.filter { sender.isNullOrBlank() || it.senderId == sender }
            .filter { blocks[it.senderId.orEmpty() to param("target").orEmpty()] != MessageSource.Chat }
        val from = param("from")?.toLong()
        val to = param("to")?.toLong()
        val limit = param("limit")!!.toInt()
        val start: Int
        val end: Int
        if (from != null || to != null) {
            start = shown.count { from != null && it.createdTime < from }
            end = shown.size - shown.count { to != null && it.createdTime > to }
        } else {
            val anchorId = if (param("lastRead") == "true") chat.lastReadMessageId else param("anchor")
            val anchor = list.find { it.messageId == anchorId } ?: return notFound()
            val before = shown.count { it.createdTime < anchor.createdTime }
            if (param("previous") == "true") {
                end = before
                start = maxOf(0, end - limit)
            } else {
                start = before
                end = minOf(shown.size, start + limit)
            }
        }
        return json(MessagePage(shown.subList(start, maxOf(start, end)), start > 0, end < shown.size))
    }

    // --- the knowledge base (articles, categories, related articles) ---

    val articles = ArrayList<ArticleListItem.ChatOptionItem>()
    val categories = ArrayList<ArticleListItem.Category>()
    /** Article id → the ids of its related articles. */
    val relatedArticles = HashMap<String, List<String>>()

    /**
     * GET articles?category_id= (a category's articles, all without one), articles/categories?parent_id=
     * (a category's sub-categories, the top ones without one), articles/{id}/related.
     */
    private fun articles(path: List<String>, url: okhttp3.HttpUrl): MockResponse {
        val category = url.queryParameter("category_id") ?: url.queryParameter("parent_id")
        if (category != null && categories.none { it.id == category }) return notFound()
        return when {
            path.size == 1 -> json(articles.filter { category == null || it.categoryId == category })
            path.size == 2 && path[1] == "categories" -> json(categories.filter { it.parentId == category })
            path.size == 3 && path[2] == "related" -> {
                val related = relatedArticles[path[1]] ?: return notFound()
                json(articles.filter { it.id in related })
            }
            else -> notFound()
        }
    }

    private fun json(value: Any?) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(value))

    private fun notFound() = MockResponse().setResponseCode(404).setBody("not found")

    // --- Conversations (app.data.ConversationsRepository): create, rename, archive ---

    /** Answers a conversation call, or null when [route] is not one. */
    private fun conversations(route: String, path: List<String>, body: Map<String, Any?>, text: String): MockResponse? =
        when {
            route == "POST chats" -> {
                val chat = gson.fromJson(text, Chat::class.java)
                chat.id = UUID.randomUUID().toString()
                chat.rchatid = (100000 + chats.size).toString()
                chats[chat.id] = chat
                json(chat)
            }
            route == "POST chats/*" && path[1] == "archive" -> {
                val ids = (body["ids"] as List<*>).map { it as String }
                if (!chats.keys.containsAll(ids)) notFound() else json(ids.onEach { chats[it]!!.archived = true })
            }
            route == "PATCH chats/*" -> chats[path[1]]?.let { chat ->
                (body["title"] as String?)?.let { chat.title = it }
                json(chat)
            } ?: notFound()
            else -> null
        }

    companion object {
        private const val CERTIFICATE = "chatserver.certificate"

        /** The JVM's one server certificate: made once, then trusted by the JVM. */
        private val serverCertificates: HandshakeCertificates by lazy {
            val held = System.getProperty(CERTIFICATE)?.let { HeldCertificate.decode(it) } ?: makeTrusted()
            HandshakeCertificates.Builder().heldCertificate(held).build()
        }

        private fun makeTrusted(): HeldCertificate {
            val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1").build()
            val store = KeyStore.getInstance("PKCS12")
            store.load(null, null)
            store.setCertificateEntry("chatserver", held.certificate)
            val file = File.createTempFile("chatserver", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "chatserver".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "chatserver")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty(CERTIFICATE, held.certificatePem() + held.privateKeyPkcs8Pem())
            return held
        }
    }
}
