package com.zallatro.whicart.server

import com.google.gson.annotations.SerializedName

/*
POST SOCKET MESSAGE
    channel per order
      {"gps":
        {"action": "update_location",
        "delivery_user_id": 1,
        "location": { "lat": 10.123, "long": 11.123, "bearing": 36.00, "speed": 1.5 }}}

    */
    data class GpsData (
        val action: String, val location: GPSLocation,
        @SerializedName("delivery_user_id") val deliveryUserId: Int
    )
