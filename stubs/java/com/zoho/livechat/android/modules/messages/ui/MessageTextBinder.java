/*
 * Stand-in for the chat SDK's MessageTextBinder (outside code that cannot be had here): binds a
 * message text as m_2.U does.
 */
package com.zoho.livechat.android.modules.messages.ui;

import android.widget.TextView;

public class MessageTextBinder {
    public static void bindText(TextView view, String text, boolean isSender) {
        m_2.U(view, text, isSender);
    }
}
