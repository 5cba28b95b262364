/*
 * Receives Firebase Cloud Messaging callbacks: each incoming message has its sender and, when a
 * notification is present, its body read without further use, and new tokens are ignored.
 */
package com.cynovik.kamikazelander.utils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class SimpleMessagingService extends FirebaseMessagingService {
    private static final String LOG_TAG = "LSD Messaging";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();
        // Data-only messages carry no notification
        if (remoteMessage.getNotification() != null) {
            remoteMessage.getNotification().getBody();
        }
    }

    @Override
    public void onNewToken(String token) {
    }
}
