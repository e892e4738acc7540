/*
 * Chooses which HTTP client to build. The classpath is probed on the first call and the result is
 * cached in a static map. Later calls then take the first available implementation in enum
 * declaration order.
 */
package com.amazonaws.ivs.broadcast.net;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class HttpClientFactory {
    private static final String TAG = "AmazonIVSNet";

    public static enum Implementation {
        CRONET, OKHTTP, HTTP_URL_CONNECTION
    }
    private static final boolean CRONET_ENABLED = false;

    /**
     * Filled on the first getHttpImplementation call and never cleared, so probing happens only
     * while the map is empty.
     */
    private final static Map<Implementation, Boolean> supported = Collections.synchronizedMap(new EnumMap<Implementation, Boolean>(Implementation.class));

    private HttpClientFactory() {
    }

    public static HttpClient create(Context context) {
        Implementation impl = getHttpImplementation(context);
        Log.i(TAG, "create http client " + impl.toString().toLowerCase());

        switch (impl) {
            case CRONET:
                return CronetHttpClient.getInstance(context);
            case OKHTTP:
                return new OkHttpClient();
            case HTTP_URL_CONNECTION:
                return new HttpUrlConnectionClient();
        }

        // Lets the method compile because the switch has no default; the current enum values all
        // return inside the switch.
        return new HttpUrlConnectionClient();
    }

    private static Implementation getHttpImplementation(Context context) {
        Map<Implementation, Boolean> impl = supported;
        if (impl.isEmpty()) {
            impl.put(Implementation.HTTP_URL_CONNECTION, true);
            try {
                // Passing false only checks that the class exists; it does not run its static
                // initialization.
                Class.forName("okhttp3.OkHttpClient", false, HttpClientFactory.class.getClassLoader());
                impl.put(Implementation.OKHTTP, true);
            } catch (ClassNotFoundException ignore) {
            }
        }

        // Scans in declaration order, so OKHTTP wins over HTTP_URL_CONNECTION when both are
        // present. This code never adds CRONET, so it is never picked here.
        for (Implementation value : Implementation.values()) {
            if (impl.containsKey(value) && impl.get(value)) {
                return value;
            }
        }
        return Implementation.HTTP_URL_CONNECTION;
    }
}
