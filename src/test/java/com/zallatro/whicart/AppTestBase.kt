package com.zallatro.whicart

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zallatro.whicart.controllers.AddressController
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.CartController
import com.zallatro.whicart.controllers.CategoryController
import com.zallatro.whicart.controllers.CityController
import com.zallatro.whicart.controllers.ItemController
import com.zallatro.whicart.controllers.MyLocationController
import com.zallatro.whicart.controllers.NotificationController
import com.zallatro.whicart.controllers.OrderController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.controllers.UserController
import com.zallatro.whicart.controllers.WebSocketController
import com.zallatro.whicart.stubserver.ShopServer
import com.zallatro.whicart.utils.City
import com.zallatro.whicart.utils.Token
import com.zallatro.whicart.utils.User
import com.zallatro.whicart.views.activities.ForceUpdateActivity
import com.zallatro.whicart.views.activities.MainActivity
import com.zallatro.whicart.views.activities.NoInternetActivity
import com.zallatro.whicart.views.dialogs.BaseDialog
import com.google.gson.Gson
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app against the shop server's stand-in on this machine. The controllers are process-wide
 * objects, so each test starts them from a clean state.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    companion object {
        val server: ShopServer by lazy { ShopServer().start().pointAppAtMe() }

        // Seed: city 1 has a chain of two open shops (1 Fresh Mart, 2 Green Basket); city 2's chain is closed; city 3's chain needs a newer app
        val KOZHIKODE = City(1, "Kozhikode", "Calicut, Kerala", 11.2588f, 75.7804f, "+914950000100")
        val KANNUR = City(2, "Kannur", "Cannanore, Kerala", 11.8745f, 75.3704f, null)
    }

    @Before
    fun resetApp() {
        server
        listOf(CityController, ShopsController, CartController, AddressController, OrderController, UserController,
            CategoryController, ItemController, WebSocketController, NotificationController, MyLocationController)
            .forEach { (field(BaseController::class.java, "listeners").get(it) as MutableList<*>).clear() }
        setStatic(CityController::class.java, "mSelectedCity", City())
        setStatic(CityController::class.java, "mCityResult", null)
        (getStatic(ShopsController::class.java, "mCityChains") as MutableMap<*, *>).clear()
        setStatic(CategoryController::class.java, "mShopCategories", mutableMapOf<Int, Any>())
        setStatic(CategoryController::class.java, "mFetchingData", false)
        setStatic(ItemController::class.java, "mSearchResults", mutableMapOf<String, Any>())
        setStatic(ItemController::class.java, "mFetchingData", false)
        setStatic(AddressController::class.java, "mSelected", null)
        CartController.clear()
        AddressController.clear()
        OrderController.clear()
        UserController.user = null
        UserController.token = null
        WebSocketController.stop()
        WebSocketController.mDeliveryLocation = null
        MyLocationController.mLocation = null
        MainActivity.mOpenFragment = MainActivity.SHOP_LIST
        NoInternetActivity.mShowing = false
        ForceUpdateActivity.mShowing = false
        BaseDialog.mShowing = false
        // A snackbar left by an earlier test would queue the next one, which a garbage collection can then drop.
        setStatic(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null)
    }

    /** Lets the answers to this test's last requests land while its activities still stand. */
    @After
    fun drain() = settle(300)

    /** Picks the city as the city dialog would, without the dialog. */
    fun selectCity(city: City) = setStatic(CityController::class.java, "mSelectedCity", city)

    /** Logs in as the app does after a right OTP: user and token kept in the preferences. */
    fun loginAs(phone: String): ShopServer.Session {
        val session = server.login(phone)
        UserController.saveUserInfoToCache(Gson().fromJson(session.userJson, User::class.java))
        UserController.saveTokenInfoToCache(org.robolectric.RuntimeEnvironment.getApplication(), Gson().fromJson(session.tokenJson, Token::class.java))
        return session
    }

    /** Runs the main looper until [done] holds; the server and RxJava answer on other threads. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Lets pending work of the main looper and the server finish. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun <T : View> Activity.view(id: Int): T = findViewById(id)

    /** Lays out a list so that its rows exist, and returns row [position]. */
    fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)?.itemView ?: error("no row $position of ${adapter?.itemCount}")
    }

    private fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }
    private fun getStatic(c: Class<*>, name: String): Any? = field(c, name).get(null)
    private fun setStatic(c: Class<*>, name: String, value: Any?) = field(c, name).set(null, value)
}
