/*
 * Stand-in for the chat SDK's i_2 id holder (outside code that cannot be had here): each field
 * is the R id of one of its view ids; each resource is named
 * after class and field (not decoded).
 */
package com.zoho.livechat.android;

public final class i_2 {
    public static final int E1 = R.id.i_2_E1;
    public static final int F2 = R.id.i_2_F2;
    public static final int J5 = R.id.i_2_J5;
    public static final int K5 = R.id.i_2_K5;
    public static final int M1 = R.id.i_2_M1;
    public static final int N1 = R.id.i_2_N1;
    public static final int N6 = R.id.i_2_N6;
    public static final int O1 = R.id.i_2_O1;
    public static final int O5 = R.id.i_2_O5;
    public static final int P1 = R.id.i_2_P1;
    public static final int P5 = R.id.i_2_P5;
    public static final int Q1 = R.id.i_2_Q1;
    public static final int Q5 = R.id.i_2_Q5;
    public static final int Q6 = R.id.i_2_Q6;
    public static final int R6 = R.id.i_2_R6;
    public static final int T2 = R.id.i_2_T2;
    public static final int U2 = R.id.i_2_U2;
    public static final int Y6 = R.id.i_2_Y6;
    public static final int Z1 = R.id.i_2_Z1;
    public static final int Z6 = R.id.i_2_Z6;
    public static final int a2 = R.id.i_2_a2;
    public static final int b5 = R.id.i_2_b5;
    public static final int c5 = R.id.i_2_c5;
    public static final int d5 = R.id.i_2_d5;
    public static final int f8 = R.id.i_2_f8;
    public static final int g3 = R.id.i_2_g3;
    public static final int g8 = R.id.i_2_g8;
    public static final int j5 = R.id.i_2_j5;
    public static final int k5 = R.id.i_2_k5;
    public static final int l = R.id.i_2_l;
    public static final int l5 = R.id.i_2_l5;
    public static final int n1 = R.id.i_2_n1;
    public static final int p1 = R.id.i_2_p1;
    public static final int p5 = R.id.i_2_p5;

    // ---- the articles screen ----
    public static final int M = R.id.i_2_M;
    public static final int N = R.id.i_2_N;
    public static final int P = R.id.i_2_P;
    public static final int Q = R.id.i_2_Q;
}
