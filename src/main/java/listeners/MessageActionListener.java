package listeners;

import java.io.File;

import model.ChatAttachment;

/**
 * What the chat screen does on a user's action in a message row.
 */
public interface MessageActionListener {
    void openFile(File file);

    void onImageClick(ChatAttachment message);

    void onMessageLongPress(ChatAttachment message);

    void onLoadMoreRequested(ChatAttachment message);
}
