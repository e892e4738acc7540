/* Stand-in for the realtime (PEX) client library's channel type (outside code that cannot be had here). */
package pexclient;

public class PexChannel {
}
