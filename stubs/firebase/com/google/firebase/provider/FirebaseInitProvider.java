// Stand-in for Firebase Cloud Messaging, which needs Google Play services, a host program this machine
// lacks. See README.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** Firebase's start-up provider: Android creates it before the app, and it hands on the app's context. */
public class FirebaseInitProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        com.google.firebase.messaging.FirebaseMessaging.init(getContext().getApplicationContext());
        return false;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
