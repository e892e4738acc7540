package model

/** One page of a chat's messages, oldest first, and whether more lie before or after it. */
class MessagePage(
    val messages: List<ChatAttachment> = emptyList(),
    val hasPrevious: Boolean = false,
    val hasNext: Boolean = false,
)
