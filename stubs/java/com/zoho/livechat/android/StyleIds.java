/*
 * Stand-in for the chat SDK's StyleIds id holder (outside code that cannot be had here): each field
 * is the R id of one of its text appearances.
 */
package com.zoho.livechat.android;

public final class StyleIds {
    public static final int other_message_text_appearance = R.style.other_message_text_appearance;
    public static final int self_message_text_appearance = R.style.self_message_text_appearance;
}
