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

    /** A chat not read from the store: chid its id, visitorid its visitor's, status its state. */
    public SalesIQChat(String chid, String visitorid, int status) {
        this(new Chat());
        if (chid != null) {
            chat.setId(chid);
        }
        chat.setVisitorId(visitorid);
        chat.setStatus(status);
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

    // --- Form replies (app.livechat.pex.FormMessageSender) ---

    public void setLastmsgtime(long time) {
        chat.setLastMessageTime(time);
    }

    public void setUnreadCount(int count) {
        chat.setUnreadCount(count);
    }

    public void setLastMessage(model.ChatAttachment message) {
        chat.setLastMessage(message);
    }

    public String getConvID() {
        return chat.getConvId();
    }

    public String getDeptid() {
        return chat.getDeptid();
    }

    public void setDeptid(String id) {
        chat.setDeptid(id);
    }

    public String getDepartmentName() {
        return chat.getDepartmentName();
    }

    public void setDepartmentName(String name) {
        chat.setDepartmentName(name);
    }

    public int getStatus() {
        return chat.getStatus();
    }

    public boolean isBotAttender() {
        return chat.isBotAttender();
    }

    // --- chat message rows (app.chat.holders) ---

    public String getVisitorid() {
        return chat.getVisitorId();
    }

    public void setStatus(int status) {
        chat.setStatus(status);
    }
}
