package app.wms.conversations

import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal class BotMessageCancellationHandler(
    private val scope: CoroutineScope,
    private val handler: WmsConversationsEventsHandler,
    private val message: MessageEntity
) : (Throwable?) -> Unit {

    /**
     * Sends the bot message in a new coroutine in scope, and only when the cause is a
     * CancellationException. Normal completion and other failures send nothing.
     */
    override fun invoke(e: Throwable?) {
        if (e is CancellationException) {
            scope.launch {
                handler.chatRepository.sendBotMessage(
                    chatId = message.chatId,
                    message.messageId,
                    callback = null
                )
            }
        }
    }
}
