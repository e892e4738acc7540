/*
 * Stand-in for the chat SDK's ZohoSalesIQ entry class (outside code that cannot be had here):
 * only the members this project calls.
 */
package com.zoho.salesiqembed;

public class ZohoSalesIQ {
    /** The SDK's logger switch: request logs are kept only while it is enabled. */
    public static class Logger {
        private static volatile boolean enabled;

        public static boolean isEnabled() {
            return enabled;
        }

        public static void setEnabled(boolean enabled) {
            Logger.enabled = enabled;
        }
    }
}
