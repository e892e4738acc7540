/*
 * Stand-in for the chat SDK's MessageTextHelper (outside code that cannot be had here): puts a
 * formatted message text into a TextView with its web addresses, emails and phone numbers as links.
 * The SDK's other text binders (m_2.U, MessageTextBinder.bindText) come here.
 */
package com.zoho.livechat.android.modules.messages.ui;

import android.text.util.Linkify;
import android.widget.TextView;

public class MessageTextHelper {
    /** On the self side (isSelf true) links take the text's own colour. */
    public static void applyText(TextView view, CharSequence text, Boolean isSelf) {
        view.setText(text);
        Linkify.addLinks(view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        if (Boolean.TRUE.equals(isSelf)) {
            view.setLinkTextColor(view.getCurrentTextColor());
        }
    }
}
