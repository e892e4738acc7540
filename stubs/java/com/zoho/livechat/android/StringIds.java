/*
 * Stand-in for the chat SDK's StringIds id holder (outside code that cannot be had here): each field
 * is the R id of one of its strings.
 */
package com.zoho.livechat.android;

public final class StringIds {
    public static final int defaultFileExtension = R.string.defaultFileExtension;
    public static final int typingText = R.string.typingText;
}
