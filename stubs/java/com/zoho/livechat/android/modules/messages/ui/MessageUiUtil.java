/*
 * Stand-in for the chat SDK's MessageUiUtil (outside code that cannot be had here): only the
 * members this project calls.
 */
package com.zoho.livechat.android.modules.messages.ui;

import android.widget.TextView;

import model.ChatAttachment;

public class MessageUiUtil {
    /** The message replied to, as a reply shows it: its sender's name over its text. */
    public static void setReplyText(TextView view, ChatAttachment.ReplyInfo reply, boolean side) {
        String name = reply.getSenderName();
        String text = reply.getText() == null ? "" : reply.getText();
        view.setText(name == null ? text : name + "\n" + text);
    }
}
