// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging). There is no
// messaging service: register() returns a registration id made on this device (stable for this app
// install and sender ids, kept in the app's preferences); messages arrive as the GCM broadcast
// intent ("com.google.android.c2dm.intent.RECEIVE") that the app's receiver handles.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_SEND_EVENT = "send_event";

    private static final String PREFS = "com.google.android.gms.gcm";
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** A blocking call, as the real one: not on the main thread. */
    public synchronized String register(String... senderIds) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("MAIN_THREAD");
        }
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String install = prefs.getString("install_id", null);
        if (install == null) {
            install = UUID.randomUUID().toString();
        }
        StringBuilder source = new StringBuilder(install).append('|').append(context.getPackageName())
                .append('|').append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        for (String s : senderIds) {
            source.append('|').append(s);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes(StandardCharsets.UTF_8));
            String id = "APA91b" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            prefs.edit().putString("install_id", install).putString("registration_id", id).apply();
            return id;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public synchronized void unregister() throws IOException {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("registration_id").apply();
    }

    /** The "message_type" extra of a GCM broadcast; a plain message has none and is MESSAGE_TYPE_MESSAGE. */
    public String getMessageType(Intent intent) {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
