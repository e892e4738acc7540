package helpers;

import android.text.Html;
import android.text.TextUtils;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Text helpers of the chat parts.
 */
public class TextUtils2 {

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

    // ---- issue 9: the image viewer's time text ----

    /** The time of day of a time in ms, e.g. "09:05 PM". */
    public static String formatTime(long time) {
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(time);
    }
}
