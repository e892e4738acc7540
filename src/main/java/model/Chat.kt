package model

/** One chat (conversation) as the chat store keeps it. */
class Chat(
    var id: String = "",
    var title: String? = null,
    var subject: String? = null,
    var unreadCount: Int = 0,
    var lastMessageTime: Long = 0,
) {
    /** The last message read in this chat, and when (seconds) it was read. */
    var lastReadMessageId: String? = null
    var readTime: Int? = null
    /** Preferences by name. */
    var preferences: MutableMap<String, String> = mutableMapOf()
    /** The chat's messages, when they are read with it. */
    @Transient
    var messages: List<ChatAttachment> = emptyList()

    // --- Conversations (app.data.ConversationsRepository) and incoming conversation events ---

    /** The chat's id in the chat server's realtime events. */
    var rchatid: String? = null
    /** The visitor the chat is held with, and its attender (agent or bot). */
    var visitorId: String? = null
    var attenderId: String? = null
    var attenderName: String? = null
    var description: String? = null
    var desc: String? = null
    var isPrivate: Boolean = false
    var isGroup: Boolean = false
    var category: String? = null
    var categoryName: String? = null
    var avatarUrl: String? = null
    var bannerUrl: String? = null
    var archived: Boolean = false
    var status: Int = 0
    var departmentName: String? = null
    var lastMessage: ChatAttachment? = null
    /** Since when (ms) the chat waits in the queue for a message; 0 when it does not wait. */
    var queueStartTime: Long = 0
    var queueEndTime: Long = 0

    // --- Form replies (app.livechat.pex.FormMessageSender) ---

    /** The chat's id on the chat server's side. */
    var convId: String? = null
    /** The department the chat is routed to. */
    var deptid: String? = null
    var isBotAttender: Boolean = false
}
