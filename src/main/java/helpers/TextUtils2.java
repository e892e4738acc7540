package helpers;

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
}
