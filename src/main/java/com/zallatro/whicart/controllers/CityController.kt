/*
 * Holds the selected city, persisted through SharedPrefController, and a time-stamped cache of the
 * city list from the server. getCachedCityList gives the list while it is fresh, otherwise null
 * plus a background fetch. The fetched list is reordered so the selected city comes first, checked
 * against the selection, and reported through notifyAllListeners with one of the CODE_ constants.
 * Saving or clearing a city persists it, asks ShopsController to load chain details and notifies
 * with CODE_CITY_SELECTED.
 */
package com.zallatro.whicart.controllers

import android.widget.Toast

import com.zallatro.whicart.server.ApiCallback
import com.zallatro.whicart.server.ApiService
import com.zallatro.whicart.server.BaseResponseModel
import com.zallatro.whicart.server.CityListResponseModel
import com.zallatro.whicart.utils.City
import com.zallatro.whicart.utils.Const
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.dialogs.CityListDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Date

object CityController : BaseController() {
    /**
     * Codes sent to listeners: failed on a server error, success after a non-empty list, selected
     * after saveSelectedCity.
     */
    const val CODE_CITY_LOAD_FAILED = 1
    const val CODE_CITY_LOAD_SUCCESS = 2
    const val CODE_CITY_SELECTED = 3

    private const val SELECTED_CITY = "selected_city"

    /**
     * Read from preferences with City() as the default; selectedCity treats id 0 as no selection.
     */
    private var mSelectedCity = SharedPrefController.get(SELECTED_CITY, City())
    private var mCityResult: CitiesData? = null

    /**
     * Hides only the id-0 placeholder; the id -1 city saved for an empty server list counts as
     * selected.
     */
    val selectedCity: City?
        get() = if (mSelectedCity.id == 0) {
            null
        } else {
            mSelectedCity
        }

    fun saveSelectedCity(activity: BaseActivity, city: City?) {
        // A null city is stored as City(), the same default used when nothing is saved, and still
        // reloads chain details and notifies.
        val selectedCity = city ?: City()

        mSelectedCity = selectedCity
        SharedPrefController.store(SELECTED_CITY, selectedCity)

        ShopsController.loadChainDetails(activity)
        notifyAllListeners(CODE_CITY_SELECTED)
    }

    fun getCachedCityList(activity: BaseActivity): List<City>? {
        mCityResult?.let {
            val diff = Date().time - it.date.time
            // Cached cities stay valid for 15 minutes
            if (diff <= Const.DATA_CACHE_DURATION) {
                return it.cities
            }
        }

        // There is no in-flight flag here, so every call made while the cache is stale starts its
        // own request.
        loadCityListFromServer(activity)
        return null
    }

    fun filterWithKey(key: String, cities: List<City>): List<City> {
        return cities.filter {
            it.name.contains(key, true) || it.description.contains(key, true)
        }
    }

    fun clear() {
        mCityResult = null
        notifyAllListeners()
    }

    private fun loadCityListFromServer(activity: BaseActivity) {
        ApiService.get(activity)?.let { apiService ->
            apiService.getCities()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback() {
                    override fun success(baseResponse: BaseResponseModel) {
                        val result = baseResponse as CityListResponseModel
                        updateCityData(activity, result.data)
                    }

                    override fun error(message: String) {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                        notifyAllListeners(CODE_CITY_LOAD_FAILED)
                    }
                })
        }
    }

    private fun updateCityData(activity: BaseActivity, cities: List<City>) {
        // The cache keeps the reordered list, while the checks below use the server's order.
        val updatedCities = moveSelectedCityToFirst(cities)
        mCityResult = CitiesData(Date(), updatedCities)

        when {
            // An empty list saves a placeholder city with id -1, and no CODE_CITY_LOAD_SUCCESS is
            // sent.
            cities.isEmpty() -> {
                saveSelectedCity(activity, City(-1, "", "", 0f, 0f, null))
                ShopsController.loadChainDetails(activity)
            }

            selectedCity == null -> {
                CityListDialog(activity).show()
            }

            else -> {
                val citiesIds = cities.map { it.id }
                // Example: saved city 7 with server ids 3 and 5 clears the selection, which
                // notifies CODE_CITY_SELECTED, then shows the picker.
                if (!citiesIds.contains(selectedCity?.id)) {
                    // Selected city is no longer in the list
                    saveSelectedCity(activity, null)
                    CityListDialog(activity).show()
                }
            }
        }

        if (cities.isNotEmpty()) {
            notifyAllListeners(CODE_CITY_LOAD_SUCCESS)
        }
    }

    /**
     * Keeps the other cities in order; ids [3, 7, 5] with 7 selected become [7, 3, 5], and with no
     * selection or no match the input is returned as is.
     */
    private fun moveSelectedCityToFirst(cities: List<City>): List<City> {
        selectedCity?.let {
            val citiesIds = cities.map { city -> city.id }
            val index = citiesIds.indexOf(it.id)

            if (index == -1) {
                return cities
            } else {
                val newCities = cities.toMutableList()
                // removeAt returns the element it removes, so this single step takes the city out
                // and reinserts it at the front.
                newCities.add(0, newCities.removeAt(index))
                return newCities.toList()
            }
        } ?: return cities
    }

    fun chooseCity(activity: BaseActivity) {
        // Chain details load at once for the saved city without waiting for the list;
        // updateCityData may still replace that city afterwards.
        if (selectedCity != null) {
            // Fetch data for the last selected city
            ShopsController.loadChainDetails(activity)
        }

        // Fetch an updated city list
        loadCityListFromServer(activity)
    }

    data class CitiesData(val date: Date, val cities: List<City>)
}
