package viewutils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;

/**
 * Backgrounds of the chat views.
 */
public class ViewUtil {

    /**
     * A solid background of the given colour with eight corner radii (x, y per corner, clockwise
     * from top left) and an optional inset, as RoundRectShape takes them.
     */
    public static void setRoundedBackground(View view, float[] radii, RectF inset, int color) {
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, inset, null));
        drawable.getPaint().setColor(color);
        view.setBackground(drawable);
    }

    /** A solid rounded background; with ripple, touches show a ripple over it. */
    public static void applyRoundedBackground(View view, int color, float[] radii, boolean ripple) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(radii);
        drawable.setColor(color);
        view.setBackground(withRipple(drawable, ripple));
    }

    /** A rounded background with a fill (0 for none) and a stroke. */
    public static void applyRoundedBackground(View view, int radius, int fillColor, int strokeWidth, int strokeColor, boolean ripple) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(fillColor);
        drawable.setStroke(strokeWidth, strokeColor);
        view.setBackground(withRipple(drawable, ripple));
    }

    private static Drawable withRipple(Drawable drawable, boolean ripple) {
        return ripple ? new RippleDrawable(ColorStateList.valueOf(Color.argb(60, 0, 0, 0)), drawable, null) : drawable;
    }

    // ---- the article rows ----

    /** A plain background of the colour. */
    public static void applyBackgroundColor(View view, int color) {
        view.setBackgroundColor(color);
    }
}
