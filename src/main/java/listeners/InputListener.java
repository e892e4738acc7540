package listeners;

import model.ChatAttachment;

/**
 * Receives the reply a visitor types into an input message (email, name): the text shown, the
 * input's type, the value and an optional extra.
 */
public interface InputListener {
    void sendMessage(String text, ChatAttachment.MessageType type, String value, String extra);
}
