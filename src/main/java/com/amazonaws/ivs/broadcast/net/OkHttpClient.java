package com.amazonaws.ivs.broadcast.net;

/**
 * HttpClient on OkHttp, picked when OkHttp is found.
 */
public class OkHttpClient implements HttpClient {
    public OkHttpClient() {
    }
}
