/* Stand-in for the realtime (PEX) client library's message types (outside code that cannot be had here). */
package pexclient;

public enum PexMessageType {
    SUBSCRIBE
}
