/*
 * Stand-in for the chat SDK's obfuscated utility a_2 (outside code that cannot be had here): e()
 * is the right-to-left check, the same as ScreenUtil.isRtl().
 */
package com.zoho.livechat.android.utils;

public class a_2 {
    public static boolean e() {
        return ScreenUtil.isRtl();
    }
}
