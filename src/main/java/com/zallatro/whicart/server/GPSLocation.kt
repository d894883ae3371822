/*
 * Position fix whose property names match the socket location keys lat, long, bearing, speed.
 */
package com.zallatro.whicart.server

data class GPSLocation (
    val lat: Double, val long: Double, val bearing: Float, val speed: Float
)
