package com.brilalor.live_activities;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Messaging service that only logs incoming pushes and otherwise ignores them.
 */
public final class LiveActivityFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Every incoming push is logged at error level and then dropped; nothing else is done with it.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.e("LiveActivityFirebaseMessagingService",
                "LiveActivityManagerHolder.instance is null — ignoring push");
    }
}
