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
}
