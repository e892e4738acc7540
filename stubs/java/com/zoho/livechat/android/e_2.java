/*
 * Stand-in for the chat SDK's e_2 id holder (outside code that cannot be had here): each field
 * is the R id of one of its colour attributes of the chat theme; each resource is named
 * after class and field (not decoded).
 */
package com.zoho.livechat.android;

public final class e_2 {
    public static final int I = R.attr.e_2_I;
    public static final int M = R.attr.e_2_M;
    public static final int N = R.attr.e_2_N;
    public static final int O = R.attr.e_2_O;
    public static final int P = R.attr.e_2_P;
    public static final int T = R.attr.e_2_T;
    public static final int U = R.attr.e_2_U;
    public static final int V = R.attr.e_2_V;
    public static final int a = R.attr.e_2_a;
    public static final int e1 = R.attr.e_2_e1;
    public static final int h0 = R.attr.e_2_h0;
    public static final int h1 = R.attr.e_2_h1;
    public static final int n1 = R.attr.e_2_n1;
    public static final int o1 = R.attr.e_2_o1;

    // ---- the articles screen ----
    public static final int i = R.attr.e_2_i;
}
