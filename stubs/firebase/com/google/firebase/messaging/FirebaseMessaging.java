// Stand-in for Firebase Cloud Messaging, which needs Google Play services, a host program this machine
// lacks. See README.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Gives this install's token: made once, off the main thread, and kept in the app's storage. */
public class FirebaseMessaging {
    private static final String STORE = "com.google.firebase.messaging";
    private static FirebaseMessaging instance;
    private final Executor io = Executors.newSingleThreadExecutor();
    private final Context appContext;

    private FirebaseMessaging(Context context) { appContext = context; }

    /** Firebase finds the app through its start-up provider; this stand-in asks the process for it. */
    public static synchronized FirebaseMessaging getInstance() {
        Context app = ActivityThread.currentApplication();
        if (app == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        if (instance == null || instance.appContext != app) instance = new FirebaseMessaging(app);
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.call(io, () -> {
            SharedPreferences store = appContext.getSharedPreferences(STORE, Context.MODE_PRIVATE);
            String token = store.getString("token", null);
            if (token == null) {
                byte[] bytes = new byte[24];
                new SecureRandom().nextBytes(bytes);
                StringBuilder hex = new StringBuilder();
                for (byte b : bytes) hex.append(String.format("%02x", b));
                token = hex.toString();
                store.edit().putString("token", token).commit();
            }
            return token;
        });
    }
}
