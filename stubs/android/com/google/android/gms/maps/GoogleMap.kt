// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps); the Maps SDK needs Google Play
// services and a renderer and is not available here. Nothing is drawn: the map keeps its camera
// and reports to its listeners. moveCamera sets the camera, then reports move-started and idle at
// once; a tap on the SupportMapFragment's view reports a map click at the camera's target.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {

    interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }

    interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)
    }

    interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f, 0f)
        private set
    val uiSettings = UiSettings()
    var isMyLocationEnabled = false

    private var mapClickListener: OnMapClickListener? = null
    private var cameraMoveStartedListener: OnCameraMoveStartedListener? = null
    private var cameraIdleListener: OnCameraIdleListener? = null

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.position
        cameraMoveStartedListener?.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION)
        cameraIdleListener?.onCameraIdle()
    }

    fun addMarker(options: MarkerOptions): Marker =
        Marker(requireNotNull(options.position) { "no position in MarkerOptions" })

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) {
        cameraMoveStartedListener = listener
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        cameraIdleListener = listener
    }

    /** A tap on the map's view: a click at the camera's target. */
    internal fun tap() {
        mapClickListener?.onMapClick(cameraPosition.target)
    }

    private companion object {
        // the reason the real map gives for a camera moved by the app's code
        const val REASON_DEVELOPER_ANIMATION = 3
    }
}
