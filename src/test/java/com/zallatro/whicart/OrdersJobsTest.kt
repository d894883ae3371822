/*
 * Runs whole user flows against the test server from AppTestBase. An order is placed through
 * ApiService, then followed from the profile tab through the order list to the order page. That
 * page's map moves to a location sent over the server's socket. Other flows cover the profile
 * rows, push messages through FirebaseNotificationService, start-up without a network, and a
 * forced update. Each step to a new screen takes the Intent the previous activity started, popped
 * from its Robolectric shadow, and builds the next activity from it. Asynchronous results are
 * awaited with waitUntil, and server-side state is checked through the server helper.
 */
package com.zallatro.whicart

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import com.zallatro.whicart.controllers.OrderController
import com.zallatro.whicart.server.ApiService
import com.zallatro.whicart.server.CartCreateReqModel
import com.zallatro.whicart.server.CartCreateReqModelItem
import com.zallatro.whicart.server.OrderReqModel
import com.zallatro.whicart.services.FirebaseNotificationService
import com.zallatro.whicart.utils.Address
import com.zallatro.whicart.views.activities.ForceUpdateActivity
import com.zallatro.whicart.views.activities.MainActivity
import com.zallatro.whicart.views.activities.NoInternetActivity
import com.zallatro.whicart.views.activities.OrderActivity
import com.zallatro.whicart.views.activities.OrdersActivity
import com.zallatro.whicart.views.activities.SplashActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Orders and live tracking, profile, push notifications, no internet, forced update. */
class OrdersJobsTest : AppTestBase() {

    @Test
    fun orderHistoryListsTheOrderWhosePageFollowsTheDeliveryLive() {
        // placeOrder acts for the logged-in user, so the login must come first.
        loginAs("9822222222")
        selectCity(KOZHIKODE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The order goes in through the API before the profile tab opens, so the history already
        // holds it.
        val orderId = placeOrder(ApiService.get(main)!!)
        // The history row only becomes visible once the profile has loaded for a logged-in user;
        // after logout it is gone.
        main.view<BottomNavigationView>(R.id.nvHome).selectedItemId = R.id.navigation_profile
        waitUntil("order history row") { main.findViewById<View>(R.id.llOrderHistory)?.visibility == View.VISIBLE }
        main.view<View>(R.id.llOrderHistory).performClick()

        // nextStartedActivity pops the Intent the row click started, carrying the order to open.
        val orders = Robolectric.buildActivity(OrdersActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = orders.view<RecyclerView>(R.id.rvOrdersList)
        waitUntil("orders") { list.adapter?.itemCount == 1 }
        val row = list.row(0)
        assertEquals("$orderId", row.text(R.id.tvOrderId))
        assertEquals("Fresh Mart", row.text(R.id.tvShopName))
        assertEquals("Placed", row.text(R.id.tvStatus))
        // From placeOrder's cart: 80 less 2 % (1.6) is 78.4, plus 30 delivery gives 108.4.
        assertEquals("₹ 108.4", row.text(R.id.tvTotal))
        row.performClick()

        val order = Robolectric.buildActivity(OrderActivity::class.java, shadowOf(orders).nextStartedActivity).setup().get()
        // The server assigns the delivery staff, so it is read back from OrderController's cache
        // rather than fixed in the test.
        val staff = OrderController.getOrder(orderId)!!.deliveryStaff!!
        assertTrue(order.text(R.id.tvOrderDetails).startsWith("Your order with 1 items is placed at "))
        assertTrue(order.text(R.id.tvOrderDetails).endsWith("in Fresh Mart and will be delivered by ${staff.name()} shortly."))
        assertEquals("₹ 108.4", order.text(R.id.tvPayable))
        assertEquals(View.VISIBLE, order.view<View>(R.id.layoutMap).visibility)
        assertEquals(OrderController.getOrder(orderId)!!.pin, order.text(R.id.tvOrderPin))
        assertEquals(staff.phone, order.text(R.id.tvDeliveryCrewMobile))

        // the delivery staff's phone sends its location through the server's socket
        val staffToken = if (staff.id == 1) "staff-token-1" else "staff-token-2"
        // The channel identifier is JSON escaped into a string, because the outer message carries
        // it as a string; the data field below is escaped the same way.
        val identifier = "{\\\"channel\\\":\\\"LiveTrackerChannel\\\",\\\"delivery_user_id\\\":${staff.id}}"
        // A second client connects as the delivery user, with the token, phone and user_class in
        // the query.
        val phone = OkHttpClient().newWebSocket(Request.Builder()
            .url("${server.socketUrl}/cable/?access_token=$staffToken&uid=${staff.phone}&user_class=DeliveryUser").build(), object : WebSocketListener() {})
        // The lat/long sent here are the exact point the camera is awaited at below.
        phone.send("""{"command":"message","identifier":"$identifier","data":"{\"action\":\"update_location\",\"delivery_user_id\":${staff.id},\"location\":{\"lat\":11.2612,\"long\":75.7901,\"bearing\":90.0,\"speed\":2.5}}"}""")
        // The map is captured when getMapAsync delivers it; the wait passes once the camera target
        // equals the sent point.
        var map: GoogleMap? = null
        (order.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap) { map = googleMap }
        })
        waitUntil("live location on the map") { map?.cameraPosition?.target == LatLng(11.2612, 75.7901) }
        // Code 1000 is the normal WebSocket closure.
        phone.close(1000, null)
    }

    @Test
    fun profileRowsLogOutDialHelpAndShowTheName() {
        loginAs("9876543210")
        selectCity(KOZHIKODE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.view<BottomNavigationView>(R.id.nvHome).selectedItemId = R.id.navigation_profile
        // tvMobile shows the user's name, not the number, once the profile has loaded.
        waitUntil("profile") { main.findViewById<TextView>(R.id.tvMobile)?.text == "Asha Menon" }
        assertEquals("Logout", main.text(R.id.tvLogIn))

        // Help dials the city's customer care number; the row clicks below each start one Intent,
        // popped in turn.
        main.view<View>(R.id.llHelp).performClick()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+914950000100", dial.data.toString())
        main.view<View>(R.id.llShare).performClick()
        assertEquals(Intent.ACTION_SEND, shadowOf(main).nextStartedActivity.action)
        main.view<View>(R.id.llFeedbackForm).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)

        // When logged in, this row logs out: the label flips to Login, tvMobile shows the app name
        // and order history is hidden.
        main.view<View>(R.id.llLogin).performClick()
        assertEquals("Login", main.text(R.id.tvLogIn))
        assertEquals("Whicart", main.text(R.id.tvMobile))
        assertEquals(View.GONE, main.view<View>(R.id.llOrderHistory).visibility)
    }

    @Test
    fun pushMessagesPostNotificationsAndANewTokenReachesTheServer() {
        loginAs("9833333333")
        val service = Robolectric.setupService(FirebaseNotificationService::class.java)
        // An order-type message is posted on CH_ORDER with id 100 plus associated_id, so 7 gives
        // 107 and 8 gives 108.
        service.onMessageReceived(RemoteMessage(mapOf("type" to "order", "title" to "Order dispatched", "message" to "On the way", "associated_id" to "7")))
        val notifications = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitUntil("notification") { notifications.getNotification("CH_ORDER", 107) != null }
        val notification: Notification = notifications.getNotification("CH_ORDER", 107)
        assertEquals("Order dispatched", notification.extras.getString(Notification.EXTRA_TITLE))
        // The saved Intent inside the notification's PendingIntent opens OrderActivity with
        // order_id.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(OrderActivity::class.java.name, opens.component?.className)
        assertEquals(7, opens.getIntExtra("order_id", -1))
        // a second order's notification opens that order, and the first still opens its own
        service.onMessageReceived(RemoteMessage(mapOf("type" to "order", "title" to "Order placed", "message" to "Thanks", "associated_id" to "8")))
        waitUntil("second notification") { notifications.getNotification("CH_ORDER", 108) != null }
        // Each PendingIntent keeps its own extra; the second post does not overwrite the first's
        // order_id.
        assertEquals(listOf(7, 8), listOf(107, 108).map { shadowOf(notifications.getNotification("CH_ORDER", it).contentIntent).savedIntent.getIntExtra("order_id", -1) })

        // The new token reaches the server for the logged-in user; the poll reads it back by phone
        // number.
        service.onNewToken("device-token-1")
        waitUntil("token on the server") { server.fcmToken("9833333333") == "device-token-1" }
    }

    @Test
    fun offlineServerCallsOpenNoInternetWhoseRetryGoesBackToTheSplash() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        selectCity(KOZHIKODE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The Intent may be started from the activity or from the application context, so both
        // shadows are checked.
        val opened = shadowOf(main).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(NoInternetActivity::class.java.name, opened.component?.className)

        val noInternet = Robolectric.buildActivity(NoInternetActivity::class.java, opened).setup().get()
        // Retry opens the splash and finishes NoInternetActivity.
        noInternet.view<View>(R.id.btRetry).performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(noInternet).nextStartedActivity.component?.className)
        assertTrue(noInternet.isFinishing)
    }

    @Test
    fun aChainNeedingANewerAppOpensForceUpdateInANewTask() {
        // City id 3 under another name; its chain needs a newer app, so the splash must start
        // ForceUpdateActivity.
        selectCity(KOZHIKODE.copy(id = 3, name = "Thrissur"))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Drains every started Intent until null, looking for ForceUpdateActivity with
        // FLAG_ACTIVITY_CLEAR_TASK set.
        waitUntil("force update") { generateSequence { shadowOf(splash).nextStartedActivity }
            .any { it.component?.className == ForceUpdateActivity::class.java.name && it.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 } }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Places an order of two tomatoes (₹ 80, less a 2 % offer, plus ₹ 30 delivery) for the logged-in user, as the app's API calls do. */
    private fun placeOrder(api: ApiService): Int {
        // Item 1, quantity 2; blockingFirst waits for each response before the next call uses its
        // id.
        val cart = api.createCart(CartCreateReqModel(listOf(CartCreateReqModelItem(1, 2f)))).blockingFirst().data
        val address = api.addAddress(Address("Home", "1 Beach Road", "Near the pier", "Kozhikode", "no-pin", "", "9822222222", 11.26, 75.78)).blockingFirst().data
        api.placeOrder(OrderReqModel(cart.id, address.id, "Ring twice")).blockingFirst()
        // The new order is taken to be the first in the returned list.
        return api.getOrders().blockingFirst().data.first().id
    }
}
