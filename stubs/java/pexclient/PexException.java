/* Stand-in for the realtime (PEX) client library's exception (outside code that cannot be had here). */
package pexclient;

public class PexException extends Exception {
    public PexException(String message) {
        super(message);
    }
}
