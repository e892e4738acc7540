package app.wms.conversations

import com.zoho.livechat.android.modules.conversations.data.local.ConversationLocalStore

/**
 * Calls ConversationLocalStore.get() on every invoke rather than holding the result.
 */
internal class ConversationDbProvider : () -> ConversationLocalStore {
    override fun invoke(): ConversationLocalStore = ConversationLocalStore.get()

    companion object {
        val instance = ConversationDbProvider()
    }
}
