// Stand-in for the fused location provider (LocationServices, SettingsClient,
// FusedLocationProviderClient in com.google.android.gms.location), which needs Google Play
// services and is not available here. It hands on to Android's own LocationManager (under
// Robolectric, ShadowLocationManager supplies the providers and the fixes). Task, ApiException
// and Status are the real classes from play-services-tasks/-basement.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    fun getSettingsClient(context: Context) = SettingsClient(context)
}

private const val TAG = "FusedLocation"
private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

private fun locationManager(context: Context) =
    context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

class SettingsClient internal constructor(context: Context) {
    private val locationManager = locationManager(context)

    /**
     * Succeeds when the GPS or network provider is enabled; otherwise fails with an ApiException
     * of status SETTINGS_CHANGE_UNAVAILABLE (there is no settings dialog to offer as a resolution).
     */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val enabled = PROVIDERS.any { it in locationManager.allProviders && locationManager.isProviderEnabled(it) }
        Log.i(TAG, "checkLocationSettings ${request.requests.size} request(s): provider enabled = $enabled")
        return if (enabled) Tasks.forResult(LocationSettingsResponse())
        else Tasks.forException(ApiException(Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "No location provider is enabled")))
    }
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = locationManager(context)

    /**
     * Listens to the GPS and network providers on [looper] (the main looper when null) and hands
     * every fix to [callback] as a one-location LocationResult, until removeLocationUpdates.
     * Registering the same callback again replaces its earlier registration.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        removeLocationUpdates(callback)
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                callback.onLocationResult(LocationResult(listOf(location)))
            }
        }
        PROVIDERS.filter { it in locationManager.allProviders }.forEach {
            locationManager.requestLocationUpdates(it, 0L, 0f, listener, looper ?: Looper.getMainLooper())
        }
        synchronized(registrations) { registrations[callback] = locationManager to listener }
        Log.i(TAG, "requestLocationUpdates priority=${request.priority} interval=${request.interval}")
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        val registration = synchronized(registrations) { registrations.remove(callback) } ?: return
        registration.first.removeUpdates(registration.second)
        Log.i(TAG, "removeLocationUpdates")
    }

    private companion object {
        // shared by all clients, as the real provider keys registrations by callback
        val registrations = HashMap<LocationCallback, Pair<LocationManager, LocationListener>>()
    }
}
