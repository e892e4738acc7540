package app.livechat.pex;

import android.content.SharedPreferences;
import android.util.Log;

import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.salesiqembed.android.tracking.UTSUtil;

import chatstate.ChatStateUtil;
import core.DeviceConfig;
import helpers.TextUtils2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pexclient.PexClient;
import pexclient.PexConnectionListener;
import pexclient.PexException;
import pexclient.PexMessage;
import pexrequest.PexConnectRequest;
import serialization.JsonUtil;
import store.ChatStore;

public class PexConnection {
    private static PexClient client;
    /**
     * Receives every server event; its connected field is set to true in onConnected.
     */
    private static EventHandler eventHandler = new EventHandler();
    /**
     * DISCONNECTED until connect() starts; RECONNECT marks a drop that is being retried.
     */
    private static ConnectionState state = ConnectionState.DISCONNECTED;
    private static Timer reconnectTimer;
    /**
     * When true, a later drop is not retried. It is set by cancelReconnectTimer and by the -5
     * message type, and cleared by resume() and by a connect() from DISCONNECTED or CONNECTING.
     */
    private static boolean forceDisconnect = false;
    /**
     * Index into reconnectDelays, capped at its last element.
     */
    private static int reconnectAttempt = 0;
    /**
     * Session id and token from the type 0 message; they are passed to reconnect() and to the next
     * connect() until clearSession() drops them.
     */
    private static String sessionId = null;
    private static String xaToken = null;
    /**
     * Guards against starting a second retry chain while one is active.
     */
    private static boolean isReconnect = false;
    /**
     * Retry delays in ms: 5 s, 15 s, 30 s, 60 s, then 15 min (900000 ms) for every later attempt.
     */
    private static List<Long> reconnectDelays = Arrays.asList(5000L, 15000L, 30000L, 60000L, 15 * 60 * 1000L);
    /**
     * 2 * 1024 * 1024 = 2097152, sent as the x-pex-bw header value on connect.
     */
    private static final Long bandwidthLimit = 2 * 1024 * 1024L;
    public enum ConnectionState {
        CONNECTING, DISCONNECTED, RECONNECT, CONNECTED
    }

    public static void onNetworkDown() {
        LiveChatUtil.log("PEX | Network down");
        // Also sets forceDisconnect, so a drop reported afterwards is not retried until connect()
        // or resume() clears the flag.
        cancelReconnectTimer();
    }

    /**
     * Messages are dropped without notice unless the state is CONNECTED. Errors from the client
     * are logged and passed on to the caller.
     */
    public static void send(PexMessage message) throws PexException {
        if (state == ConnectionState.CONNECTED) {
            try {
                client.send(message);
            } catch (Exception e) {
                LiveChatUtil.log(e);
                throw e;
            }
        }
    }

    public static void resume() {
        try {
            // Does nothing while DISCONNECTED; in any other state it clears the force flag so a
            // later drop is retried again.
            if (state != ConnectionState.DISCONNECTED) {
                forceDisconnect = false;
                client.resume();
                LiveChatUtil.log("PEX | RESUME");
            }
        } catch (Exception e) {
            Log.e(DeviceConfig.getLogTag(), e.toString());
        }
    }

    private static void cancelReconnectTimer() {
        // This flag is what stops onDisconnected from scheduling a new retry chain; the cancelled
        // Timer stays non-null and scheduleReconnect replaces it.
        forceDisconnect = true;
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer.purge();
        }
        reconnectAttempt = 0;
    }

    private static void reconnect() {
        try {
            // Reuses the stored session id and token; errors are only logged, and the timer task
            // goes on to reschedule.
            client.reconnect(sessionId, xaToken);
            LiveChatUtil.log("PEX | RECONNECT");
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
    }

    static String setXaToken(String xaToken) {
        PexConnection.xaToken = xaToken;
        return xaToken;
    }

    public static void clearSession() {
        PexConnection.sessionId = null;
        PexConnection.xaToken = null;
        // Also clears the JVM-wide session properties, so the next connect() passes a null session
        // id and token to client.connect.
        System.clearProperty("sid");
        System.clearProperty("xa");
        System.clearProperty("insid");
        System.clearProperty("pnskey");
    }

    public static void connect() {
        // The client and its listener are created once and reused; a Timer is created only if none
        // exists yet.
        if (client == null) {
            client = PexClient.getInstance();
            client.setConnectionListener(new ConnectionListener());
        }
        if (reconnectTimer == null) {
            reconnectTimer = new Timer();
        }
        // isHeld() is true whenever the client reports connected, so connect() on a live link
        // returns here.
        if (isHeld()) {
            return;
        }
        // CONNECTING only clears the force flag; because state is not DISCONNECTED, no second
        // connect starts below.
        if (state == ConnectionState.CONNECTING) {
            forceDisconnect = false;
        }
        // A pending retry chain is dropped and state is reset to DISCONNECTED, so a fresh connect
        // replaces the timed retries.
        if (state == ConnectionState.RECONNECT) {
            isReconnect = false;
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer.purge();
            }
            reconnectAttempt = 0;
            state = ConnectionState.DISCONNECTED;
        }
        SharedPreferences prefs = DeviceConfig.getPreferences();
        System.setProperty("enablelog", "false");
        // A connect is attempted only when preferences exist and contain annonid; otherwise state
        // is left unchanged.
        if (prefs != null && state == ConnectionState.DISCONNECTED && prefs.contains("annonid")) {
            state = ConnectionState.CONNECTING;
            isReconnect = false;
            forceDisconnect = false;
            String annonid = prefs.getString("annonid", null);
            System.setProperty("pex.prd", "LD");
            System.setProperty("pex.config", "15");
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("X-Pex-Agent", DeviceConfig.getPexAgent());
            headers.put("x-pex-bw", String.valueOf(bandwidthLimit));
            headers.put("x-appkey", LiveChatUtil.getAppkey());
            // insid and pnskey are copied into system properties only when present, and
            // clearSession() removes them.
            if (prefs.contains("insid")) {
                System.setProperty("insid", prefs.getString("insid", null));
            }
            if (prefs.contains("pnskey")) {
                System.setProperty("pnskey", prefs.getString("pnskey", null));
            }
            PexConnectRequest connectRequest = new PexConnectRequest(LiveChatUtil.getAccesskey());
            connectRequest.setPackageName(MobilistenInitProvider.e().getPackageName());
            connectRequest.setClientInfo(DeviceConfig.getClientInfo());
            connectRequest.setAnonId(annonid);
            connectRequest.setVisitorName(LiveChatUtil.getVisitorName());
            client.setKeepAlive(60);
            try {
                if (getServerUrl() == null || getServerUrl().equalsIgnoreCase("wss://")) {
                    state = ConnectionState.DISCONNECTED;
                } else {
                    // /pconnect is appended to the URL, and the stored session id and token,
                    // possibly null, go with the request.
                    client.connect(getServerUrl() + "/pconnect", connectRequest, headers, PexConnection.sessionId, PexConnection.xaToken);
                    LiveChatUtil.log("PEX | PCONNECT INIT");
                }
            } catch (Exception e) {
                LiveChatUtil.log(e);
                state = ConnectionState.DISCONNECTED;
            }
        }
    }
    public static void disconnect() {
        LiveChatUtil.log("PEX | disconnect");
        cancelReconnectTimer();
        try {
            if (client != null) {
                // State is set before client.disconnect(), and the force flag set above keeps the
                // resulting drop from being retried.
                state = ConnectionState.DISCONNECTED;
                client.disconnect();
            }
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
    }
    public static EventHandler getEventHandler() {
        return eventHandler;
    }

    public static ConnectionState getState() {
        return state;
    }

    private static String getServerUrl() {
        return DeviceConfig.getPreferences() != null ? "wss://" + DeviceConfig.getPreferences().getString("wms_server_url", "") : null;
    }

    // Puts the connection on hold and stops any pending reconnect.
    public static void hold() {
        LiveChatUtil.log("PEX | HOLD CALLED");
        cancelReconnectTimer();
        // The client is told to hold only when CONNECTED; in other states only the retry timer is
        // stopped.
        if (state == ConnectionState.CONNECTED) {
            try {
                client.hold();
                LiveChatUtil.log("PEX | HOLD");
            } catch (Exception e) {
                Log.e(DeviceConfig.getLogTag(), e.toString());
            }
        }
    }

    /**
     * Returns true only when a client exists and reports connected; an exception from the client
     * counts as false.
     */
    public static boolean isHeld() {
        try {
            if (client != null && client.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return false;
    }

    static class ConnectionListener implements PexConnectionListener {

        @Override
        public void onConnected() {
            // Reconnect bookkeeping is reset here, and again for the -3 and -4 message types, so
            // the next drop restarts the delays at 5 s.
            PexConnection.getEventHandler().connected = true;
            PexConnection.state = ConnectionState.CONNECTED;
            isReconnect = false;
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer.purge();
            }
            reconnectAttempt = 0;
            LiveChatUtil.log("PEX | CONNECT");
        }

        @Override
        public void onIdle() {
        }

        @Override
        public void onMessage(Hashtable data) {
            LiveChatUtil.log("PEX | Data: " + JsonUtil.toJson(data));
            // mtype must be present and numeric; otherwise parsing throws out of onMessage.
            int mtype = Integer.parseInt(data.get("mtype").toString());
            if (mtype == 0) {
                Hashtable msg = (Hashtable) data.get("msg");
                // The type 0 message carries the session: xa and sid are kept in memory for
                // reconnects and written to preferences.
                setXaToken((String) msg.get("xa"));
                sessionId = (String) msg.get("sid");
                SharedPreferences prefs = DeviceConfig.getPreferences();
                SharedPreferences.Editor editor = prefs.edit();
                if (prefs.contains("sid")) {
                    editor.remove("sid");
                }
                String time = null;
                if (msg.containsKey("t")) {
                    time = (String) msg.get("t");
                }
                if (time != null && time.trim().length() > 0) {
                    // stime stores local time minus the server's t value; for example
                    // currentTimeMillis 1000500 and t "1000000" give "500".
                    editor.putString("stime", String.valueOf(System.currentTimeMillis() - Long.valueOf(time)));
                }
                editor.putString("sid", sessionId);
                editor.putString("wmsid", msg.get("zuid").toString());
                editor.apply();
                String accesskey = (String) msg.get("accesskey");
                String screenname = (String) msg.get("screenname");
                editor = prefs.edit();
                editor.putString("screenname", screenname);
                editor.putString("embeduname", accesskey);
                editor.apply();
                // Pending triggers are replayed only after the session and screen name are saved,
                // and then the handler is told the session is up.
                List utsList = TextUtils2.parseList(ChatStore.getPendingTriggers());
                if (utsList != null) {
                    for (Hashtable params : (List<Hashtable>) utsList) {
                        UTSUtil.handleTrigger(params);
                    }
                }
                eventHandler.onSessionEstablished();
            } else if (mtype == -3) {
                state = ConnectionState.CONNECTED;
                isReconnect = false;
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer.purge();
                }
                reconnectAttempt = 0;
                eventHandler.onSessionRestored();
            } else if (mtype == -4) {
                state = ConnectionState.CONNECTED;
                isReconnect = false;
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer.purge();
                }
                reconnectAttempt = 0;
                eventHandler.onSessionReset();
            } else if (mtype == -5) {
                LiveChatUtil.log("PEX | forceDisconnect");
                // Sets the force flag before the handler runs, so the drop that follows is not
                // retried.
                forceDisconnect = true;
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer.purge();
                }
                reconnectAttempt = 0;
                eventHandler.onDisconnected();
            } else if (mtype == 2) {
                final Hashtable msg = (Hashtable) data.get("msg");
                eventHandler.onChatMessage(msg);
            } else if (mtype == 12) {
                Hashtable msg = (Hashtable) data.get("msg");
                eventHandler.onVisitorEvent(msg);
            } else if (mtype == 20) {
                Hashtable msg = (Hashtable) data.get("msg");
                eventHandler.onAgentEvent(msg);
            } else if (mtype == 104) {
                Hashtable msg = (Hashtable) data.get("msg");
                eventHandler.onSystemEvent(msg);
            } else if (mtype == 105) {
                Hashtable msg = (Hashtable) data.get("msg");
                eventHandler.onNotification(msg);
            } else {
                // Type 110 is cast straight to Hashtable. Any other unlisted type reaches
                // onUnknownEvent only when msg is a Hashtable and is dropped otherwise.
                Object msgObj = data.get("msg");
                if (mtype == 110) {
                    Hashtable msg = (Hashtable) msgObj;
                    eventHandler.onSpecialEvent(msg);
                } else if (msgObj instanceof Hashtable) {
                    eventHandler.onUnknownEvent(mtype, (Hashtable) msgObj);
                }
            }
        }

        @Override
        public void onDisconnected() {
            // State first drops to DISCONNECTED while the handler runs, then becomes RECONNECT
            // unless the drop was forced.
            ChatStateUtil.reset();
            PexConnection.state = ConnectionState.DISCONNECTED;
            LiveChatUtil.log("PEX | DISCONNECTED isForceDisconnect: " + forceDisconnect + ", isReconnect: " + isReconnect + ", isHold: " + PexConnection.isHeld());
            PexConnection.getEventHandler().onDisconnected();
            try {
                if (!forceDisconnect) {
                    PexConnection.state = ConnectionState.RECONNECT;
                }
                // isReconnect stays true until a connect or restore succeeds, so repeated drop
                // callbacks start only one retry chain.
                if (!isReconnect && !forceDisconnect && !PexConnection.client.isConnected()) {
                    isReconnect = true;
                    scheduleReconnect();
                }
            } catch (Exception e) {
                LiveChatUtil.log(e);
            }
        }

        // Retries with growing delays until the connection is back.
        private void scheduleReconnect() {
            // A cancelled Timer cannot take new tasks, so a new one replaces it each time;
            // cancelling from inside the running task still lets that task finish.
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer.purge();
            }
            reconnectTimer = new Timer();
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    PexConnection.reconnect();
                    // The attempt index advances after each try and stops at the last delay, so
                    // the waits go 5 s, 15 s, 30 s, 60 s, then 15 min repeatedly.
                    if (reconnectAttempt < reconnectDelays.size() - 1) {
                        reconnectAttempt++;
                    }
                    // The chain ends only when state reads CONNECTED at this check or when the
                    // timer is cancelled elsewhere.
                    if (PexConnection.state != ConnectionState.CONNECTED) {
                        scheduleReconnect();
                    }
                }
            }, reconnectDelays.get(reconnectAttempt));
        }
    }
}
