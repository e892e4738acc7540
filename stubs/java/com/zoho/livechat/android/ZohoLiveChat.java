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
    }
}
