/*
 * Stand-in for the chat SDK's visitor-tracking utility (outside code that cannot be had here):
 * only the members this project calls.
 */
package com.zoho.salesiqembed.android.tracking;

import com.zoho.livechat.android.utils.LiveChatUtil;

import java.util.Hashtable;

import serialization.JsonUtil;
import store.ChatStore;

public class UTSUtil {
    /** Hands a tracking trigger on (to the log) and takes it off the pending ones. */
    public static void handleTrigger(Hashtable params) {
        LiveChatUtil.log("UTS | trigger: " + JsonUtil.toJson(params));
        ChatStore.removePendingTrigger(params);
    }
}
