/*
 * Receives realtime connection callbacks. Chat messages go to a newly made conversation events
 * handler; session changes and the other event kinds are only logged, with their payloads written
 * as JSON.
 */
package app.livechat.pex;

import com.zoho.livechat.android.utils.LiveChatUtil;

import java.util.Hashtable;

import app.wms.conversations.WmsConversationsEventsHandler;
import serialization.JsonUtil;

/**
 * Receives what the realtime connection brings (PexConnection dispatches it by mtype): chat
 * messages go to the conversation events handler, which stores them; every other event is logged.
 */
public class EventHandler {
    /** Whether the connection is up. */
    boolean connected;

    public void onSessionEstablished() {
        LiveChatUtil.log("PEX | session established");
    }

    public void onSessionRestored() {
        LiveChatUtil.log("PEX | session restored");
    }

    public void onSessionReset() {
        LiveChatUtil.log("PEX | session reset");
    }

    public void onDisconnected() {
        // Marks the connection as down before logging it.
        connected = false;
        LiveChatUtil.log("PEX | disconnected");
    }

    public void onChatMessage(Hashtable msg) {
        // A fresh handler per message; its onChatMessage blocks in runBlocking until the message
        // is stored, so this call returns only after that.
        new WmsConversationsEventsHandler().onChatMessage(msg);
    }

    public void onVisitorEvent(Hashtable msg) {
        LiveChatUtil.log("PEX | visitor event: " + JsonUtil.toJson(msg));
    }

    public void onAgentEvent(Hashtable msg) {
        LiveChatUtil.log("PEX | agent event: " + JsonUtil.toJson(msg));
    }

    public void onSystemEvent(Hashtable msg) {
        LiveChatUtil.log("PEX | system event: " + JsonUtil.toJson(msg));
    }

    public void onNotification(Hashtable msg) {
        LiveChatUtil.log("PEX | notification: " + JsonUtil.toJson(msg));
    }

    public void onSpecialEvent(Hashtable msg) {
        LiveChatUtil.log("PEX | special event: " + JsonUtil.toJson(msg));
    }

    public void onUnknownEvent(int mtype, Hashtable msg) {
        // Unrecognised kinds keep their numeric mtype in the log line so they can be told apart.
        LiveChatUtil.log("PEX | event of type " + mtype + ": " + JsonUtil.toJson(msg));
    }
}
