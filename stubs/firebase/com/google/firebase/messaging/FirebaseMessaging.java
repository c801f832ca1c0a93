// Stand-in for Firebase Cloud Messaging, which needs Google Play services, a host program this machine
// lacks. See README.
package com.google.firebase.messaging;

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
    private static Context appContext;
    private static FirebaseMessaging instance;
    private final Executor io = Executors.newSingleThreadExecutor();

    private FirebaseMessaging() {}

    public static void init(Context context) { appContext = context; }

    public static synchronized FirebaseMessaging getInstance() {
        if (appContext == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        if (instance == null) instance = new FirebaseMessaging();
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
