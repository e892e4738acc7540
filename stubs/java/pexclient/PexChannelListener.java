/* Stand-in for the realtime (PEX) client library's channel listener (outside code that cannot be had here). */
package pexclient;

public interface PexChannelListener {
    void onChannelOpened(PexChannel channel);

    void onChannelClosed(PexChannel channel);

    void onChannelChanged(PexChannel channel, boolean isSubscribed);

    void onMessageSent(PexMessage msg);

    void onMessageAcknowledged(PexMessage msg);

    void onError(PexError error);
}
