package countrycodes;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;

import digital.signage.software.editor.R;

import ui.UiUtil;

/**
 * Colours and shapes of the chat views, taken from the theme of the view's context.
 */
public class ThemeUtil {

    /** The colour a theme attribute (a colour or a colour state list) resolves to; 0 if unset. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    public static int getColor(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    public static int resolveColor(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    public static int getBackgroundColor(Context context) {
        return getThemeColor(context, android.R.attr.colorBackground);
    }

    /** The chat theme's style number (attribute chatThemeStyle), 0 if unset. */
    public static int getThemeStyle(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[]{R.attr.chatThemeStyle});
        try {
            return values.getInt(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** "DARK" in night mode, else "LIGHT". */
    public static String getThemeName(Context context) {
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? "DARK" : "LIGHT";
    }

    public static String currentTheme(Context context) {
        return getThemeName(context);
    }

    /** A shape (GradientDrawable.OVAL, RECTANGLE, …) filled with the colour. */
    public static GradientDrawable createShapeDrawable(int shape, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * A rectangle with corners of radius px, the fill colour and a 1dp border of the stroke colour,
     * inset by insetX and insetY px.
     */
    public static Drawable createRoundedDrawable(int fillColor, int strokeColor, int radius, int insetX, int insetY) {
        GradientDrawable drawable = createShapeDrawable(GradientDrawable.RECTANGLE, fillColor);
        drawable.setCornerRadius(radius);
        drawable.setStroke(UiUtil.dpToPx(1), strokeColor);
        return new InsetDrawable(drawable, insetX, insetY, insetX, insetY);
    }

    /** A ring of width dp in the colour, with no fill. */
    public static Drawable getBorderDrawable(int width, int color) {
        GradientDrawable drawable = createShapeDrawable(GradientDrawable.OVAL, Color.TRANSPARENT);
        drawable.setStroke(UiUtil.dpToPx(width), color);
        return drawable;
    }
}
