package helpers;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Text helpers of the chat parts (the files also name it textutils. and utils.TextUtils2).
 */
public class TextUtils2 {

    // ---- issue 9: the image viewer's time text ----

    /** The time of day of a time in ms, e.g. "09:05 PM". */
    public static String formatTime(long time) {
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(time);
    }
}
