/* Stand-in for the realtime (PEX) client library's error type (outside code that cannot be had here). */
package pexclient;

public class PexError {
}
