package app.wms.conversations

import repository.ChatMessageRepository

/**
 * Calls ChatMessageRepository.get() on every invoke rather than holding the result.
 */
internal class ChatServiceProvider : () -> ChatMessageRepository {
    override fun invoke(): ChatMessageRepository = ChatMessageRepository.get()

    companion object {
        val instance = ChatServiceProvider()
    }
}
