// Stand-in for Google Maps' LatLng (com.google.android.gms.maps.model.LatLng); the Maps SDK needs
// Google Play services and is not available here.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)
