// Stand-in for Google Maps' BitmapDescriptor and BitmapDescriptorFactory
// (com.google.android.gms.maps.model); the Maps SDK needs Google Play services and is not
// available here. A descriptor only remembers the drawable resource it names.
package com.google.android.gms.maps.model

class BitmapDescriptor internal constructor(internal val resourceId: Int)

object BitmapDescriptorFactory {
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
}
