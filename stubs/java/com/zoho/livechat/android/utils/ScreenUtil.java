/*
 * Stand-in for the chat SDK's ScreenUtil (outside code that cannot be had here): only the members
 * this project calls, written from their callers.
 */
package com.zoho.livechat.android.utils;

import android.text.TextUtils;

import com.zoho.livechat.android.provider.MobilistenInitProvider;
import android.view.View;

import java.util.Locale;

public class ScreenUtil {
    /** Whether the current locale lays text out right to left. */
    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    // ---- the image viewer's messages ----

    /** Shows a toast in the app's context. */
    public static void showToast(String text, int duration) {
        android.widget.Toast.makeText(MobilistenInitProvider.e(), text, duration).show();
    }
}
