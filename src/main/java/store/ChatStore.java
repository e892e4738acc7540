package store;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Hashtable;

import core.DeviceConfig;
import forms.FormResponse;
import serialization.JsonUtil;

/** What the chat parts keep in their preferences between runs: pending triggers, the form in progress. */
public class ChatStore {
    static final String PENDING_TRIGGERS = "pending_triggers";
    static final String FORM_RESPONSE = "form_response";

    /** The triggers waiting for a session, as a JSON list; null when none wait. */
    public static String getPendingTriggers() {
        SharedPreferences prefs = DeviceConfig.getPreferences();
        return prefs == null ? null : prefs.getString(PENDING_TRIGGERS, null);
    }

    /** Takes a handled trigger off the pending ones. */
    public static void removePendingTrigger(Hashtable trigger) {
        String pending = getPendingTriggers();
        if (pending != null) {
            ArrayList<?> triggers = (ArrayList<?>) JsonUtil.fromJson(pending);
            triggers.remove(trigger);
            DeviceConfig.getPreferences().edit().putString(PENDING_TRIGGERS, JsonUtil.toJson(triggers)).apply();
        }
    }

    /** Keeps the form question the visitor is answering; null clears it. */
    public static void setFormResponse(FormResponse response) {
        SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
        if (response == null) {
            editor.remove(FORM_RESPONSE);
        } else {
            editor.putString(FORM_RESPONSE, response.toString());
        }
        editor.apply();
    }
}
