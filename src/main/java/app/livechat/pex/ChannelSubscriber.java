/*
 * Subscribes to channels over the shared PexConnection and registers itself as the listener for
 * the subscribe message, but every listener callback is empty, so subscription results are neither
 * tracked nor handled.
 */
package app.livechat.pex;

import com.zoho.livechat.android.utils.LiveChatUtil;

import java.util.Hashtable;

import pexclient.PexChannel;
import pexclient.PexChannelListener;
import pexclient.PexError;
import pexclient.PexException;
import pexclient.PexMessage;
import pexclient.PexMessageType;
import pexclient.PexSubscribeMessage;

public class ChannelSubscriber implements PexChannelListener {
    @Override
    public void onChannelOpened(PexChannel channel) {
    }

    @Override
    public void onChannelClosed(PexChannel channel) {
    }

    @Override
    public void onChannelChanged(PexChannel channel, boolean isSubscribed) {
    }

    @Override
    public void onMessageSent(PexMessage msg) {
    }

    @Override
    public void onMessageAcknowledged(PexMessage msg) {
    }

    @Override
    public void onError(PexError error) {
    }

    public void subscribeChannels(String channelIds) {
        // The channel ids go out unchanged as one string under the single key "chids".
        Hashtable msg = new Hashtable();
        msg.put("chids", channelIds);
        PexMessage message = new PexSubscribeMessage(PexMessageType.SUBSCRIBE, msg);
        message.setChannelListener(this);
        // PexConnection.send drops the message without error when not CONNECTED, so a subscribe
        // made before connecting is lost and nothing is logged; a PexException is only logged here
        // and is not rethrown.
        try {
            PexConnection.send(message);
        } catch (PexException e) {
            LiveChatUtil.log("" + e);
        }
    }
}
