package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import java.util.Hashtable;

import api.ApiUrls;
import serialization.JsonUtil;

/**
 * The chat parts' device settings: their preferences (api.ApiUrls's file, which also holds the
 * server's address), their log tag, and what the realtime connection tells the server about the device.
 */
public class DeviceConfig {
    public static String getLogTag() {
        return "LiveChat";
    }

    /** Null until the chat parts have started with the app. */
    public static SharedPreferences getPreferences() {
        Context context = MobilistenInitProvider.e();
        return context == null ? null : context.getSharedPreferences(ApiUrls.PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getPexAgent() {
        return "Android/" + Build.VERSION.RELEASE + " (" + Build.MODEL + ")";
    }

    /** The device as JSON: os, its version, the model. */
    public static String getClientInfo() {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("os", "Android");
        info.put("osversion", String.valueOf(Build.VERSION.RELEASE));
        info.put("model", String.valueOf(Build.MODEL));
        return JsonUtil.toJson(info);
    }
}
