// Stand-in for the fused location provider's LocationCallback and LocationResult
// (com.google.android.gms.location), which need Google Play services and are not available here.
package com.google.android.gms.location

import android.location.Location

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
}

class LocationResult(val locations: List<Location>)
