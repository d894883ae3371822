// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model.Marker); the Maps SDK needs
// Google Play services and is not available here. Made by GoogleMap.addMarker; draws nothing.
package com.google.android.gms.maps.model

class Marker internal constructor(var position: LatLng)
