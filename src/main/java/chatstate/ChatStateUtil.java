package chatstate;

import app.wms.conversations.WmsConversationsEventsHandler;

/** Tells the app's chat screens that chat state changed, through the conversation events handler's refresh. */
public class ChatStateUtil {
    /** After the realtime connection dropped: every chat's live state (typing, agents present) is gone, so all chats refresh. */
    public static void reset() {
        refreshChat(null);
    }

    public static void refreshChat(String chid) {
        new WmsConversationsEventsHandler().refreshChat(chid, null, false);
    }
}
