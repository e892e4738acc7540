/*
 * Stand-in for the chat SDK's obfuscated message presenter m_2 (outside code that cannot be had
 * here): U binds a message text (formatted, then as MessageTextHelper.applyText does); an instance
 * keeps the value typed into an input message under "value" (O reads it, V sets or clears it) so
 * that it outlives a rebind.
 */
package com.zoho.livechat.android.modules.messages.ui;

import android.widget.TextView;

import java.util.Hashtable;

import helpers.TextUtils2;

public class m_2 {

    private Hashtable<String, String> input;

    public static void U(TextView view, String text, boolean side) {
        CharSequence formatted = TextUtils2.formatText(text);
        MessageTextHelper.applyText(view, formatted == null ? "" : formatted, side);
    }

    public Hashtable<String, String> O() {
        return input;
    }

    public void V(Hashtable<String, String> value) {
        input = value;
    }
}
