package com.amazonaws.ivs.broadcast.net;

/**
 * HttpClient on java.net.HttpURLConnection; the one HttpClientFactory picks.
 */
public class HttpUrlConnectionClient implements HttpClient {
    public HttpUrlConnectionClient() {
    }
}
