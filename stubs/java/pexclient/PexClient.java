/*
 * Stand-in for the realtime (PEX) client library's client (outside code that cannot be had here):
 * one WebSocket connection on OkHttp. It connects to the URL it is given with the connect request's
 * values (and the session tokens, when it resumes a session) as query parameters and the headers it
 * is given, reports connected and disconnected, delivers each incoming JSON frame as a Hashtable,
 * sends messages as JSON frames, and keeps incoming messages back while on hold.
 */
package pexclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import pexrequest.PexConnectRequest;
import serialization.JsonUtil;

public class PexClient {
    private static PexClient instance;

    private PexConnectionListener listener;
    private int keepAliveSeconds;
    private String url;
    private PexConnectRequest request;
    private Map<String, String> headers;
    private WebSocket socket;
    private boolean connected;
    private boolean held;
    private final List<Hashtable> heldMessages = new ArrayList<>();

    public static synchronized PexClient getInstance() {
        if (instance == null) {
            instance = new PexClient();
        }
        return instance;
    }

    public void setConnectionListener(PexConnectionListener listener) {
        this.listener = listener;
    }

    public void setKeepAlive(int seconds) {
        this.keepAliveSeconds = seconds;
    }

    public synchronized void connect(String url, PexConnectRequest request, HashMap<String, String> headers, String sid, String xa) throws PexException {
        this.url = url;
        this.request = request;
        this.headers = new HashMap<>(headers);
        open(sid, xa);
    }

    /** Opens a new connection to the last URL, resuming the session the tokens name. */
    public synchronized void reconnect(String sid, String xa) throws PexException {
        if (url == null) {
            throw new PexException("reconnect before connect");
        }
        open(sid, xa);
    }

    public synchronized void send(PexMessage message) throws PexException {
        if (!connected) {
            throw new PexException("not connected");
        }
        socket.send(message.toFrame());
        if (message.getChannelListener() != null) {
            message.getChannelListener().onMessageSent(message);
        }
    }

    /** Incoming messages are kept back until resume. */
    public synchronized void hold() {
        held = true;
    }

    public void resume() {
        List<Hashtable> pending;
        synchronized (this) {
            held = false;
            pending = new ArrayList<>(heldMessages);
            heldMessages.clear();
        }
        for (Hashtable data : pending) {
            listener.onMessage(data);
        }
    }

    public synchronized void disconnect() {
        if (socket != null) {
            socket.close(1000, "disconnect");
        }
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    private void open(String sid, String xa) throws PexException {
        HttpUrl base = HttpUrl.parse(url.replaceFirst("^wss://", "https://").replaceFirst("^ws://", "http://"));
        if (base == null) {
            throw new PexException("bad url " + url);
        }
        HttpUrl.Builder target = base.newBuilder();
        Map<String, String> params = new HashMap<>(request.getParams());
        params.put("sid", sid);
        params.put("xa", xa);
        params.put("insid", System.getProperty("insid"));
        params.put("pnskey", System.getProperty("pnskey"));
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                target.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(target.build());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if (socket != null) {
            socket.cancel();
        }
        connected = false;
        OkHttpClient http = new OkHttpClient.Builder().pingInterval(keepAliveSeconds, TimeUnit.SECONDS).build();
        socket = http.newWebSocket(builder.build(), new Listener());
    }

    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (PexClient.this) {
                if (webSocket != socket) {
                    return;
                }
                connected = true;
            }
            listener.onConnected();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Hashtable data = (Hashtable) JsonUtil.fromJson(text);
            synchronized (PexClient.this) {
                if (webSocket != socket) {
                    return;
                }
                if (held) {
                    heldMessages.add(data);
                    return;
                }
            }
            listener.onMessage(data);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            dropped(webSocket);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            dropped(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            dropped(webSocket);
        }

        private void dropped(WebSocket webSocket) {
            synchronized (PexClient.this) {
                if (webSocket != socket) {
                    return;
                }
                socket = null;
                connected = false;
            }
            listener.onDisconnected();
        }
    }
}
