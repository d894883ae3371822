// Stand-in for the fused location provider's settings types (LocationSettingsRequest,
// LocationSettingsResponse, LocationSettingsStatusCodes in com.google.android.gms.location), which
// need Google Play services and are not available here.
package com.google.android.gms.location

class LocationSettingsRequest private constructor(internal val requests: List<LocationRequest>) {

    class Builder {
        private val requests = ArrayList<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { requests.add(request) }

        fun build() = LocationSettingsRequest(ArrayList(requests))
    }
}

class LocationSettingsResponse internal constructor()

object LocationSettingsStatusCodes {
    const val RESOLUTION_REQUIRED = 6
    const val SETTINGS_CHANGE_UNAVAILABLE = 8504
}
