/*
 * Stand-in for the chat SDK's LiveChatUtil (outside code that cannot be had here): only the
 * members this project calls, written from their callers.
 */
package com.zoho.livechat.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.provider.MobilistenInitProvider;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

import api.ApiUrls;
import core.DeviceConfig;
import model.ChatAttachment;
import store.ChatDatabase;

public class LiveChatUtil {
    /** The value's text, or "" for null. */
    public static String getString(Object value) {
        return value == null ? "" : value.toString();
    }

    // --- realtime connection and form replies (app.livechat.pex); values from core.DeviceConfig's preferences ---

    public static void log(String message) {
        Log.d(DeviceConfig.getLogTag(), message);
    }

    public static void log(Throwable throwable) {
        Log.e(DeviceConfig.getLogTag(), Log.getStackTraceString(throwable));
    }

    private static String preference(String key) {
        SharedPreferences prefs = DeviceConfig.getPreferences();
        return prefs == null ? null : prefs.getString(key, null);
    }

    public static String getAppkey() {
        return preference("appkey");
    }

    public static String getAccesskey() {
        return preference("accesskey");
    }

    public static String getVisitorName() {
        return preference("visitor_name");
    }

    /** The embed's screen name, as the realtime session gave it. */
    public static String getScreenName() {
        return preference("screenname");
    }

    /** Adds the headers every call to the chat server carries: the app and access keys. */
    public static HttpURLConnection getCommonHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("x-appkey", getAppkey());
        connection.setRequestProperty("x-accesskey", getAccesskey());
        return connection;
    }

    /** A number, or a number's text, as a long; 0 when it is not one. */
    public static long getLong(Object value) {
        try {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(getString(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Notes that the visitor has answered the whole form. */
    public static void setFormContextCompleted() {
        DeviceConfig.getPreferences().edit().putBoolean("form_context_completed", true).apply();
    }

    // --- Conversations (app.wms.conversations): chats of the chat store, and the badge ---

    private static store.ChatDatabase chats() {
        return store.ChatDatabase.getInstance(com.zoho.livechat.android.provider.MobilistenInitProvider.e());
    }

    /** The id of the latest chat held with the visitor, or null. */
    public static String getChatidfromVisitorID(String visitorId) {
        for (model.Chat chat : chats().getChats()) {
            if (visitorId.equals(chat.getVisitorId())) {
                return chat.getId();
            }
        }
        return null;
    }

    /** The stored chat, or null for a null or unknown id. */
    public static com.zoho.livechat.android.models.SalesIQChat getChat(String chatId) {
        model.Chat chat = chatId == null ? null : chats().getChat(chatId);
        return chat == null ? null : new com.zoho.livechat.android.models.SalesIQChat(chat);
    }

    /** The id of the chat whose realtime id is rChatId, or null. */
    public static String getChatid(String rChatId) {
        for (model.Chat chat : chats().getChats()) {
            if (rChatId.equals(chat.getRchatid())) {
                return chat.getId();
            }
        }
        return null;
    }

    /** Sets the badge: the unread count the app shows. */
    public static void updateBadgeListener(int count) {
        com.zoho.livechat.android.ZohoLiveChat.Badge.setCount(count);
    }

    // ---- UI members (the chat message view holders) ----

    private static final int[] RATINGS = {R.string.chat_rating_1, R.string.chat_rating_2, R.string.chat_rating_3};

    /** A byte count (as text) for display: "512 B", "1.5 KB", "2.3 MB". */
    public static String getDisplayFileSize(Context context, String bytes) {
        double size = Double.parseDouble(bytes);
        if (size < 1024) {
            return (long) size + " B";
        }
        return size < 1024 * 1024 ? String.format(Locale.US, "%.1f KB", size / 1024) : String.format(Locale.US, "%.1f MB", size / (1024 * 1024));
    }

    /** A copy of the drawable tinted with the colour. */
    public static Drawable changeDrawableColor(Context context, int drawable, int color) {
        Drawable copy = ContextCompat.getDrawable(context, drawable).mutate();
        copy.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return copy;
    }

    public static boolean isActivityLive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Opens the address in the app that views it. */
    public static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MobilistenInitProvider.e().startActivity(intent);
    }

    /** The theme's touch feedback over the view (its foreground, so a background colour keeps it). */
    public static void applySelectableItemBackground(View view) {
        TypedArray values = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        view.setForeground(values.getDrawable(0));
        values.recycle();
    }

    public static void showKeyboard(View view) {
        InputMethodManager keyboard = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static String getRatingResponse(Context context, int rating) {
        String name = rating >= 1 && rating <= RATINGS.length ? context.getString(RATINGS[rating - 1]) : String.valueOf(rating);
        return context.getString(R.string.chat_rating_response, name);
    }

    public static String getFeedbackResponse(SalesIQChat chat, Context context) {
        return context.getString(R.string.chat_feedback_response);
    }

    public static String getThankingResponse(SalesIQChat chat, Context context) {
        return context.getString(R.string.chat_thanking_response);
    }

    /**
     * Asks for a rating (sad, neutral, happy) and a comment; Submit records them on the chat's
     * latest feedback message in the chat store (a blank comment is not recorded).
     */
    public static void showFeedbackDialog(Context context, SalesIQChat chat) {
        RadioGroup ratings = new RadioGroup(context);
        for (int i = 0; i < RATINGS.length; i++) {
            RadioButton button = new RadioButton(context);
            button.setId(i + 1);
            button.setText(RATINGS[i]);
            ratings.addView(button);
        }
        EditText comment = new EditText(context);
        comment.setHint(R.string.chat_feedback_comment_hint);
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(ratings);
        form.addView(comment);
        new AlertDialog.Builder(context)
                .setTitle(R.string.chat_rate_chat)
                .setView(form)
                .setPositiveButton(R.string.chat_submit, (dialog, which) -> {
                    ChatDatabase store = ChatDatabase.getInstance(context);
                    List<ChatAttachment> messages = store.getMessages(chat.getChid(), null);
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        ChatAttachment.Feedback feedback = messages.get(i).getFeedback();
                        if (feedback != null) {
                            int rating = ratings.getCheckedRadioButtonId();
                            String text = comment.getText().toString().trim();
                            store.updateMessage(messages.get(i).getMessageId(), message -> {
                                message.setFeedback(new ChatAttachment.Feedback(rating > 0 ? rating : feedback.getRating(), text.isEmpty() ? feedback.getComment() : text));
                                return kotlin.Unit.INSTANCE;
                            });
                            return;
                        }
                    }
                })
                .show();
    }

    // ---- the article holders' titles ----

    /** Text with its HTML entities decoded (e.g. "&amp;" to "&"); null stays null. */
    public static String unescapeHtml(String text) {
        return text == null ? null : android.text.Html.fromHtml(text, android.text.Html.FROM_HTML_MODE_LEGACY).toString();
    }
}
