/*
 * Part of the chat server stand-in (the chat server cannot be had here): its realtime side, the
 * WebSocket at /pconnect that the pexclient stand-in connects to. A new connection gets a new
 * session (mtype 0 with sid, xa, zuid, t, accesskey, screenname); a connection that names a session
 * the server holds gets mtype -3 (restored), one naming a session it does not hold gets mtype -4
 * (reset) and then a new session. It can push any event to the connected clients, and keeps what
 * they send. Plug it into a dispatcher: dispatch answers /pconnect and returns null for any other path.
 */
package chatserver;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import serialization.JsonUtil;

public class PexEndpoint {
    /** The embed's screen name, sent with each new session. */
    public volatile String screenName = "velsarex";
    /** While set, connects are answered 503. */
    public volatile boolean refuse;
    /** Every connect request, and when it came (System.nanoTime). */
    public final List<RecordedRequest> connects = new CopyOnWriteArrayList<>();
    public final List<Long> connectTimes = new CopyOnWriteArrayList<>();
    /** What the clients sent, one parsed frame each. */
    public final BlockingQueue<Hashtable> received = new LinkedBlockingQueue<>();

    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final AtomicLong zuids = new AtomicLong(70000);

    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (url == null || !url.encodedPath().equals("/pconnect")) {
            return null;
        }
        connects.add(request);
        connectTimes.add(System.nanoTime());
        if (refuse) {
            return new MockResponse().setResponseCode(503);
        }
        return new MockResponse().withWebSocketUpgrade(new Connection(url));
    }

    /** Sends {"mtype": mtype, "msg": msg} to every connected client. */
    public void push(int mtype, Object msg) {
        for (WebSocket socket : sockets) {
            send(socket, mtype, msg);
        }
    }

    /** Ends every connection at once (going away), as a server restart would. */
    public void drop() {
        for (WebSocket socket : sockets) {
            socket.close(1001, "going away");
        }
        sockets.clear();
    }

    public int connectedCount() {
        return sockets.size();
    }

    private static void send(WebSocket socket, int mtype, Object msg) {
        Hashtable<String, Object> frame = new Hashtable<>();
        frame.put("mtype", mtype);
        frame.put("msg", msg);
        socket.send(JsonUtil.toJson(frame));
    }

    private class Connection extends WebSocketListener {
        private final HttpUrl url;

        Connection(HttpUrl url) {
            this.url = url;
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            sockets.add(socket);
            String sid = url.queryParameter("sid");
            if (sid != null && sessions.containsKey(sid) && sessions.get(sid).equals(url.queryParameter("xa"))) {
                send(socket, -3, new Hashtable<>());
                return;
            }
            if (sid != null) {
                send(socket, -4, new Hashtable<>());
            }
            Hashtable<String, Object> session = new Hashtable<>();
            String newSid = UUID.randomUUID().toString();
            String xa = UUID.randomUUID().toString();
            sessions.put(newSid, xa);
            session.put("sid", newSid);
            session.put("xa", xa);
            session.put("zuid", zuids.incrementAndGet());
            session.put("t", String.valueOf(System.currentTimeMillis()));
            session.put("accesskey", String.valueOf(url.queryParameter("accesskey")));
            session.put("screenname", screenName);
            send(socket, 0, session);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            received.add((Hashtable) JsonUtil.fromJson(text));
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            sockets.remove(socket);
            socket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            sockets.remove(socket);
        }
    }
}
