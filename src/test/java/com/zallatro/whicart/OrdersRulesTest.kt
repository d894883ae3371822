/*
 * Checks order, tracking, notification and version rules in isolation, mostly without the server.
 * Orders are parsed from JSON with ApiService's date format. They are written straight into
 * OrderController.orders, and notifyAllListeners pushes them to badges and pages.
 * WebSocketController's private ws and connected fields are set by reflection, with FakeSocket
 * recording the frames sent. Listener callbacks are invoked by hand, so each socket state
 * (welcome, messages, closing, failure, stop) is reached in a fixed order. The last tests drive
 * FirebaseNotificationService's channels and notification ids and the splash path for a supported
 * version.
 */
package com.zallatro.whicart

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.GsonBuilder
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.OrderController
import com.zallatro.whicart.controllers.WebSocketController
import com.zallatro.whicart.server.ApiService
import com.zallatro.whicart.server.GPSLocation
import com.zallatro.whicart.server.SocketMessage
import com.zallatro.whicart.services.FirebaseNotificationService
import com.zallatro.whicart.utils.Order
import com.zallatro.whicart.views.activities.ItemActivity
import com.zallatro.whicart.views.activities.MainActivity
import com.zallatro.whicart.views.activities.OrderActivity
import com.zallatro.whicart.views.activities.SplashActivity
import java.io.EOFException
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The rules that orders, tracking, notifications and the version check rest on. */
class OrdersRulesTest : AppTestBase() {
    /**
     * The same date format as ApiService, so created_at and delivery_time parse as the app reads
     * them.
     */
    private val gson = GsonBuilder().setDateFormat(ApiService.DATE_FORMAT).create()
    /**
     * One staff record has a full name and a UPI id; the other has a null last name and no UPI id.
     * Together they cover the name and payment cases.
     */
    private val ravi = """{"id":1,"first_name":"Ravi","last_name":"Kumar","phone":"9000000001","upi_id":"ravi.kumar@upi"}"""
    private val suresh = """{"id":2,"first_name":"Suresh","last_name":null,"phone":"9000000002","upi_id":null}"""

    /**
     * Builds an order with fixed cart totals; a null staff gives delivery_staff null, an untracked
     * order.
     */
    private fun order(id: Int, status: String, staff: String? = ravi): Order = gson.fromJson("""{"id":$id,"status":"$status","note":"",
        "address_id":1,"pin":"4321","shop":{"id":1,"name":"Fresh Mart"},"created_at":"2026-12-01T09:05:00.000+0000",
        "delivery_time":"2026-12-01T10:30:00.000+0000","delivery_staff":$staff,"cart":{"id":1,"total":80,"offer_amount":0,
        "delivery_charges":30,"amount_payable":110,"cart_items":[{"id":1,"quantity":2,"price":80,"item":{"id":1,"name":"Tomato 1kg"}}]}}""",
        Order::class.java)

    @Test
    fun activeOrdersAreCountedOnTheBadgesAndStatusesRead() {
        selectCity(KOZHIKODE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Of the five statuses, placed, processed and dispatched count as active, so the badge
        // shows 3.
        OrderController.orders = listOf("placed", "processed", "dispatched", "delivered", "canceled").mapIndexed { i, s -> order(i + 1, s) }
        OrderController.notifyAllListeners()
        val badge = main.findViewById<BottomNavigationView>(R.id.nvHome).getBadge(R.id.navigation_profile)!!
        assertTrue(badge.isVisible)
        assertEquals(3, badge.number)
        main.findViewById<BottomNavigationView>(R.id.nvHome).selectedItemId = R.id.navigation_profile
        waitUntil("profile count") { main.findViewById<TextView>(R.id.tvActiveOrders)?.text == "3" }
        // getReadableStatus maps "canceled" to "Cancelled" and returns an unknown status
        // unchanged.
        assertEquals("Cancelled", OrderController.getReadableStatus("canceled"))
        assertEquals("returned", OrderController.getReadableStatus("returned"))

        // With only a delivered order there are no active ones, so the badge hides and the profile
        // count is gone.
        OrderController.orders = listOf(order(4, "delivered"))
        OrderController.notifyAllListeners()
        assertFalse(badge.isVisible)
        waitUntil("profile count hidden") { main.findViewById<View>(R.id.tvActiveOrders).visibility == View.GONE }
    }

    @Test
    fun orderPageSaysTheStatusAndShowsPaymentOnlyWithAUpiId() {
        loginAs("9844444444")
        // Replaces the orders with one and opens its page by order_id, so each call reads only
        // that order.
        fun page(order: Order): OrderActivity {
            OrderController.orders = listOf(order)
            return Robolectric.buildActivity(OrderActivity::class.java, Intent().putExtra("order_id", order.id)).setup().get()
        }
        val placed = page(order(1, "placed"))
        // The hour is left open because the shown time depends on the zone the test runs in; the
        // minutes come from created_at.
        assertTrue(placed.text(R.id.tvOrderDetails).matches(Regex(
            "Your order with 1 items is placed at 01/12/2026, \\d\\d:05 [AP]M in Fresh Mart and will be delivered by Ravi Kumar shortly.")))
        assertEquals(View.VISIBLE, placed.findViewById<View>(R.id.llPaymentView).visibility)
        assertEquals("ravi.kumar@upi", placed.text(R.id.tvUPIPaymentDetails))

        // Without a last name only the first name shows, and without a UPI id the payment view is
        // hidden.
        val noUpi = page(order(2, "dispatched", suresh))
        assertTrue(noUpi.text(R.id.tvOrderDetails).endsWith("in Fresh Mart is on the way and will be delivered by Suresh shortly."))
        assertEquals(View.GONE, noUpi.findViewById<View>(R.id.llPaymentView).visibility)

        // With no staff the text stops after the shop name.
        val untracked = page(order(3, "placed", null))
        assertTrue(untracked.text(R.id.tvOrderDetails).endsWith("in Fresh Mart"))
        // a location that comes before the map is ready leaves the page as it is
        WebSocketController.mDeliveryLocation = GPSLocation(11.5, 75.5, 0f, 0f)
        // dataChanged is called directly with a location before the map is ready; the page must
        // carry on unchanged.
        untracked.dataChanged(WebSocketController, 0)
        assertTrue(page(order(4, "processed")).text(R.id.tvOrderDetails).contains("is being processed at Fresh Mart"))
        // Delivered uses delivery_time and hides the map; a canceled order leaves the text empty.
        val delivered = page(order(5, "delivered"))
        assertTrue(delivered.text(R.id.tvOrderDetails).matches(Regex(".* is delivered at 01/12/2026, \\d\\d:30 [AP]M by Ravi Kumar\\.")))
        assertEquals(View.GONE, delivered.findViewById<View>(R.id.layoutMap).visibility)
        assertEquals("", page(order(6, "canceled")).text(R.id.tvOrderDetails))
    }

    @Test
    fun theSocketSendsAfterWelcomeAndTakesOnlyLiveTrackerLocations() {
        val socket = FakeSocket()
        // FakeSocket becomes ws and connected is cleared, so the send below finds the controller
        // not yet welcomed.
        setSocket(socket)
        WebSocketController::class.java.getDeclaredField("connected").apply { isAccessible = true }.set(null, false)
        val message = SocketMessage("message", "x")
        WebSocketController.send(message)
        // Nothing is sent before welcome, and it isn't sent later either: after welcome one more
        // send gives one frame in all.
        assertTrue(socket.sent.isEmpty())

        var notified = 0
        WebSocketController.addListener(object : BaseController.Listener {
            override fun dataChanged(sender: BaseController, code: Int) { notified++ }
        }, true)
        // A bare listener is built directly; its welcome message is what marks the controller
        // connected.
        val listener = WebSocketController.MyWebSocketListener()
        listener.onMessage(socket, """{"type":"welcome"}""")
        WebSocketController.send(message)
        assertEquals(1, socket.sent.size)

        // A message on another channel and a confirm_subscription on the tracker channel notify no
        // one.
        listener.onMessage(socket, """{"identifier":"{\"channel\":\"OtherChannel\",\"delivery_user_id\":1}","message":{"action":"location"}}""")
        listener.onMessage(socket, """{"type":"confirm_subscription","identifier":"{\"channel\":\"LiveTrackerChannel\",\"delivery_user_id\":1}"}""")
        assertEquals(0, notified)
        // Only a location message on LiveTrackerChannel stores mDeliveryLocation and notifies,
        // exactly once.
        listener.onMessage(socket, """{"identifier":"{\"channel\":\"LiveTrackerChannel\",\"delivery_user_id\":1}",
            "message":{"action":"location","delivery_user_id":1,"location":{"lat":11.5,"long":75.5,"bearing":45.0,"speed":1.5}}}""")
        assertEquals(1, notified)
        assertEquals(GPSLocation(11.5, 75.5, 45f, 1.5f), WebSocketController.mDeliveryLocation)
    }

    @Test
    fun aClosedOrFailedSocketReconnectsAfterItsDelayUnlessStopped() {
        loginAs("9855555555")
        // The login and a delivery user id give the reconnect something to connect with.
        WebSocketController.deliveryUserId = 1
        // onClosing clears ws at once; a new socket appears within 8 s.
        WebSocketController.MyWebSocketListener().onClosing(FakeSocket(), 1000, "bye")
        assertNull(socket())
        waitUntil("reconnected", 8000) { socket() != null }
        // a dropped network fails the socket instead of closing it
        WebSocketController.MyWebSocketListener().onFailure(socket() as WebSocket, EOFException(), null)
        assertNull(socket())
        waitUntil("reconnected after the failure", 8000) { socket() != null }

        // stop() after a close cancels the pending reconnect: 5.5 s later ws is still null.
        WebSocketController.MyWebSocketListener().onClosing(FakeSocket(), 1000, "bye")
        WebSocketController.stop()
        Thread.sleep(5500)
        assertNull(socket())
    }

    @Test
    fun notificationsOpenTheItemOrTheDefaultAndTokensNeedALogin() {
        val service = Robolectric.setupService(FirebaseNotificationService::class.java)
        val notifications = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // A promotion is posted on CH_PROMOTION with id 200 plus associated_id (11 gives 211) and
        // opens ItemActivity. Any other type goes to CH_DEFAULT with id 1 and no content intent.
        service.onMessageReceived(RemoteMessage(mapOf("type" to "item_promotion", "title" to "Fresh apples",
            "associated_id" to "11", "shop_id" to "2", "category_id" to "5")))
        service.onMessageReceived(RemoteMessage(mapOf("type" to "news", "title" to "Hello")))
        waitUntil("notifications") { notifications.getNotification("CH_PROMOTION", 211) != null && notifications.getNotification("CH_DEFAULT", 1) != null }
        val item = shadowOf(notifications.getNotification("CH_PROMOTION", 211).contentIntent).savedIntent
        assertEquals(ItemActivity::class.java.name, item.component?.className)
        assertEquals(listOf(11, 2, 5), listOf("product_id", "shop_id", "category_id").map { item.getIntExtra(it, -1) })
        assertEquals("CH_PROMOTION", notifications.getNotification("CH_PROMOTION", 211).channelId)
        assertEquals("CH_DEFAULT", notifications.getNotification("CH_DEFAULT", 1).channelId)
        assertNull(notifications.getNotification("CH_DEFAULT", 1).contentIntent)
        service.onMessageReceived(RemoteMessage(mapOf("type" to "item_promotion", "title" to "Paneer",
            "associated_id" to "13", "shop_id" to "2", "category_id" to "6")))
        waitUntil("second promotion") { notifications.getNotification("CH_PROMOTION", 213) != null }
        // Each promotion keeps its own product_id; the second does not overwrite the first.
        assertEquals(listOf(11, 13), listOf(211, 213).map { shadowOf(notifications.getNotification("CH_PROMOTION", it).contentIntent).savedIntent.getIntExtra("product_id", -1) })

        // The server knows this user but the app is not logged in, so the token is not sent;
        // settle lets pending work finish first.
        server.login("9866666666")
        service.onNewToken("not-sent")
        settle()
        assertNull(server.fcmToken("9866666666"))
    }

    @Test
    fun aSupportedVersionOpensMainWithoutForceUpdate() {
        selectCity(KOZHIKODE)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Once a first activity has started, settle drains the rest; MainActivity must be the only
        // one.
        waitUntil("main") { shadowOf(splash).peekNextStartedActivity() != null }
        settle()
        val started = generateSequence { shadowOf(splash).nextStartedActivity }.map { it.component?.className }.toList()
        assertEquals(listOf(MainActivity::class.java.name), started)
    }

    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * ws is a static field, read and written with a null receiver.
     */
    private fun socketField() = WebSocketController::class.java.getDeclaredField("ws").apply { isAccessible = true }
    private fun socket() = socketField().get(null)
    private fun setSocket(ws: WebSocket) = socketField().set(null, ws)

    /**
     * Records each text frame; send returns true because adding to the list succeeds.
     */
    private class FakeSocket : WebSocket {
        val sent = mutableListOf<String>()
        override fun request(): Request = Request.Builder().url("http://localhost/").build()
        override fun queueSize() = 0L
        override fun send(text: String): Boolean = sent.add(text)
        override fun send(bytes: ByteString) = false
        override fun close(code: Int, reason: String?) = true
        override fun cancel() {}
    }
}
