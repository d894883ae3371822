/*
 * Computes the great-circle distance in kilometres between two latitude/longitude points given in
 * degrees, using the haversine formula on a spherical Earth.
 */
package com.zallatro.whicart.utils

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object DistanceUtils {

    fun getDistanceBetween(lat1: Double, long1: Double, lat2: Double, long2: Double): Double {

        val dlat = Math.toRadians(lat1 - lat2)
        val dlong = Math.toRadians(long1 - long2)
        val latitude2 = Math.toRadians(lat2)
        val latitude1 = Math.toRadians(lat1)

        // Haversine formula
        val ans = sin(dlat / 2) * sin(dlat / 2) + cos(latitude2) * cos(latitude1) * sin(dlong / 2) * sin(dlong / 2)
        // Gives the central angle in radians; for antipodal points ans is 1, so c is pi and the
        // result is about 20015 km.
        val c = 2 * atan2(sqrt(ans), sqrt(1 - ans))

        // Radius of earth in kilometers
        val r = 6371.0

        // calculate the result
        return r * c
    }

}
