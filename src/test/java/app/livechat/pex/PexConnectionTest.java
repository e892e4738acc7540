/*
 * Robolectric tests of PexConnection, a static connection to the ChatServer's PexEndpoint. They
 * cover connect preconditions, session setup, event dispatch, reconnect timing, and holding or
 * stopping retries. Each test starts with an anonymous id, app key and access key stored and the
 * session cleared. establish connects and waits until PexConnection and the endpoint both report
 * the connection and the log shows "session established". The connection state is static, so stop
 * disconnects, waits until isHeld is false, and writes reconnectDelays back to 5, 15, 30 and 60
 * seconds and 15 minutes before stopping the server.
 */
package app.livechat.pex;

import static app.livechat.pex.PexConnection.ConnectionState.CONNECTED;
import static app.livechat.pex.PexConnection.ConnectionState.DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import chatserver.PexEndpoint;
import core.DeviceConfig;
import model.Chat;
import okhttp3.mockwebserver.RecordedRequest;
import serialization.JsonUtil;
import store.ChatDatabase;

@RunWith(RobolectricTestRunner.class)
public class PexConnectionTest {
    private ChatServer server;
    private PexEndpoint pex;
    private SharedPreferences prefs;

    @Before
    public void start() {
        Robolectric.setupContentProvider(MobilistenInitProvider.class);
        server = new ChatServer().start(RuntimeEnvironment.getApplication());
        pex = server.getPex();
        prefs = DeviceConfig.getPreferences();
        prefs.edit().putString("annonid", "anon-1").putString("appkey", "app-key").putString("accesskey", "access-key").commit();
        // Clears the session kept in PexConnection's static state, so no session id from an
        // earlier test is restored.
        PexConnection.clearSession();
    }

    @After
    public void stop() throws Exception {
        PexConnection.disconnect();
        await(() -> !PexConnection.isHeld());
        delays(5000L, 15000L, 30000L, 60000L, 15 * 60 * 1000L);
        server.stop();
    }

    /**
     * Polls every 20 ms for up to 1000 rounds, about 20 seconds, then asserts once more. A
     * condition that never holds fails the test instead of returning quietly.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Substring match against every captured line under the SDK's log tag, including lines logged
     * earlier in the same test.
     */
    static boolean logged(String text) {
        return ShadowLog.getLogsForTag(DeviceConfig.getLogTag()).stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Scales the retry delays down (PexConnection's own list, read at each retry). */
    static void delays(Long... millis) throws Exception {
        // The field is static, hence the null target. Retry n waits the nth value: with 100, 1000,
        // 2000, refused connects come about 100, 1000 and then 2000 ms apart.
        Field field = PexConnection.class.getDeclaredField("reconnectDelays");
        field.setAccessible(true);
        field.set(null, Arrays.asList(millis));
    }

    /** Connected on both ends. */
    private boolean connected() {
        // A count of exactly 1 also rules out a second, leftover connection on the server side.
        return PexConnection.getState() == CONNECTED && pex.connectedCount() == 1;
    }

    private void establish() throws InterruptedException {
        PexConnection.connect();
        await(() -> connected() && logged("session established"));
    }

    @Test
    public void connectsWithStoredIdToPconnectWithHeaders() throws Exception {
        // Three attempts that stay DISCONNECTED without reaching the endpoint: no anonymous id, an
        // empty server url, and an address the client refuses. The real url is saved first so it
        // can be put back.
        prefs.edit().remove("annonid").commit();
        PexConnection.connect();
        assertEquals(DISCONNECTED, PexConnection.getState());
        String url = prefs.getString("wms_server_url", null);
        prefs.edit().putString("annonid", "anon-1").putString("wms_server_url", "").commit();
        PexConnection.connect();
        assertEquals(DISCONNECTED, PexConnection.getState());
        prefs.edit().putString("wms_server_url", "no such host").commit(); // the client refuses the address
        PexConnection.connect();
        assertEquals(DISCONNECTED, PexConnection.getState());
        assertTrue(pex.connects.isEmpty());

        prefs.edit().putString("wms_server_url", url).commit();
        establish();
        // The first recorded connect carries the stored ids as query parameters and the agent,
        // bandwidth and app key headers.
        RecordedRequest request = pex.connects.get(0);
        assertEquals("/pconnect", request.getRequestUrl().encodedPath());
        assertEquals("anon-1", request.getRequestUrl().queryParameter("anonid"));
        assertEquals("access-key", request.getRequestUrl().queryParameter("accesskey"));
        assertEquals(DeviceConfig.getPexAgent(), request.getHeader("X-Pex-Agent"));
        assertEquals("2097152", request.getHeader("x-pex-bw"));
        assertEquals("app-key", request.getHeader("x-appkey"));
    }

    @Test
    public void sessionSavesTokensAndProfileReplaysTriggersAndTellsHandler() throws Exception {
        // An old sid and two pending triggers, stored before connecting.
        prefs.edit().putString("sid", "old").putString("pending_triggers", "[{\"name\":\"visit\"},{\"name\":\"cart\"}]").commit();
        establish();
        // The new session replaces sid and stores wmsid and the screen name from the server;
        // embeduname is the access key. stime parses as a long whose magnitude is under 60000.
        assertNotEquals("old", prefs.getString("sid", null));
        assertEquals("70001", prefs.getString("wmsid", null));
        assertEquals("velsarex", prefs.getString("screenname", null));
        assertEquals("access-key", prefs.getString("embeduname", null));
        assertTrue(Math.abs(Long.parseLong(prefs.getString("stime", null))) < 60000);
        // Each stored trigger is logged as sent, and the pending list is left as "[]".
        assertTrue(logged("UTS | trigger: {\"name\":\"visit\"}") && logged("UTS | trigger: {\"name\":\"cart\"}"));
        assertEquals("[]", prefs.getString("pending_triggers", null));
        assertTrue(PexConnection.getEventHandler().connected);
    }

    @Test
    public void restoredAndResetSessionsAndForcedDisconnect() throws Exception {
        establish();
        String sid = prefs.getString("sid", null);
        // A plain disconnect keeps the session, so the next connect logs "session restored" and
        // sid is unchanged.
        PexConnection.disconnect();
        await(() -> !PexConnection.isHeld());
        PexConnection.connect();
        await(() -> logged("session restored") && connected());
        assertEquals(sid, prefs.getString("sid", null));

        PexConnection.disconnect();
        await(() -> !PexConnection.isHeld());
        server.stop(); // a restarted server no longer holds the session
        server = new ChatServer().start(RuntimeEnvironment.getApplication());
        pex = server.getPex();
        PexConnection.connect();
        // The new server does not know the old sid, so the client logs "session reset" and stores
        // a different sid.
        await(() -> logged("session reset") && !sid.equals(prefs.getString("sid", null)));

        // Short delays mean any retry would fall inside the 500 ms wait below.
        delays(100L, 100L, 100L, 100L, 100L);
        // Type -5 marks the event handler disconnected. After the drop the state becomes
        // DISCONNECTED and no retry follows, so the new server has seen only its one connect.
        pex.push(-5, new Hashtable<>());
        await(() -> !PexConnection.getEventHandler().connected);
        pex.drop();
        await(() -> PexConnection.getState() == DISCONNECTED);
        Thread.sleep(500);
        assertEquals(1, pex.connects.size());
    }

    @Test
    public void eventsAreDispatchedByType() throws Exception {
        Chat chat = new Chat();
        chat.setId("c1");
        chat.setRchatid("r1");
        ChatDatabase db = ChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.saveChat(chat);
        establish();
        // A type 2 message for remote chat id r1 is stored under the local chat c1.
        pex.push(2, JsonUtil.fromJson("{\"chid\":\"r1\",\"msgid\":\"m1\",\"sender\":\"agent-1\",\"dname\":\"Ann\",\"msg\":\"Hello\"}"));
        await(() -> db.getMessage("m1") != null);
        assertEquals("Hello", db.getMessage("m1").getMessage());
        assertEquals("c1", db.getMessage("m1").getChatId());
        // Each type is logged with its own prefix, and 77, which has none, falls through to "event
        // of type 77". The wait on 79's line assumes events are handled in push order, so the
        // earlier lines are there by then. 78's non-object payload is never logged.
        for (int mtype : new int[] {12, 20, 104, 105, 110, 77}) {
            Hashtable<String, Object> msg = new Hashtable<>();
            msg.put("n", mtype);
            pex.push(mtype, msg);
        }
        pex.push(78, "not an object");
        pex.push(79, new Hashtable<>());
        await(() -> logged("event of type 79"));
        for (String line : List.of("visitor event: {\"n\":12}", "agent event: {\"n\":20}", "system event: {\"n\":104}",
                "notification: {\"n\":105}", "special event: {\"n\":110}", "event of type 77: {\"n\":77}")) {
            assertTrue(line, logged(line));
        }
        assertFalse(logged("event of type 78"));
    }

    @Test
    public void droppedConnectionIsRetriedAfterFiveSecondsThenWithLongerDelays() throws Exception {
        establish();
        long dropped = System.nanoTime();
        pex.drop();
        await(() -> pex.connects.size() == 2);
        // The first default delay is 5000 ms; the check allows 100 ms of slack.
        assertTrue(pex.connectTimes.get(1) - dropped >= TimeUnit.MILLISECONDS.toNanos(4900));
        await(() -> logged("session restored") && connected());

        delays(100L, 1000L, 2000L, 100L, 100L);
        pex.refuse = true;
        pex.drop();
        // While refused, connects 3, 4 and 5 come after retries of 100, 1000 and 2000 ms. The
        // checks on the second and third gaps allow 300 and 400 ms of slack.
        await(() -> pex.connects.size() == 5);
        List<Long> times = pex.connectTimes;
        long second = times.get(3) - times.get(2), third = times.get(4) - times.get(3);
        assertTrue(second >= TimeUnit.MILLISECONDS.toNanos(700) && third >= TimeUnit.MILLISECONDS.toNanos(1600));
        pex.refuse = false;
        // Once accepted, the sixth connect succeeds.
        await(() -> connected() && pex.connects.size() == 6);
    }

    @Test
    public void disconnectHoldAndNetworkDownStopRetriesAndResumeClearsHold() throws Exception {
        delays(100L, 700L, 700L, 700L, 700L);
        establish();
        // For each of disconnect, hold and onNetworkDown: the drop brings a refused retry after
        // about 100 ms, and the call made 200 ms later must cancel the retry due at 700 ms. A
        // second later no further connect has arrived, and connect() brings the link back.
        for (Runnable stop : List.<Runnable>of(PexConnection::disconnect, PexConnection::hold, PexConnection::onNetworkDown)) {
            int before = pex.connects.size();
            pex.refuse = true;
            pex.drop();
            await(() -> pex.connects.size() == before + 1);
            Thread.sleep(200); // the next retry is due 700 ms after the first
            stop.run();
            Thread.sleep(1000);
            assertEquals(before + 1, pex.connects.size());
            pex.refuse = false;
            PexConnection.connect();
            await(this::connected);
        }

        // While held, a pushed event is not handled. resume handles it and clears the hold, so a
        // later drop is retried again.
        PexConnection.hold();
        Hashtable<String, Object> msg = new Hashtable<>();
        msg.put("n", 1);
        pex.push(12, msg);
        Thread.sleep(300);
        assertFalse(logged("visitor event: {\"n\":1}"));
        PexConnection.resume();
        await(() -> logged("visitor event: {\"n\":1}"));
        int before = pex.connects.size();
        pex.drop();
        await(() -> pex.connects.size() == before + 1 && connected());
    }

    @Test
    public void sendReachesServerOnlyWhileConnected() throws Exception {
        establish();
        // Subscribing sends a "subscribe" message whose msg.chids holds the channel list as given.
        new ChannelSubscriber().subscribeChannels("chat-1,chat-2");
        Hashtable<?, ?> sent = pex.received.poll(5, TimeUnit.SECONDS);
        assertEquals("subscribe", sent.get("type"));
        assertEquals("chat-1,chat-2", ((Hashtable<?, ?>) sent.get("msg")).get("chids"));

        PexConnection.disconnect();
        await(() -> !PexConnection.isHeld());
        // After disconnect, sends never reach the endpoint.
        new ChannelSubscriber().subscribeChannels("chat-3");
        assertNull(pex.received.poll(300, TimeUnit.MILLISECONDS));
    }
}
