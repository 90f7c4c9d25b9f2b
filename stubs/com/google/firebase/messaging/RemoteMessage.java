// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging):
// a push message as FMService.onMessageReceived reads it (data payload, sender, optional
// notification body). Built with its constructors by whoever delivers a push. Only the members the
// app calls.
package com.google.firebase.messaging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final String from;
    private final Notification notification;

    public RemoteMessage(@NonNull Map<String, String> data, @Nullable String from) {
        this(data, from, null);
    }

    public RemoteMessage(@NonNull Map<String, String> data, @Nullable String from,
                         @Nullable String notificationBody) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
        this.from = from;
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    @NonNull
    public Map<String, String> getData() {
        return data;
    }

    @Nullable
    public String getFrom() {
        return from;
    }

    @Nullable
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        @Nullable
        public String getBody() {
            return body;
        }
    }
}
