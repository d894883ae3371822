// Stand-in for Google Maps' CameraUpdate and CameraUpdateFactory (com.google.android.gms.maps); the
// Maps SDK needs Google Play services and is not available here.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

class CameraUpdate internal constructor(internal val position: CameraPosition)

object CameraUpdateFactory {
    fun newCameraPosition(cameraPosition: CameraPosition) = CameraUpdate(cameraPosition)
}
