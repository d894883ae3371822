/*
 * Lets the user pick a point on a map and returns it to the caller as an activity result. onCreate
 * reads a starting coordinate from the intent extras and closes if either one is absent. Once the
 * map is ready, the camera centres on that coordinate, the map listeners are wired up and a
 * location lookup starts behind a loading overlay. MyLocationController reports back through
 * dataChanged, and the first non-null fix moves the camera, shows the marker and stops updates.
 * Taps and camera movement keep mSelectedLatLng current, and the select button returns it under
 * the same extra keys used for input.
 */
package com.zallatro.whicart.views.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.MyLocationController
import com.zallatro.whicart.server.GPSLocation

class LocationPickerActivity : BaseActivity(false), OnMapReadyCallback, BaseController.Listener {

    companion object {
        val LOCATION_REQUEST_CODE = 1

        /**
         * These extra keys are used both for the incoming start coordinate and for the returned
         * selection.
         */
        val LOCATION_LAT = "lat"
        val LOCATION_LONG = "long"
    }

    private var mLat: Double = 0.0
    private var mLong: Double = 0.0

    private var mMap: GoogleMap? = null
    /**
     * This is true from camera move start until idle, and the select button refuses to return
     * while it is set.
     */
    private var mMapMoving = false

    /**
     * It stays null until a tap or a location fix picks a point.
     */
    private var mSelectedLatLng: LatLng? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_location_picker)

        // Out-of-range defaults mark a missing coordinate
        mLat = intent.getDoubleExtra(LOCATION_LAT, 91.0)
        mLong = intent.getDoubleExtra(LOCATION_LONG, 181.0)

        // Each value is checked separately, so a caller must send both extras.
        if(mLat == 91.0 || mLong == 181.0) {
            Toast.makeText(this, "Invalid location provided", Toast.LENGTH_SHORT).show()

            finish()

            return
        }

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onStart() {
        super.onStart()

        // On a restart the map already exists, so the lookup is run again; on first start,
        // onMapReady starts it instead.
        if(mMap != null) {
            loadCurrentLocation()
        }

        MyLocationController.addListener(this, true)
    }

    override fun onStop() {
        super.onStop()

        // Updates stop and this listener is detached while the activity is not visible; onStart
        // attaches it again.
        MyLocationController.stopLocationUpdates()
        MyLocationController.removeListener(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        moveMapCameraTo(GPSLocation(mLat, mLong, 0f, 0f))

        setMapListeners()

        loadCurrentLocation()
    }

    private fun setSelectedLocation(latLng: LatLng) {
        setSelectedLocation(GPSLocation(latLng.latitude, latLng.longitude, 0f, 0f))
    }

    private fun setSelectedLocation(gpsLocation: GPSLocation) {
        moveMapCameraTo(gpsLocation)

        findViewById<AppCompatImageView>(R.id.ivMarker).visibility = View.VISIBLE

        mSelectedLatLng = LatLng(gpsLocation.lat, gpsLocation.long)
    }

    private fun moveMapCameraTo(gpsLocation: GPSLocation) {
        // The my-location layer is only switched on when the controller reports GPS permission.
        if (MyLocationController.hasGPSPermission(this))
            mMap?.isMyLocationEnabled = true

        val latLng = LatLng(gpsLocation.lat, gpsLocation.long)

        // Zoom is fixed at 13 and the bearing comes from the location; points built from a LatLng
        // carry bearing 0, so the map turns north-up for taps.
        val cu = CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder()
                .bearing(gpsLocation.bearing)
                .target(latLng).zoom(13f).build()
        )

        mMap?.moveCamera(cu)
    }

    private fun loadCurrentLocation() {
        // Any running lookup is stopped before a new one starts.
        MyLocationController.stopLocationUpdates()
        MyLocationController.startLocationUpdates(this)

        startLoadingIndicator()
    }

    private fun setMapListeners() {
        mMap?.setOnMapClickListener(object: GoogleMap.OnMapClickListener {
            override fun onMapClick(lng: LatLng) {
                setSelectedLocation(lng)
            }
        })

        mMap?.setOnCameraMoveStartedListener(object: GoogleMap.OnCameraMoveStartedListener {
            override fun onCameraMoveStarted(reason: Int) {
                mMapMoving = true
            }
        })

        mMap?.setOnCameraIdleListener(object: GoogleMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                val ivMarker = findViewById<AppCompatImageView>(R.id.ivMarker)

                // Once the marker is visible, each idle camera position becomes the selection, so
                // panning the map changes the chosen point.
                if(ivMarker.visibility == View.VISIBLE)
                    mSelectedLatLng = mMap?.cameraPosition?.target

                mMapMoving = false
            }

        })

        findViewById<AppCompatButton>(R.id.btSelect).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if(mMapMoving) {
                    Snackbar.make(v, "The map is still moving, please wait till it stop", Snackbar.LENGTH_LONG).show()

                    return
                }

                if(mSelectedLatLng == null) {
                    Snackbar.make(v, "Click on the map to select your location", Snackbar.LENGTH_LONG).show()

                    return
                }

                val i = Intent()

                i.putExtra(LOCATION_LAT, mSelectedLatLng?.latitude ?: 0.0)
                i.putExtra(LOCATION_LONG, mSelectedLatLng?.longitude ?: 0.0)

                setResult(RESULT_OK, i)

                finish()
            }
        })
    }

    private fun startLoadingIndicator() {
        val loadingIndicatorLayout = findViewById<RelativeLayout>(R.id.loadingIndicatorLayout)

        loadingIndicatorLayout.visibility = View.VISIBLE
    }

    private fun stopLoadingIndicator() {
        val loadingIndicatorLayout = findViewById<RelativeLayout>(R.id.loadingIndicatorLayout)

        loadingIndicatorLayout.visibility = View.GONE
    }

    private fun handleLocationUpdate() {
        val gpsLocation = MyLocationController.mLocation

        // A null location leaves the overlay and updates running, waiting for a later change.
        if(gpsLocation != null) {
            setSelectedLocation(gpsLocation)

            stopLoadingIndicator()

            MyLocationController.stopLocationUpdates()
        }
    }

    override fun dataChanged(sender: BaseController, code: Int) {
        if (sender is MyLocationController) {
            // CHANGE_CODE_UPDATE: a new location is available, CHANGE_CODE_DENY: location lookup
            // ended without one
            when (code) {
                MyLocationController.CHANGE_CODE_UPDATE -> handleLocationUpdate()
                // With no location, only the overlay is hidden; the camera stays on the start
                // coordinate and selection waits for a tap.
                MyLocationController.CHANGE_CODE_DENY -> {
                    stopLoadingIndicator()
                }
            }
        }
    }
}
