// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps); the Maps SDK needs
// Google Play services and is not available here.
package com.google.android.gms.maps

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
