/*
 * Singleton that checks fine-location permission, checks the device's location settings, and then
 * streams high-accuracy fixes from the fused provider into mLocation, telling BaseController
 * listeners by change code. startLocationUpdates either asks for permission or runs the
 * asynchronous settings check. That check's callback either subscribes locationCallback or hands a
 * resolution dialog to the activity. Answers to the permission and settings requests return to the
 * activity under Const.Req codes. fusedLocClient is the shared state kept between start and stop.
 */
package com.zallatro.whicart.controllers

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.zallatro.whicart.server.GPSLocation
import com.zallatro.whicart.utils.Const
import com.zallatro.whicart.views.activities.BaseActivity

object MyLocationController : BaseController(){

    /**
     * Codes passed to notifyAllListeners: 1 after a new fix is stored, 2 when notifyLocationDenied
     * is called.
     */
    const val CHANGE_CODE_UPDATE = 1
    const val CHANGE_CODE_DENY = 2

    /**
     * Stays null until the first callback and keeps its last value after stopLocationUpdates.
     */
    var mLocation: GPSLocation? = null
    /**
     * Set only after the settings check succeeds; null means no subscription is active.
     */
    private var fusedLocClient: FusedLocationProviderClient? = null

    /**
     * Initiates fused client to get the locations
     *
     * @return True means that the user already gave permissions and fun is called
     */
    fun startLocationUpdates(activity: BaseActivity): Boolean {
        // Returns false at once; the permission answer comes back to the activity under
        // GPS_PERMISSION.
        if (!hasGPSPermission(activity)){
            requestGpsPermission(activity)
            return false
        }
        return requestLocIfProviderReady(activity)
    }

    /**
     * The null-safe call makes stopping before a start, or stopping twice, do nothing.
     */
    fun stopLocationUpdates(){
        fusedLocClient?.removeLocationUpdates(locationCallback)
        fusedLocClient = null
    }

    /**
     * The settings check is asynchronous, so true only means the check was started, not that
     * updates are flowing; the activity-scoped listener is dropped if the activity stops first.
     */
    private fun requestLocIfProviderReady(activity: BaseActivity): Boolean {
        val request = createLocationRequest()

        val settingsBuilder = LocationSettingsRequest.Builder().addLocationRequest(request)

        LocationServices.getSettingsClient(activity).
            checkLocationSettings(settingsBuilder.build()).
            addOnCompleteListener(activity, object : OnCompleteListener<LocationSettingsResponse>{
                override fun onComplete(response: Task<LocationSettingsResponse>) {
                    try {
                        // Throws ApiException when the settings do not satisfy the request,
                        // sending control to the catch.
                        response.getResult(ApiException::class.java)

                        // Request location updates
                        fusedLocClient = LocationServices.getFusedLocationProviderClient(activity)
                        // A null Looper makes the callback run on the current thread's looper.
                        fusedLocClient?.requestLocationUpdates(request, locationCallback, null)

                    } catch (ex: ApiException){
                        // Status codes other than the two below are ignored with no feedback.
                        when (ex.statusCode){
                            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                                try{
                                    val resolvable = ex as ResolvableApiException
                                    // ENABLE_GPS_SETTINGS is what the activity gets back for the
                                    // settings dialog, apart from GPS_PERMISSION used by the
                                    // permission request.
                                    resolvable.startResolutionForResult(
                                        activity,
                                        Const.Req.ENABLE_GPS_SETTINGS
                                    )
                                } catch (e: Exception){}
                            }
                            // The device cannot change its settings, so only a toast is shown; no
                            // updates start and listeners are not told.
                            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                                Toast.makeText(activity, "Location unavailable", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }

            })
        return true
    }

    private fun createLocationRequest(): LocationRequest {
        val request = LocationRequest.create()
        // Asks for a fix every 1000 ms but accepts them as often as every 500 ms when available.
        request.interval = 1000
        request.fastestInterval = 500
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        return request
    }

    private val locationCallback = object : LocationCallback(){
        override fun onLocationResult(locationResult: LocationResult?) {
            // Only the first location of a batch is used; a null or empty result leaves mLocation
            // and listeners untouched.
            locationResult?.locations?.let { locations ->
                locations.firstOrNull()?.let { loc ->
                    mLocation = GPSLocation(loc.latitude, loc.longitude, loc.bearing, loc.speed)
                    notifyAllListeners(CHANGE_CODE_UPDATE)
                }
            }
        }
    }

    fun hasGPSPermission(activity: BaseActivity) =
        ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED


    /**
     * The answer goes to the activity's onRequestPermissionsResult, not back to this object.
     */
    private fun requestGpsPermission(activity: BaseActivity) = ActivityCompat.requestPermissions(
        activity,
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
        Const.Req.GPS_PERMISSION
    )

    /**
     * The activity must call this, since nothing here learns of a refusal itself.
     */
    fun notifyLocationDenied() = notifyAllListeners(CHANGE_CODE_DENY)

}
