package listeners;

import model.ChatAttachment;

/**
 * Receives the reply chosen in a widget message: the text shown, the widget's type, the value
 * (text or JSON of the selection) and the chosen option's id, if any.
 */
public interface WidgetResponseListener {
    void onWidgetResponse(String text, ChatAttachment.MessageType type, String value, String id);
}
