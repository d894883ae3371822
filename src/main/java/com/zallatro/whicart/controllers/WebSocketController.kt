package com.zallatro.whicart.controllers

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.zallatro.whicart.server.GPSLocation
import com.zallatro.whicart.server.GpsSocketMessage
import com.zallatro.whicart.server.Identifier
import com.zallatro.whicart.server.SocketMessage
import com.zallatro.whicart.server.SocketRecvMessage
import com.zallatro.whicart.server.SubscribeSocketMessage
import com.zallatro.whicart.utils.Const
import com.zallatro.whicart.utils.Token
import java.util.Timer
import java.util.TimerTask
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Single shared instance, so only one socket and one delivery user are tracked at a time.
 */
object WebSocketController : BaseController() {
    const val TAG = "WebSocketController"

    private val gson: Gson = GsonBuilder().create()
    private val builder: OkHttpClient.Builder = OkHttpClient.Builder()
    /**
     * Last position received on LiveTrackerChannel; listeners are notified after each update.
     */
    var mDeliveryLocation: GPSLocation? = null

    private var ws: WebSocket? = null
    internal var deliveryUserId = 0
    private var connected = false

    class MyWebSocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.d(TAG, "Opened web socket connection")

            // Subscribes to the delivery user stored by start() as soon as the socket opens.
            val m = SubscribeSocketMessage(deliveryUserId)
            val json = gson.toJson(m)

            Log.d(TAG, "Sending: $json")
            webSocket.send(json)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Log.d(TAG, "Received message: $text")
            val msg = gson.fromJson(text, SocketRecvMessage::class.java)

            if ("welcome" == msg.type) {
                // send() drops messages until this welcome arrives.
                connected = true
            } else if ("confirm_subscription" == msg.type) {

            } else if (msg.identifier == null) {

            } else {
                // The identifier is itself a JSON string, so it is parsed a second time.
                val identifier = gson.fromJson(msg.identifier, Identifier::class.java)

                if ("LiveTrackerChannel" == identifier.channel) {
                    // The whole frame is parsed again. A missing message or location sets null
                    // before listeners are told.
                    val gpsMessage = gson.fromJson(text, GpsSocketMessage::class.java)
                    mDeliveryLocation = gpsMessage?.message?.location
                    notifyAllListeners()
                    Log.d(TAG, "Delivery Location: $mDeliveryLocation")
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Log.d(TAG, "Web socket closed")
            connected = false
            restart()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.d(TAG, "Error: ${t.message}")
            // A socket that stop() or restart() cancelled fails too; only the current one reconnects.
            if (webSocket == ws) restart()
        }

    }

    init {
        builder.retryOnConnectionFailure(true)
    }

    fun start(deliveryUserId: Int) {
        this.deliveryUserId = deliveryUserId
        // Each start builds a new client from the shared builder, which keeps
        // retryOnConnectionFailure.
        val client = builder.build()
        val token = SharedPrefController.get("token", Token())

        // Without a stored token, no socket is opened.
        if (token.isEmpty())
            return

        val url =
                "${System.getProperty("whicart.socket.url", Const.BACKEND_SOCKET_URL)}/cable/?access_token=${token.accessToken}&client=${token.client}&uid=${token.uid}&user_class=Customer"

        ws = client.newWebSocket(Request.Builder().url(url).build(), MyWebSocketListener())
    }

    fun stop() {
        // Zero means no delivery user, so a pending restart timer will not reconnect.
        deliveryUserId = 0
        connected = false

        // Cleared before the cancel, so the cancelled socket's onFailure doesn't take it for the
        // current one.
        val socket = ws
        ws = null
        socket?.cancel()
    }

    fun restart() {
        // Keep the delivery user across the stop, so a later stop() can still cancel the reconnect
        val lastDeliveryUserId = deliveryUserId
        stop()
        deliveryUserId = lastDeliveryUserId

        // Runs once after 5000 ms and reads deliveryUserId at that time.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (deliveryUserId != 0)
                    start(deliveryUserId)
            }
        }, 5000)
    }

    /**
     * Silently drops the message when there is no socket or no welcome yet.
     */
    fun send(message: SocketMessage) {
        ws?.let {
            if (connected) {
                val json = gson.toJson(message)

                Log.d(TAG, "Sending: $json")
                it.send(json)
            }
        }
    }
}
