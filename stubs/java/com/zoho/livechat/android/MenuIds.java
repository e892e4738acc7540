/*
 * Stand-in for the chat SDK's MenuIds id holder (outside code that cannot be had here): each field
 * is the R id of one of its menus.
 */
package com.zoho.livechat.android;

public final class MenuIds {
    public static final int image_viewer_menu = R.menu.image_viewer_menu;
}
