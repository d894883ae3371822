// Stand-in for Google Maps' MarkerOptions (com.google.android.gms.maps.model.MarkerOptions); the
// Maps SDK needs Google Play services and is not available here.
package com.google.android.gms.maps.model

class MarkerOptions {
    internal var position: LatLng? = null
        private set
    internal var icon: BitmapDescriptor? = null
        private set
    internal var title: String? = null
        private set

    fun position(position: LatLng) = apply { this.position = position }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
    fun title(title: String?) = apply { this.title = title }
}
