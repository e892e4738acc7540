/*
 * Stand-in for the chat SDK's string id holder (outside code that cannot be had here): each
 * field is the R.string id of the same name.
 */
package com.zoho.livechat.android;

public class StringIds {
    public static final int uploadSizeLimitExceeded = R.string.uploadSizeLimitExceeded;
    public static final int alertTitle = R.string.alertTitle;

    // --- Incoming conversation events (app.wms.conversations) ---
    public static final int imageAttachmentNotification = R.string.imageAttachmentNotification;
    public static final int videoAttachmentNotification = R.string.videoAttachmentNotification;
    public static final int fileAttachmentNotification = R.string.fileAttachmentNotification;
    public static final int defaultFileExtension = R.string.defaultFileExtension;
    public static final int typingText = R.string.typingText;
}
