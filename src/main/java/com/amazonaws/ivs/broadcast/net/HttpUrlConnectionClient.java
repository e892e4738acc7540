package com.amazonaws.ivs.broadcast.net;

/**
 * HttpClient on java.net.HttpURLConnection, picked when OkHttp is not found.
 */
public class HttpUrlConnectionClient implements HttpClient {
    public HttpUrlConnectionClient() {
    }
}
