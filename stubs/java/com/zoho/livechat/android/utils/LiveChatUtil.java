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

    // ---- issue 9: the article holders' titles ----

    /** Text with its HTML entities decoded (e.g. "&amp;" to "&"); null stays null. */
    public static String unescapeHtml(String text) {
        return text == null ? null : android.text.Html.fromHtml(text, android.text.Html.FROM_HTML_MODE_LEGACY).toString();
    }
}
