/*
 * Stand-in for the chat SDK's ZohoLiveChat (outside code that cannot be had here): only the
 * members this project calls.
 */
package com.zoho.livechat.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ZohoLiveChat {
    private static ApplicationManager applicationManager;

    /** The app's activity tracker; null until the chat parts start with the app. */
    public static ApplicationManager getApplicationManager() {
        return applicationManager;
    }

    /** Called once as the app starts (by MobilistenInitProvider). */
    public static ApplicationManager start() {
        applicationManager = new ApplicationManager();
        return applicationManager;
    }

    /** Knows the app's activity in front. */
    public static class ApplicationManager implements Application.ActivityLifecycleCallbacks {
        private Activity currentActivity;

        public Activity getCurrentActivity() {
            return currentActivity;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}

        // --- Refresh (app.wms.conversations) ---

        public static final String ACTION_REFRESH = "siq_refresh";

        /** Tells the app's screens (local broadcast ACTION_REFRESH) to show the chats anew. */
        public void refresh() {
            android.content.Context context = com.zoho.livechat.android.provider.MobilistenInitProvider.e();
            if (context != null) {
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new android.content.Intent(ACTION_REFRESH));
            }
        }

        // --- Form replies (app.livechat.pex.FormMessageSender) ---

        private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

        /** A handler on the main thread. */
        public android.os.Handler B() {
            return mainHandler;
        }
    }

    // --- Badge (app.wms.conversations) ---

    /** The unread count the app shows on its chat button. */
    public static class Badge {
        private static volatile int count;

        public static int getCount() {
            return count;
        }

        public static void setCount(int count) {
            Badge.count = count;
        }
    }
}
