package api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

/**
 * The chat server's address (also named config.ServerConfig, config.ApiConfig): the setting
 * {@link #SERVER_URL} in the chat preferences {@link #PREFERENCES}, e.g. "https://localhost:8443".
 */
public class ApiUrls {
    public static final String PREFERENCES = "siq_preferences";
    public static final String SERVER_URL = "server_url";

    /** The base URL without a trailing slash; "" when none is set or the app has not started. */
    public static String getBaseUrl() {
        Context context = MobilistenInitProvider.e();
        if (context == null) {
            return "";
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(SERVER_URL, "");
    }
}
