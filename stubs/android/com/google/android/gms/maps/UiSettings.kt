// Stand-in for Google Maps' UiSettings (com.google.android.gms.maps); the Maps SDK needs Google Play
// services and is not available here. Settings are only stored.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isZoomControlsEnabled = true
}
