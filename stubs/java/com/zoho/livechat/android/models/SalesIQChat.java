/*
 * Stand-in for the chat SDK's chat bean (outside code that cannot be had here): a view of one
 * chat of the chat store (model.Chat), with the members this project calls.
 */
package com.zoho.livechat.android.models;

import model.Chat;

public class SalesIQChat {
    private final Chat chat;

    public SalesIQChat(Chat chat) {
        this.chat = chat;
    }

    /** The stored chat this one shows. */
    public Chat getChat() {
        return chat;
    }

    public String getChid() {
        return chat.getId();
    }

    public String getRchatid() {
        return chat.getRchatid();
    }

    public String getAttenderid() {
        return chat.getAttenderId();
    }

    public String getAttenderName() {
        return chat.getAttenderName();
    }

    public int getUnreadCount() {
        return chat.getUnreadCount();
    }
}
