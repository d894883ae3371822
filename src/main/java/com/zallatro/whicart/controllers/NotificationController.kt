/*
 * Posts Android tray notifications built from push payload fields and manages the device's FCM
 * token. The public handleNotificationRequest first downloads the image, then the private overload
 * picks a builder by type. Order and item-promotion notifications open OrderActivity or
 * ItemActivity with their ids as extras, and any other type goes to a default channel with no tap
 * action. Every path ends in postNotificationInTray, which ensures the channel exists and then
 * posts with the channel id as tag. The token is uploaded to the server only when a user is logged
 * in.
 */
package com.zallatro.whicart.controllers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.zallatro.whicart.R
import com.zallatro.whicart.server.ApiService
import com.zallatro.whicart.server.FcmTokenRegReqModel
import com.zallatro.whicart.server.SilentApiCallback
import com.zallatro.whicart.utils.ImageUtil
import com.zallatro.whicart.views.activities.ItemActivity
import com.zallatro.whicart.views.activities.OrderActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object NotificationController: BaseController() {
  private const val CHANNEL_DEFAULT = "CH_DEFAULT"
  private const val CHANNEL_ORDER = "CH_ORDER"
  private const val CHANNEL_PROMOTION = "CH_PROMOTION"
  private const val CHANNEL_DEFAULT_NAME = "Default"
  private const val CHANNEL_ORDER_NAME = "Order"
  private const val CHANNEL_PROMOTION_NAME = "Promotion"

  private const val TAG = "NotificationController"

  private const val NOTIFICATION_ID_DEFAULT = 1
  private const val NOTIFICATION_ID_ORDER = 100
  private const val NOTIFICATION_ID_ITEM_PROMOTION = 200

  private const val NOTIFICATION_TYPE_ORDER = "order"
  private const val NOTIFICATION_TYPE_ITEM_PROMOTION = "item_promotion"

  /**
   * Deletes the device's FCM registration token; the returned task is not observed, so the caller
   * continues before the deletion finishes.
   */
  fun clear() {
    FirebaseMessaging.getInstance().deleteToken()
  }

  /**
   * Requests the current FCM token asynchronously and only logs it or the failure; nothing here
   * passes it to sendRegistrationToServer.
   */
  fun generateFcmToken() {
    val fcm = FirebaseMessaging.getInstance()
    fcm.token.addOnCompleteListener { task ->
      if (!task.isSuccessful) {
        Log.w(TAG, "Fetching FCM registration token failed", task.exception)
        return@addOnCompleteListener
      }
      Log.i(TAG, "Notification token: " + task.result)
    }
  }

  /**
   * Returns silently when no user is logged in, and sends nothing if ApiService.get returns null,
   * because every later call is null-safe. The request runs on the IO scheduler, and
   * SilentApiCallback receives its result on the main thread.
   */
  fun sendRegistrationToServer(context: Context, token: String) {
    if (UserController.isNotLoggedIn()) {
      return
    }
    val fcmTokenRegReqModel = FcmTokenRegReqModel("android", token)
    ApiService.get(context)?.sendFcmToken(fcmTokenRegReqModel)
      ?.subscribeOn(Schedulers.io())
      ?.observeOn(AndroidSchedulers.mainThread())
      ?.subscribe(SilentApiCallback())
  }

  /**
   * Posting waits for ImageUtil.downloadBitmap to invoke its callback; a null bitmap is accepted
   * there and simply leaves the large icon unset.
   */
  fun handleNotificationRequest(
    context: Context,
    type: String,
    title: String,
    message: String,
    associatedId: Int?,
    shopId: Int?,
    categoryId: Int?,
    imageUrl: String
  ) {
    ImageUtil.downloadBitmap(context, imageUrl) { image: Bitmap? ->
      handleNotificationRequest(context, type, title, message, associatedId, shopId, categoryId, image)
    }
  }

  private fun handleNotificationRequest(
    context: Context,
    type: String,
    title: String,
    message: String,
    associatedId: Int?,
    shopId: Int?,
    categoryId: Int?,
    image: Bitmap?
  ) {
    // Unknown types, including an empty string, go to the default channel with the fixed id 1, so
    // each such notification replaces the previous one in the tray.
    when (type) {
      NOTIFICATION_TYPE_ORDER -> postOrderNotificationInTray(context, title, message, associatedId, image)
      NOTIFICATION_TYPE_ITEM_PROMOTION -> postItemPromotionNotification(
        context, title, message, associatedId, shopId, categoryId, image
      )
      else -> postNotificationInTray(context, CHANNEL_DEFAULT, CHANNEL_DEFAULT_NAME, title, message, image, null, NOTIFICATION_ID_DEFAULT, true)
    }
  }

  private fun postItemPromotionNotification(
    context: Context,
    title: String,
    message: String,
    productId: Int?,
    shopId: Int?,
    categoryId: Int?,
    image: Bitmap?
  ) {
    val intent = Intent(context, ItemActivity::class.java)
    intent.putExtra("product_id", productId)
    intent.putExtra("shop_id", shopId)
    intent.putExtra("category_id", categoryId)
    // The request code is the product id (0 if null) because PendingIntent matching ignores
    // extras, and with FLAG_UPDATE_CURRENT equal codes would overwrite each other's extras. For
    // example, product 7 gets request code 7 and notification id 207.
    postNotificationInTray(
      context, CHANNEL_PROMOTION, CHANNEL_PROMOTION_NAME, title, message, image,
      PendingIntent.getActivity(context, productId ?: 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
      (productId ?: 0) + NOTIFICATION_ID_ITEM_PROMOTION, true
    )
  }

  private fun postOrderNotificationInTray(context: Context, title: String, message: String, orderId: Int?, image: Bitmap?) {
    val intent = Intent(context, OrderActivity::class.java)
    intent.putExtra("order_id", orderId)
    // Order notifications are not auto-cancelled, so tapping one leaves it in the tray. Order 5
    // gets request code 5 and id 105; a null order id falls back to request code 0 and id 100.
    postNotificationInTray(
      context, CHANNEL_ORDER, CHANNEL_ORDER_NAME, title, message, image,
      PendingIntent.getActivity(context, orderId ?: 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
      (orderId ?: 0) + NOTIFICATION_ID_ORDER, false
    )
  }

  private fun postNotificationInTray(
    context: Context, channelId: String, channelName: String,
    title: String, content: String, image: Bitmap?, pendingIntent: PendingIntent?,
    id: Int, cancelable: Boolean
  ) {
    val notificationBuilder = NotificationCompat.Builder(context, channelId)
      .setContentTitle(title)
      .setContentText(content)
      .setContentIntent(pendingIntent)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setLargeIcon(image)
      .setSmallIcon(R.mipmap.ic_launcher_transparent)
      .setAutoCancel(cancelable)

    // Runs on every post so that the channel exists before notify; creating a channel id that
    // already exists does not change its importance.
    createNotificationChannel(context, channelId, channelName)

    with(NotificationManagerCompat.from(context)) {
      // The channel id is the tag, so an order and a promotion with the same id don't replace each
      // other.
      notify(channelId, id, notificationBuilder.build())
    }
  }

  private fun createNotificationChannel(context: Context, channelId: String, channelName: String) {
    // Channels exist only from API 26; on older versions the channel id passed to the builder has
    // no effect.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val importance = NotificationManager.IMPORTANCE_DEFAULT
      val channel = NotificationChannel(channelId, channelName, importance)
      val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.createNotificationChannel(channel)
    }
  }
}
