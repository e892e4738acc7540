/*
 * Stand-in for the chat SDK's department bean (outside code that cannot be had here): only the
 * members this project calls.
 */
package com.zoho.livechat.android.models;

public class Department {
    private final String id;
    private final String name;

    public Department(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
