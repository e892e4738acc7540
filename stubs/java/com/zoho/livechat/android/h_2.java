/*
 * Stand-in for the chat SDK's h_2 id holder (outside code that cannot be had here): each field
 * is the R id of one of its drawables; each resource is named
 * after class and field (not decoded).
 */
package com.zoho.livechat.android;

public final class h_2 {
    public static final int b3 = R.drawable.h_2_b3;
    public static final int j3 = R.drawable.h_2_j3;
    public static final int l3 = R.drawable.h_2_l3;
    public static final int n3 = R.drawable.h_2_n3;

    // ---- the articles screen ----
    public static final int e = R.drawable.h_2_e;
    public static final int f = R.drawable.h_2_f;
}
