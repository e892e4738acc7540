/*
 * Stand-in for one of the chat SDK's obfuscated string-id holders (outside code that cannot be had
 * here): each field is the id of the string resource named after the class and field.
 */
package com.zoho.livechat.android;

public class l_2 {
    // --- form replies (app.livechat.pex.FormMessageSender) ---
    public static int Z0 = R.string.l_2_Z0;
    public static int Y0 = R.string.l_2_Y0;
    public static int a1 = R.string.l_2_a1;
    public static int U0 = R.string.l_2_U0;
    public static int X0 = R.string.l_2_X0;
    public static int e1 = R.string.l_2_e1;
    // --- chat message rows (app.chat.holders) ---
    public static final int i1 = R.string.l_2_i1;
    public static final int k2 = R.string.l_2_k2;
    public static final int l1 = R.string.l_2_l1;

    // --- the articles screen ---
    public static final int f = R.string.l_2_f;
    public static final int g = R.string.l_2_g;
    public static final int t2 = R.string.l_2_t2;
}
