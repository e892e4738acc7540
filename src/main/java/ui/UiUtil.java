package ui;

import android.content.res.Resources;
import android.graphics.Typeface;

/**
 * Sizes and typefaces of the chat views.
 */
public class UiUtil {

    /** Density-independent pixels to pixels on this screen, rounded. */
    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** The typeface of plain chat text. */
    public static Typeface getRegularTypeface() {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getDefaultTypeface() {
        return getRegularTypeface();
    }

    public static Typeface typeface() {
        return getRegularTypeface();
    }

    /** The typeface of names, titles and buttons. */
    public static Typeface getMediumTypeface() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface getButtonTypeface() {
        return getMediumTypeface();
    }
}
