// Stand-in for Firebase Cloud Messaging's client (com.google.firebase.messaging.FirebaseMessaging),
// which needs Google's servers and is not served here. The registration token is made on the
// device (a random UUID) and kept until deleteToken(); nothing is sent anywhere.
package com.google.firebase.messaging

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private var currentToken: String? = null

    /** A completed task holding this install's token; a new one is made after deleteToken(). */
    val token: Task<String>
        @Synchronized get() {
            val token = currentToken ?: UUID.randomUUID().toString().also {
                currentToken = it
                Log.i(TAG, "new token $it")
            }
            return Tasks.forResult(token)
        }

    @Synchronized
    fun deleteToken() {
        Log.i(TAG, "deleteToken $currentToken")
        currentToken = null
    }

    companion object {
        private const val TAG = "FirebaseMessaging"
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
