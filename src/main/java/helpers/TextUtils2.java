package helpers;

import android.text.Html;
import android.text.TextUtils;
import java.text.SimpleDateFormat;
import java.util.Locale;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import serialization.JsonUtil;

/** Text helpers of the chat parts (the files also name this class textutils. and utils.TextUtils2). */
public class TextUtils2 {
    /** Whether the value is there and its text is not empty. */
    public static boolean isNotEmpty(Object value) {
        return value != null && value.toString().length() > 0;
    }

    /** The text, or "" for null. */
    public static String safeText(String text) {
        return text == null ? "" : text;
    }

    // --- realtime connection and form replies (app.livechat.pex) ---

    /** A JSON list (of objects, as Hashtables); null for no text. */
    public static List parseList(String json) {
        return json == null || json.trim().isEmpty() ? null : (List) JsonUtil.fromJson(json);
    }

    /** The stream's bytes as UTF-8 text; closes it. */
    public static String readStream(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    // --- chat message rows (app.chat.holders) ---
    /**
     * A message's text for display: HTML in it is shown as typed, *bold*, _italic_ and ~strike~
     * marks become styles and line breaks are kept. Null gives null.
     */
    public static CharSequence formatText(String text) {
        if (text == null) {
            return null;
        }
        String html = TextUtils.htmlEncode(text)
                .replaceAll("\\*([^*\\n]+)\\*", "<b>$1</b>")
                .replaceAll("(?<![\\w])_([^_\\n]+)_(?![\\w])", "<i>$1</i>")
                .replaceAll("~([^~\\n]+)~", "<strike>$1</strike>")
                .replace("\n", "<br>");
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    // --- the image viewer's time text ---

    /** The time of day of a time in ms, e.g. "09:05 PM". */
    public static String formatTime(long time) {
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(time);
    }
}
