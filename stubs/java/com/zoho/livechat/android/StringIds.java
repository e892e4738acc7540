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

    // --- the image viewer and the articles screen ---
    public static final int permission_storage_denied = R.string.permission_storage_denied;
    public static final int today = R.string.today;
    public static final int yesterday = R.string.yesterday;
    public static final int siq_articles_count_many = R.string.siq_articles_count_many;
    public static final int articles_count_single = R.string.articles_count_single;
    public static final int articles_sub_categories_counts = R.string.articles_sub_categories_counts;
    public static final int articles_sub_categories_count_one = R.string.articles_sub_categories_count_one;
}
