/*
 * Stand-in for the chat SDK's LayoutIds id holder (outside code that cannot be had here): each field
 * is the R id of one of its layouts.
 */
package com.zoho.livechat.android;

public final class LayoutIds {
    public static final int image_viewer_fragment = R.layout.image_viewer_fragment;
}
