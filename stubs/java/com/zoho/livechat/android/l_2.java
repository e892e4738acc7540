/*
 * Stand-in for the chat SDK's l_2 id holder (outside code that cannot be had here): each field
 * is the R id of one of its strings; each resource is named
 * after class and field (not decoded).
 */
package com.zoho.livechat.android;

public final class l_2 {
    public static final int i1 = R.string.l_2_i1;
    public static final int k2 = R.string.l_2_k2;
    public static final int l1 = R.string.l_2_l1;

    // ---- issue 9: the articles screen ----
    public static final int f = R.string.l_2_f;
    public static final int g = R.string.l_2_g;
    public static final int t2 = R.string.l_2_t2;
}
