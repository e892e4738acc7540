/*
 * Stand-in for the chat SDK's ScreenUtil (outside code that cannot be had here): only the members
 * this project calls, written from their callers.
 */
package com.zoho.livechat.android.utils;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public class ScreenUtil {
    /** Whether the current locale lays text out right to left. */
    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
