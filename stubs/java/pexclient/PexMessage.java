/*
 * Stand-in for the realtime (PEX) client library's outgoing message (outside code that cannot be
 * had here). On the wire it is one JSON text frame: {"type": "<type, lower case>", "msg": {...}}.
 */
package pexclient;

import java.util.Hashtable;

import serialization.JsonUtil;

public class PexMessage {
    private final PexMessageType type;
    private final Hashtable payload;
    private PexChannelListener channelListener;

    public PexMessage(PexMessageType type, Hashtable payload) {
        this.type = type;
        this.payload = payload;
    }

    public void setChannelListener(PexChannelListener channelListener) {
        this.channelListener = channelListener;
    }

    PexChannelListener getChannelListener() {
        return channelListener;
    }

    String toFrame() {
        Hashtable<String, Object> frame = new Hashtable<>();
        frame.put("type", type.name().toLowerCase());
        frame.put("msg", payload);
        return JsonUtil.toJson(frame);
    }
}
