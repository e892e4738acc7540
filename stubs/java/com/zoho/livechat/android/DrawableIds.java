/*
 * Stand-in for the chat SDK's DrawableIds id holder (outside code that cannot be had here): each field
 * is the R id of one of its drawables.
 */
package com.zoho.livechat.android;

public final class DrawableIds {
    public static final int cancelIcon = R.drawable.chat_cancel_icon;
    public static final int downloadIcon = R.drawable.chat_download_icon;
    public static final int fileBubbleBackground = R.drawable.chat_file_bubble_background;
    public static final int fileIcon = R.drawable.chat_file_icon;
    public static final int mediaActiveIcon = R.drawable.chat_media_active_icon;
    public static final int mediaIdleIcon = R.drawable.chat_media_idle_icon;
    public static final int openFileIcon = R.drawable.chat_open_file_icon;
    public static final int retryIcon = R.drawable.chat_retry_icon;
    public static final int transferFailedIcon = R.drawable.chat_transfer_failed_icon;
    public static final int transferProgressIcon = R.drawable.chat_transfer_progress_icon;

    // ---- the image viewer and the articles screen ----
    public static final int navigation_icon = R.drawable.navigation_icon;
    public static final int article_category_icon_dark = R.drawable.article_category_icon_dark;
    public static final int article_category_icon_light = R.drawable.article_category_icon_light;
}
