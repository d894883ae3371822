// Stand-in for the fused location provider's LocationRequest (com.google.android.gms.location),
// which needs Google Play services and is not available here. The values are only stored: the
// stand-in client hands every fix on, whatever the interval.
package com.google.android.gms.location

class LocationRequest private constructor() {
    var interval = 0L
    var fastestInterval = 0L
    var priority = 0

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100

        @JvmStatic
        fun create() = LocationRequest()
    }
}
