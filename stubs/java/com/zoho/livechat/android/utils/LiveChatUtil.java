/*
 * Stand-in for the chat SDK's LiveChatUtil (outside code that cannot be had here): only the
 * members this project calls, written from their callers.
 */
package com.zoho.livechat.android.utils;

public class LiveChatUtil {
    /** The value's text, or "" for null. */
    public static String getString(Object value) {
        return value == null ? "" : value.toString();
    }

    // --- Conversations (app.wms.conversations): chats of the chat store, and the badge ---

    private static store.ChatDatabase chats() {
        return store.ChatDatabase.getInstance(com.zoho.livechat.android.provider.MobilistenInitProvider.e());
    }

    /** The id of the latest chat held with the visitor, or null. */
    public static String getChatidfromVisitorID(String visitorId) {
        for (model.Chat chat : chats().getChats()) {
            if (visitorId.equals(chat.getVisitorId())) {
                return chat.getId();
            }
        }
        return null;
    }

    /** The stored chat, or null for a null or unknown id. */
    public static com.zoho.livechat.android.models.SalesIQChat getChat(String chatId) {
        model.Chat chat = chatId == null ? null : chats().getChat(chatId);
        return chat == null ? null : new com.zoho.livechat.android.models.SalesIQChat(chat);
    }

    /** The id of the chat whose realtime id is rChatId, or null. */
    public static String getChatid(String rChatId) {
        for (model.Chat chat : chats().getChats()) {
            if (rChatId.equals(chat.getRchatid())) {
                return chat.getId();
            }
        }
        return null;
    }

    /** Sets the badge: the unread count the app shows. */
    public static void updateBadgeListener(int count) {
        com.zoho.livechat.android.ZohoLiveChat.Badge.setCount(count);
    }
}
