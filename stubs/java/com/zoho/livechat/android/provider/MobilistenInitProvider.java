/*
 * Stand-in for the chat SDK's init provider (outside code that cannot be had here): a content
 * provider registered in the manifest, so that the chat parts start with the app and reach its
 * context. Only the members this project calls.
 */
package com.zoho.livechat.android.provider;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zoho.livechat.android.ZohoLiveChat;

public class MobilistenInitProvider extends ContentProvider {
    private static Application application;

    @Override
    public boolean onCreate() {
        application = (Application) getContext().getApplicationContext();
        application.registerActivityLifecycleCallbacks(ZohoLiveChat.start());
        return true;
    }

    /** The app's context. */
    public static Context e() {
        return application;
    }

    public static Application application() {
        return application;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
