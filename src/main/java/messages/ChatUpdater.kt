/*
 * Groups two suspending chat updates, preferences and subject. Each passes its arguments by name
 * to the repository and returns that response untouched.
 */
package messages

import model.ChatAttachment
import repository.MessagesRepository
import response.ChatResponse
import common.EmptyResponse

/**
 * Use case for updating chat properties.
 */
class ChatUpdater(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Updates chat preferences.
     */
    suspend fun updateChatPreferences(
        messageId: String,
        type: ChatAttachment.MessageType,
        setting: ChatAttachment.ChatSetting
    ): ChatResponse<EmptyResponse> {
        // Preferences are addressed by a message id alone, with no chat id. Type and setting pass
        // through without any checks.
        return messagesRepository.updateChatPreferences(
            messageId = messageId,
            type = type,
            setting = setting
        )
    }
    
    /**
     * Updates a chat's subject.
     */
    suspend fun updateChatSubject(
        chatId: String,
        messageId: String,
        setting: ChatAttachment.ChatSetting
    ): ChatResponse<EmptyResponse> {
        // Unlike the preference update, the subject update takes both a chat id and a message id
        // along with the setting.
        return messagesRepository.updateChatSubject(
            chatId = chatId,
            messageId = messageId,
            setting = setting
        )
    }
}
