/* Stand-in for the realtime (PEX) client library's connection listener (outside code that cannot be had here). */
package pexclient;

import java.util.Hashtable;

public interface PexConnectionListener {
    void onConnected();

    void onIdle();

    /** One incoming message: JSON objects as Hashtables, whole numbers as Integer or Long. */
    void onMessage(Hashtable data);

    void onDisconnected();
}
