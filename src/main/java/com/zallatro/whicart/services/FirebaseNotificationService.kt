/*
 * Passes Firebase Cloud Messaging events on to NotificationController. A refreshed token is sent
 * on for server registration. Each incoming message's data map is unpacked into separate fields
 * and handed over for handling.
 */
package com.zallatro.whicart.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zallatro.whicart.controllers.NotificationController

class FirebaseNotificationService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        NotificationController.sendRegistrationToServer(this,token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Missing string keys get defaults, so the handler never receives a null string; only
        // title falls back to non-empty text.
        val title = remoteMessage.data["title"] ?: "You have a new notification"
        val message = remoteMessage.data["message"] ?: ""
        val type = remoteMessage.data["type"] ?: ""
        val imageUrl = remoteMessage.data["image_url"] ?: ""

        // An id that is missing or not numeric, such as "12a", becomes null instead of throwing.
        val associatedId = remoteMessage.data["associated_id"]?.toIntOrNull()
        val shopId = remoteMessage.data["shop_id"]?.toIntOrNull()
        val categoryId = remoteMessage.data["category_id"]?.toIntOrNull()

        NotificationController.handleNotificationRequest(this, type, title, message, associatedId, shopId, categoryId, imageUrl)
    }
}
