package app.wms.conversations

import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import kotlinx.coroutines.delay

internal class BotMessageDelayContinuation(
    private val delayMillis: Long,
    private val handler: WmsConversationsEventsHandler,
    private val message: MessageEntity
) {
    suspend fun run() {
        // Cancellation during the delay throws here, so the send below is skipped.
        delay(delayMillis)
        handler.chatRepository.sendBotMessage(
            chatId = message.chatId,
            message.messageId,
            callback = null
        )
    }
}
