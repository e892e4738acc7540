/* Stand-in for the realtime (PEX) client library's subscribe message (outside code that cannot be had here). */
package pexclient;

import java.util.Hashtable;

public class PexSubscribeMessage extends PexMessage {
    public PexSubscribeMessage(PexMessageType type, Hashtable payload) {
        super(type, payload);
    }
}
