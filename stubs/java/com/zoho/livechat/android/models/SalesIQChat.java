/*
 * Stand-in for the chat SDK's SalesIQChat (outside code that cannot be had here): a chat as the
 * SDK's screens hold it. Only the members this project calls.
 */
package com.zoho.livechat.android.models;

public class SalesIQChat {
    private String chid;
    private String visitorid;
    private int status;

    /** chid: the chat's id; visitorid: the visitor's; status: the chat's state (2, 5, 6 open). */
    public SalesIQChat(String chid, String visitorid, int status) {
        this.chid = chid;
        this.visitorid = visitorid;
        this.status = status;
    }

    public String getChid() {
        return chid;
    }

    public String getVisitorid() {
        return visitorid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
