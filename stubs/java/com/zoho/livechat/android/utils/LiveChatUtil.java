/*
 * Stand-in for the chat SDK's LiveChatUtil (outside code that cannot be had here): only the
 * members this project calls, written from their callers.
 */
package com.zoho.livechat.android.utils;

import android.content.SharedPreferences;
import android.util.Log;

import java.net.HttpURLConnection;

import core.DeviceConfig;

public class LiveChatUtil {
    /** The value's text, or "" for null. */
    public static String getString(Object value) {
        return value == null ? "" : value.toString();
    }

    // --- realtime connection and form replies (app.livechat.pex); values from core.DeviceConfig's preferences ---

    public static void log(String message) {
        Log.d(DeviceConfig.getLogTag(), message);
    }

    public static void log(Throwable throwable) {
        Log.e(DeviceConfig.getLogTag(), Log.getStackTraceString(throwable));
    }

    private static String preference(String key) {
        SharedPreferences prefs = DeviceConfig.getPreferences();
        return prefs == null ? null : prefs.getString(key, null);
    }

    public static String getAppkey() {
        return preference("appkey");
    }

    public static String getAccesskey() {
        return preference("accesskey");
    }

    public static String getVisitorName() {
        return preference("visitor_name");
    }

    /** The embed's screen name, as the realtime session gave it. */
    public static String getScreenName() {
        return preference("screenname");
    }

    /** Adds the headers every call to the chat server carries: the app and access keys. */
    public static HttpURLConnection getCommonHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("x-appkey", getAppkey());
        connection.setRequestProperty("x-accesskey", getAccesskey());
        return connection;
    }

    /** A number, or a number's text, as a long. */
    public static long getLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    /** Notes that the visitor has answered the whole form. */
    public static void setFormContextCompleted() {
        DeviceConfig.getPreferences().edit().putBoolean("form_context_completed", true).apply();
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
