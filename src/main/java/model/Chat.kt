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
}
