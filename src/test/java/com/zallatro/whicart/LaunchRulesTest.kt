/*
 * Tests the city and shop rules that launch rests on, using CityController and ShopsController
 * under Robolectric with AppTestBase's helpers for choosing a city and polling. Reads that find
 * nothing cached return null, and waitUntil then polls until the load has filled the cache. Cache
 * expiry is tested without waiting: private static fields (mCityResult, mCityChains) are reached
 * by reflection and swapped for copies with an older date. Broadcast codes are caught by a
 * listener that appends them to a list. Splash, main and application start-up checks follow the
 * same pattern: act, then poll for the visible result.
 */
package com.zallatro.whicart

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.widget.TextView
import com.google.android.material.R as MaterialR
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.CityController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.utils.City
import com.zallatro.whicart.utils.Whicart
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.activities.ForceUpdateActivity
import com.zallatro.whicart.views.activities.MainActivity
import com.zallatro.whicart.views.activities.SplashActivity
import com.zallatro.whicart.views.dialogs.CityListDialog
import com.zallatro.whicart.views.fragments.ShopHomeFragment
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The rules that launching, choosing a city and a shop rest on. */
class LaunchRulesTest : AppTestBase() {
    /**
     * The BaseActivity handed to every controller call; any set-up ForceUpdateActivity serves, and
     * lazy builds it only when a test first uses it.
     */
    private val host: BaseActivity by lazy { Robolectric.buildActivity(ForceUpdateActivity::class.java).setup().get() }
    /**
     * Milliseconds per minute, so 14 * minutes is 840000 ms of age.
     */
    private val minutes = 60 * 1000L

    @Test
    fun cityListIsKeptFifteenMinutesWithTheSelectedCityFirst() {
        // The selected city leads the cached list, so with KANNUR chosen the expected order starts
        // with id 2, then 1 and 3.
        selectCity(KANNUR)
        // Nothing is cached yet, so the read returns null; the poll below waits for the load it
        // started.
        assertNull(CityController.getCachedCityList(host))
        waitUntil("cities") { CityController.getCachedCityList(host) != null }
        assertEquals(listOf(2, 1, 3), CityController.getCachedCityList(host)!!.take(3).map { it.id })

        // Backdating by 14 minutes stays under the 15-minute limit and all 7 cities come back; at
        // 16 minutes the same read returns null.
        ageCities(14 * minutes)
        assertEquals(7, CityController.getCachedCityList(host)?.size)
        ageCities(16 * minutes)
        assertNull(CityController.getCachedCityList(host))
    }

    @Test
    fun filterMatchesNameOrDescriptionIgnoringCase() {
        val cities = listOf(KOZHIKODE, KANNUR)
        // The keys cover a name prefix in another case, a match reached through a field other than
        // the name, and a key both cities share; matches keep the input order.
        assertEquals(listOf(KOZHIKODE), CityController.filterWithKey("KOZHI", cities))
        assertEquals(listOf(KANNUR), CityController.filterWithKey("cannanore", cities))
        assertEquals(cities, CityController.filterWithKey("kerala", cities))
    }

    @Test
    fun aSelectionMissingFromANewListIsClearedAndAskedAgain() {
        // Id 99 is in no loaded list, so reading the list makes the controller drop the selection
        // and open CityListDialog to ask again.
        selectCity(City(99, "Gone", "", 0f, 0f, null))
        CityController.getCachedCityList(host)
        waitUntil("city dialog") { ShadowDialog.getLatestDialog() is CityListDialog }
        assertNull(CityController.selectedCity)
    }

    @Test
    fun anEmptyListSelectsNoCityAndReportsNoSuccess() {
        // Every code CityController broadcasts from here on lands in this list.
        val codes = listen(CityController)
        // updateCityData is private, so it is invoked by reflection with an empty list, skipping
        // any network load.
        CityController::class.java.getDeclaredMethod("updateCityData", BaseActivity::class.java, List::class.java)
            .apply { isAccessible = true }.invoke(CityController, host, emptyList<City>())
        // With no cities the selection becomes a city with id -1 rather than null, and
        // CODE_CITY_SELECTED is the only code broadcast.
        assertEquals(-1, CityController.selectedCity?.id)
        assertEquals(listOf(CityController.CODE_CITY_SELECTED), codes)
    }

    @Test
    fun chainIsKeptPerCityFifteenMinutes() {
        selectCity(KOZHIKODE)
        // City 1 has no chain yet; this read starts its load, and the poll waits for a non-null
        // chain.
        assertNull(ShopsController.getChainData(host, 1))
        waitUntil("chain") { ShopsController.getChainData(host, 1)?.chain != null }
        // getChainDataRaw reads the per-city map without loading, so city 2 stays absent: chains
        // are kept by city id.
        assertNull(ShopsController.getChainDataRaw(2))
        // Aging the city 1 entry to 16 minutes makes even the raw read drop it.
        ageChain(1, 16 * minutes)
        assertNull(ShopsController.getChainDataRaw(1))
    }

    @Test
    fun aPlaceholderStandsWhileLoadingAndGoesOnFailure() {
        selectCity(City(7, "Wayanad", "", 0f, 0f, null))
        val codes = listen(ShopsController)
        ShopsController.loadChainDetails(host)
        // While the load is running, city 7 already holds an entry with a null chain; once
        // CODE_SHOPS_LOAD_FAILED arrives the entry is gone and a toast explains.
        assertNull(ShopsController.getChainDataRaw(7)!!.chain)
        waitUntil("failure") { codes.contains(ShopsController.CODE_SHOPS_LOAD_FAILED) }
        assertNull(ShopsController.getChainDataRaw(7))
        assertEquals("No shops are available in this city", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theSelectedShopSurvivesAReloadAndALoneShopIsSelected() {
        loadChain(KOZHIKODE)
        // Shop 2 is chosen before a reload. The reload counts as done once getChain returns a
        // different object (identity !==), and shop 2 is still selected.
        ShopsController.setSelected(host, ShopsController.getShop(host, 2))
        ShopsController.refreshChainDetails(host)
        val before = ShopsController.getChain(host)
        waitUntil("reload") { ShopsController.getChain(host) !== before }
        assertEquals(2, ShopsController.getSelected(host)?.id)

        // Kochi's chain has a single shop, so loading it selects shop 5 without any setSelected
        // call.
        loadChain(City(4, "Kochi", "", 0f, 0f, null))
        assertEquals(5, ShopsController.getSelected(host)?.id)
    }

    @Test
    fun shopSettingsWinOverChainSettings() {
        loadChain(KOZHIKODE)
        // With no shop selected the chain's four values apply; shop 1 replaces them with its own,
        // and shop 2 yields the chain's values again.
        assertEquals(listOf(400f, 40f, 3f, 8f), deliverySettings())
        ShopsController.setSelected(host, ShopsController.getShop(host, 1))
        assertEquals(listOf(300f, 30f, 2f, 10f), deliverySettings())
        ShopsController.setSelected(host, ShopsController.getShop(host, 2))
        assertEquals(listOf(400f, 40f, 3f, 8f), deliverySettings())
    }

    @Test
    fun customerCareNumberComesFromShopThenCityThenChainThenTheApp() {
        // Fallback order: with nothing loaded the app-wide number is used. A chain for a city
        // without a number gives the chain's number. Reselecting the city with its number gives
        // the city's. Selecting shop 1 gives the shop's.
        assertEquals("+915550100000", ShopsController.getCustomerCareNumber(host))
        loadChain(KOZHIKODE.copy(customerCareNumber = null))
        assertEquals("+914950000001", ShopsController.getCustomerCareNumber(host))
        selectCity(KOZHIKODE)
        assertEquals("+914950000100", ShopsController.getCustomerCareNumber(host))
        ShopsController.setSelected(host, ShopsController.getShop(host, 1))
        assertEquals("+914950000011", ShopsController.getCustomerCareNumber(host))
    }

    @Test
    fun openStateAndBannersFollowTheChainAndTheSelectedShop() {
        // With no chain loaded isOpened reports true. The chain alone gives banner 1, shop 1 gives
        // 2 and 3, and shop 2 gives an empty list: a selected shop's banners replace the chain's
        // even when there are none.
        assertTrue(ShopsController.isOpened(host))
        loadChain(KOZHIKODE)
        assertEquals(listOf(1), ShopsController.getBanners(host).map { it.id })
        ShopsController.setSelected(host, ShopsController.getShop(host, 1))
        assertEquals(listOf(2, 3), ShopsController.getBanners(host).map { it.id })
        ShopsController.setSelected(host, ShopsController.getShop(host, 2))
        assertEquals(emptyList<Int>(), ShopsController.getBanners(host).map { it.id })
        loadChain(KANNUR)
        assertEquals(false, ShopsController.isOpened(host))
    }

    @Test
    fun aFailedLoadShowsTheSnackbarWhoseRetryLoadsAgain() {
        // City 7's load fails, so the splash shows a snackbar whose action retries.
        selectCity(City(7, "Wayanad", "", 0f, 0f, null))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitUntil("snackbar") { snackbar(splash) != null }
        assertEquals("Unable to load shop details", snackbar(splash)!!.text.toString())
        // The earlier toast is cleared so that the wait below passes only on the toast from the
        // retry's own failed load.
        ShadowToast.reset()
        splash.window.decorView.findViewById<View>(MaterialR.id.snackbar_action).performClick()
        waitUntil("second load") { ShadowToast.getTextOfLatestToast() == "No shops are available in this city" }
    }

    @Test
    fun aChainOfOneShopOpensItsHomeAtOnce() {
        // A one-shop chain makes MainActivity put ShopHomeFragment into flContent directly, then
        // the shop's name appears once it is bound.
        selectCity(City(4, "Kochi", "", 0f, 0f, null))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("shop home") { main.supportFragmentManager.findFragmentById(R.id.flContent) is ShopHomeFragment }
        waitUntil("shop name") { main.findViewById<TextView>(R.id.tvShopName)?.text == "Kochi Fresh" }
    }

    @Test
    fun aCrashGoesOnToTheHandlerThatWasThereBefore() {
        // The handler in place before the test is restored in finally, so later tests keep it.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val handled = mutableListOf<Throwable>()
        // A recording handler stands in as the one present before Whicart starts.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handled.add(e) }
        try {
            // The application is built by hand, so the protected attachBaseContext is called by
            // reflection with Robolectric's base context before onCreate.
            val app = Whicart()
            ReflectionHelpers.callInstanceMethod<Unit>(ContextWrapper::class.java, app, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication().baseContext))
            app.onCreate()
            val crash = IllegalStateException("crash")
            // The throw on a fresh thread reaches whatever handler onCreate installed; the
            // assertion checks that the same throwable is passed on, exactly once, to the handler
            // recorded above.
            Thread { throw crash }.apply { start(); join() }
            assertEquals(listOf(crash), handled)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    /**
     * Null until a snackbar has been shown in the activity's window.
     */
    private fun snackbar(activity: SplashActivity): TextView? = activity.window.decorView.findViewById(MaterialR.id.snackbar_text)

    /**
     * Threshold, base charge, base km and per-km charge, in the order the assertions list them.
     */
    private fun deliverySettings() = listOf(ShopsController.getDeliveryThreshold(host), ShopsController.getDeliveryBaseCharge(host),
        ShopsController.getDeliveryBaseKm(host), ShopsController.getDeliveryPerKmCharge(host))

    private fun loadChain(city: City) {
        selectCity(city)
        ShopsController.getChain(host)
        waitUntil("chain of ${city.name}") { ShopsController.getChain(host) != null }
    }

    /**
     * The returned list is live: each broadcast code is appended as it arrives.
     */
    private fun listen(controller: BaseController): MutableList<Int> {
        val codes = mutableListOf<Int>()
        controller.addListener(object : BaseController.Listener {
            override fun dataChanged(sender: BaseController, code: Int) { codes.add(code) }
        }, true)
        return codes
    }

    /**
     * mCityResult is static, hence the null receiver; its copy gets a date of now minus age, so
     * the expiry check sees an older entry.
     */
    private fun ageCities(age: Long) {
        val field = CityController::class.java.getDeclaredField("mCityResult").apply { isAccessible = true }
        val data = field.get(null) as CityController.CitiesData
        field.set(null, data.copy(date = Date(System.currentTimeMillis() - age)))
    }

    @Suppress("UNCHECKED_CAST")
    private fun ageChain(cityId: Int, age: Long) {
        val chains = ShopsController::class.java.getDeclaredField("mCityChains").apply { isAccessible = true }.get(null)
            as MutableMap<Int, ShopsController.CityChainData>
        chains[cityId] = chains[cityId]!!.copy(date = Date(System.currentTimeMillis() - age))
    }
}
