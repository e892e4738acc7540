/*
 * Stand-in for the chat SDK's DrawableIds id holder (outside code that cannot be had here): each field
 * is the R id of one of its drawables.
 */
package com.zoho.livechat.android;

public final class DrawableIds {
    public static final int cancelIcon = R.drawable.cancelIcon;
    public static final int downloadIcon = R.drawable.downloadIcon;
    public static final int fileBubbleBackground = R.drawable.fileBubbleBackground;
    public static final int fileIcon = R.drawable.fileIcon;
    public static final int mediaActiveIcon = R.drawable.mediaActiveIcon;
    public static final int mediaIdleIcon = R.drawable.mediaIdleIcon;
    public static final int openFileIcon = R.drawable.openFileIcon;
    public static final int retryIcon = R.drawable.retryIcon;
    public static final int transferFailedIcon = R.drawable.transferFailedIcon;
    public static final int transferProgressIcon = R.drawable.transferProgressIcon;

    // ---- issue 9: the image viewer and the articles screen ----
    public static final int navigation_icon = R.drawable.navigation_icon;
    public static final int article_category_icon_dark = R.drawable.article_category_icon_dark;
    public static final int article_category_icon_light = R.drawable.article_category_icon_light;
}
