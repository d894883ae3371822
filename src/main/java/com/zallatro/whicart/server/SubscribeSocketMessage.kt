/*
 * Builds a "subscribe" socket message; the no-arg form leaves identifier null.
 */
package com.zallatro.whicart.server

import com.google.gson.GsonBuilder

class SubscribeSocketMessage() : SocketMessage(
    command = "subscribe",
    identifier = null
) {

    constructor(userId: Int) : this() {
        val gson = GsonBuilder().create()
        // The identifier becomes a JSON string built by Gson from the channel name and the user
        // id.
        this.identifier = gson.toJson(Identifier(channel = "LiveTrackerChannel", deliveryUserId = userId))
    }
}
