package forms;

import com.zoho.livechat.android.utils.LiveChatUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import serialization.JsonUtil;

/**
 * One form question from the chat server's reply to a visitor's answer: {"message": the question,
 * "sender": who asks, "mtime": when, "meta": {"field": {"type": what to enter}, "suggestions": [choices]}}.
 */
public class FormResponse {
    private final Hashtable<String, Object> form;

    public FormResponse(Hashtable<String, Object> form) {
        this.form = form;
    }

    public String getMessage() {
        return LiveChatUtil.getString(form.get("message"));
    }

    public void setMessage(String message) {
        form.put("message", message);
    }

    public String getSenderName() {
        return (String) form.get("sender");
    }

    /** Null when the question has no meta. */
    public Meta getMeta() {
        Object meta = form.get("meta");
        return meta instanceof Hashtable ? new Meta((Hashtable<String, Object>) meta) : null;
    }

    /** The question as JSON. */
    @Override
    public String toString() {
        return JsonUtil.toJson(form);
    }

    public static class Meta {
        private final Hashtable<String, Object> meta;

        Meta(Hashtable<String, Object> meta) {
            this.meta = meta;
        }

        /** What the visitor is asked to enter; null when the question offers choices instead. */
        public Field getField() {
            Object field = meta.get("field");
            return field instanceof Hashtable ? new Field((Hashtable<String, Object>) field) : null;
        }

        /** The choices offered, or null. */
        public ArrayList<Object> getSuggestions() {
            return (ArrayList<Object>) meta.get("suggestions");
        }

        /** The meta as JSON. */
        @Override
        public String toString() {
            return JsonUtil.toJson(meta);
        }
    }

    public static class Field {
        private final Hashtable<String, Object> field;

        Field(Hashtable<String, Object> field) {
            this.field = field;
        }

        public String getType() {
            return LiveChatUtil.getString(field.get("type"));
        }
    }
}
