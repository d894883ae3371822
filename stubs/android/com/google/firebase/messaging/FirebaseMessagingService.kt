// Stand-in for Firebase Cloud Messaging's service base class
// (com.google.firebase.messaging.FirebaseMessagingService), which is not served here. Nothing
// calls it by itself: the host or a test calls onNewToken / onMessageReceived on the service.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

open class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {
        Log.i(TAG, "onNewToken $token")
    }

    open fun onMessageReceived(message: RemoteMessage) {
        Log.i(TAG, "onMessageReceived ${message.data}")
    }

    private companion object {
        const val TAG = "FirebaseMessagingService"
    }
}
