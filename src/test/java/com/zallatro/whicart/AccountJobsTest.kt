/*
 * Runs the account flows end to end under Robolectric through the real views and dialogs of
 * MainActivity: logging in by OTP and out, adding, selecting and deleting addresses, picking a map
 * location, and placing an order. Each test here logs in a phone from newPhone, so no user data
 * carries over between tests. Asynchronous steps are awaited with waitUntil rather than assumed
 * done. AccountTestBase gathers the helpers that both this class and AccountRulesTest use: it sets
 * up the main screen and shop, saves addresses straight through AddressController, and reads
 * dialogs, toasts and snackbars.
 */
package com.zallatro.whicart

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.zallatro.whicart.controllers.AddressController
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.CartController
import com.zallatro.whicart.controllers.CategoryController
import com.zallatro.whicart.controllers.CityController
import com.zallatro.whicart.controllers.OrderController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.controllers.UserController
import com.zallatro.whicart.utils.Address
import com.zallatro.whicart.utils.Item
import com.zallatro.whicart.utils.amountFormat
import com.zallatro.whicart.views.activities.LocationPickerActivity
import com.zallatro.whicart.views.activities.MainActivity
import com.zallatro.whicart.views.dialogs.AddressDialog
import com.zallatro.whicart.views.dialogs.ConfirmDialog
import com.zallatro.whicart.views.dialogs.LoginDialog
import com.zallatro.whicart.views.dialogs.OrderPreviewDialog
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Log in and out, addresses, the location picker, placing an order. */
class AccountJobsTest : AccountTestBase() {

    @Test
    fun logInWithOtpFromProfileAndLogOut() {
        // A fresh number means the server has nothing for this user beyond what the test itself
        // creates.
        val phone = newPhone()
        val main = startMain()
        val tomato = pickShop(main)
        loginAs(phone)   // an earlier session leaves an address and an order on the server
        val home = saveAddress(main, "Home", 11.289, 75.781)
        CartController.addToCart(main, tomato)
        // Confirming the preview straight away makes the server hold exactly one order for this
        // phone before logging out.
        val earlier = OrderPreviewDialog(main, CartController.getCart()!!, home).apply { show(); click(R.id.btPlaceOrderConfirm) }
        waitUntil("earlier order") { OrderController.orders.size == 1 }
        // Logging out clears the local session, so the profile tab offers a login again.
        earlier.dismiss(); UserController.logout()
        tab(main, R.id.navigation_profile)

        // While logged out, this row opens the LoginDialog that latest then returns.
        main.view<View>(R.id.llLogin).performClick()
        val login = latest<LoginDialog>()
        login.type(R.id.etPhone, phone); login.click(R.id.btSendOtp)
        waitUntil("OTP step") { login.shown(R.id.llOtp) }
        // lastOrOtp is not used here; server.lastOtp is the only way the test learns the code the
        // server issued to this phone.
        login.type(R.id.etOtp, server.lastOtp(phone)!!); login.click(R.id.btVerify)
        // The profile step still appears because this user's name has not been filled in yet.
        waitUntil("profile step") { login.shown(R.id.llUserInfo) }
        assertTrue(UserController.isLoggedIn())
        // A successful login reloads the earlier session's address and order from the server, so
        // both lists match what was saved before the logout.
        waitUntil("addresses and orders reloaded") { AddressController.addressList == listOf(home) && OrderController.orders.size == 1 }

        login.type(R.id.etFirstName, "Nila"); login.type(R.id.etLastName, "Das")
        login.type(R.id.etDob, "1995-02-03"); login.type(R.id.etEmail, "nila@example.com")
        login.click(R.id.btUpdateUserInfo)
        waitUntil("profile saved") { !login.isShowing }
        assertEquals("Nila Das", main.view<TextView>(R.id.tvMobile).text.toString())
        assertEquals("Logout", main.view<TextView>(R.id.tvLogIn).text.toString())
        // The email typed in the profile step is stored by the server under the secondary_email
        // key.
        assertTrue(server.login(phone).userJson.contains("\"secondary_email\":\"nila@example.com\""))

        // Only the in-memory copies are wiped, so the assertions that follow depend entirely on
        // what init reads back.
        UserController.user = null; UserController.token = null
        UserController.init()   // user and token were kept in the preferences
        assertEquals("Nila Das", UserController.user?.getName())
        assertTrue(UserController.isLoggedIn())

        // The cart is given an item so that the logout can be seen to clear it.
        CartController.addToCart(main, tomato)
        // While logged in, the same row logs out at once, with no dialog.
        main.view<View>(R.id.llLogin).performClick()
        assertTrue(UserController.isNotLoggedIn())
        // A logout empties the cart as well as the addresses and orders loaded for the user.
        assertNull(CartController.getCart())
        assertTrue(AddressController.addressList.isEmpty() && OrderController.orders.isEmpty())
        assertEquals("Login", main.view<TextView>(R.id.tvLogIn).text.toString())
        UserController.init()   // nothing of the session is left in the preferences
        assertTrue(UserController.isNotLoggedIn())
    }

    @Test
    fun addSelectAndDeleteAddressesInTheCart() {
        val main = startMain()
        loginAs(newPhone())
        pickShop(main)
        // The city field's adapter is filled from this cache, as the assertion below shows, so it
        // must be present before the dialog opens.
        waitUntil("cities cached") { CityController.getCachedCityList(main) != null }
        tab(main, R.id.navigation_cart)

        main.view<View>(R.id.btAddAddress).performClick()
        val dialog = latest<AddressDialog>()
        dialog.type(R.id.etName, "Home"); dialog.type(R.id.etAddress1, "1 Beach Road"); dialog.type(R.id.etAddress2, "Near the pier")
        val city = dialog.findViewById<MaterialAutoCompleteTextView>(R.id.etCity)
        assertEquals(CityController.getCachedCityList(main), (0 until city.adapter.count).map { city.adapter.getItem(it) })
        // Passing false as the filter argument sets the text without opening the suggestion
        // dropdown.
        city.setText(city.adapter.getItem(0).toString(), false)
        dialog.type(R.id.etPhone, "9000000000")
        dialog.click(R.id.etMapLocation)
        // The picker activity is not run here; its result is fed back with the lat and long extras
        // it returns.
        val pick = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("lat", 11.289).putExtra("long", 75.781))
        dialog.click(R.id.btCreate)
        waitUntil("address saved") { !dialog.isShowing }
        val home = AddressController.addressList.single()
        // The city is the first entry of the cached list chosen above.
        assertEquals(listOf("Home", "Kozhikode", "11.289"), listOf(home.name, home.city, home.lat.toString()))

        val work = saveAddress(main, "Work", 11.319, 75.781)   // added at the front and selected
        val list = main.view<RecyclerView>(R.id.rvAddressList)
        // The selected row is drawn with this background colour, so the colour tells which address
        // is selected.
        fun highlighted(row: Int) = list.row(row).findViewById<CardView>(R.id.cvAddress).cardBackgroundColor.defaultColor == Color.parseColor("#60b244")
        assertTrue(highlighted(0) && !highlighted(1))
        // The shop stands at 11.259, 75.781. Work lies 0.06° of latitude away, about 6.67 km, and
        // that distance is shown as "7 KM".
        assertEquals("7 KM", main.view<TextView>(R.id.tvDeliveryDistance).text)
        list.row(1).performClick()
        assertEquals(home, AddressController.selected())
        assertTrue(highlighted(1) && !highlighted(0))
        // Home lies 0.03° of latitude away, about 3.34 km, which is shown as "4 KM"; both readings
        // are rounded up to the next whole kilometre.
        assertEquals("4 KM", main.view<TextView>(R.id.tvDeliveryDistance).text)
        // With 4 km: 30 + 10 × (4 − 2) = 50.
        assertEquals(amountFormat(50f, main), main.view<TextView>(R.id.tvDelivery).text)   // 30 + 10 per started km beyond 2

        // Row 0 is Work, the newest address.
        list.row(0).findViewById<View>(R.id.btDelAddress).performClick()
        val confirm = latest<ConfirmDialog>()
        assertEquals("Are you sure want to delete the address?", confirm.text(R.id.tvMessage))
        confirm.click(R.id.btYes)
        waitUntil("deleted") { AddressController.addressList == listOf(home) }
        // Clearing the local list and reloading it shows that the delete reached the server, not
        // just the list on screen.
        AddressController.clear()
        reloadAddresses(main)
        assertEquals(listOf(home), AddressController.addressList)
        assertFalse(AddressController.addressList.contains(work))
    }

    @Test
    fun pickALocationOnTheMapForAnAddress() {
        val main = startMain()
        loginAs(newPhone())
        pickShop(main)
        tab(main, R.id.navigation_cart)
        main.view<View>(R.id.btAddAddress).performClick()
        val dialog = latest<AddressDialog>()
        dialog.click(R.id.etMapLocation)
        val pick = shadowOf(main).nextStartedActivityForResult
        // The dialog starts the picker for a result under this request code; the same intent is
        // then used to build the picker.
        assertEquals(LocationPickerActivity.LOCATION_REQUEST_CODE, pick.requestCode)

        // Fine location is granted before the picker is built, so that it can later follow the
        // simulated GPS fix.
        shadowOf(main.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java, pick.intent).setup().get()
        // Pending main-thread work runs first, so the map is ready and its camera has been placed
        // before it is read.
        settle()
        var camera: LatLng? = null
        (picker.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment)
            .getMapAsync(object : OnMapReadyCallback { override fun onMapReady(map: GoogleMap) { camera = map.cameraPosition.target } })
        assertEquals(LatLng(11.259, 75.781), camera)   // shop 1, the selected shop
        picker.view<View>(R.id.btSelect).performClick()
        // Pressing Select before any point is chosen is refused with this snackbar, and the picker
        // stays open.
        assertEquals("Click on the map to select your location", snackbar(picker.window.decorView))

        val locationManager = main.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The simulated fix becomes the chosen point, which the picker marks by making ivMarker
        // visible.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 11.27; longitude = 75.79 })
        waitUntil("current location chosen") { picker.view<View>(R.id.ivMarker).visibility == View.VISIBLE }
        picker.view<View>(R.id.btSelect).performClick()
        // With a point chosen, Select finishes the picker with RESULT_OK.
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)

        // Passing the picker's own result back to the main activity lets the dialog fill its map
        // field as "lat, long".
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("11.27, 75.79", dialog.text(R.id.etMapLocation))
    }

    @Test
    fun placeAnOrderFromTheCart() {
        val main = startMain()
        loginAs(newPhone())
        val tomato = pickShop(main)
        val home = saveAddress(main, "Home", 11.289, 75.781)
        // Adding the same item twice yields one cart line of quantity 2, as checked on the placed
        // order below.
        CartController.addToCart(main, tomato); CartController.addToCart(main, tomato)
        tab(main, R.id.navigation_cart)

        main.view<View>(R.id.btPlaceOrder).performClick()
        val preview = latest<OrderPreviewDialog>()
        preview.type(R.id.etOrderNote, "Ring the bell")
        preview.click(R.id.btPlaceOrderConfirm)
        // The success panel shows once the server accepts the order; by then the local cart has
        // been cleared and the cart tab shows its empty state.
        waitUntil("order placed") { preview.shown(R.id.llSuccessNotify) }
        assertNull(CartController.getCart())
        assertEquals(View.VISIBLE, main.view<View>(R.id.llCartEmpty).visibility)

        // The order list is refreshed from the server after placing, so the test waits for it
        // rather than reading it at once.
        waitUntil("orders reloaded") { OrderController.orders.isNotEmpty() }
        val order = OrderController.orders.single()
        assertEquals(listOf("placed", "Ring the bell", home.id), listOf(order.status, order.note, order.addressId))
        assertEquals(2f, order.cart.items.single { it.item.id == tomato.id }.quantity)
        // The profile tab's badge shows 1 for the single order; !! fails the test if no badge was
        // created.
        val badge = main.view<BottomNavigationView>(R.id.nvHome).getBadge(R.id.navigation_profile)!!
        assertTrue(badge.isVisible)
        assertEquals(1, badge.number)
    }
}

/** Helpers of the account, address and order tests, shared with AccountRulesTest. */
abstract class AccountTestBase : AppTestBase() {

    /** A phone the server has not seen, so each test has its own user. */
    fun newPhone() = "7" + String.format("%09d", Random.nextInt(1_000_000_000))

    /** MainActivity for Kozhikode, once its chain (shops 1 and 2) has loaded. */
    fun startMain(): MainActivity {
        // The city is chosen before the activity is built, so MainActivity loads that city's
        // chain.
        selectCity(KOZHIKODE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("chain") { ShopsController.getChain(main) != null }
        return main
    }

    /** Selects shop 1 (Fresh Mart) and returns its first item, Tomato 1kg, once its categories are in. */
    fun pickShop(main: MainActivity): Item {
        // The !! relies on startMain having waited for the chain; first throws if the chain has no
        // shop with id 1.
        ShopsController.setSelected(main, ShopsController.getChain(main)!!.shops.first { it.id == 1 })
        // Categories are cached per shop id, so the wait is on shop 1's entry specifically.
        waitUntil("categories") { CategoryController.getCategories(1) != null }
        return CategoryController.getCategories(1)!!.first().items.first()
    }

    /**
     * Searches every category of shop 1, so pickShop must have loaded them first; first throws
     * when no item has this id.
     */
    fun item(id: Int): Item = CategoryController.getCategories(1)!!.flatMap { it.items }.first { it.id == id }

    fun tab(main: MainActivity, id: Int) {
        main.view<BottomNavigationView>(R.id.nvHome).selectedItemId = id
        // The short settle lets the fragment switch caused by the tab change complete before the
        // test reads the new tab's views.
        settle(100)
    }

    /** Saves an address through AddressController, as AddressDialog does, and returns it. */
    fun saveAddress(main: MainActivity, name: String, lat: Double, lng: Double): Address {
        // The size is taken beforehand, so the wait below detects the one new entry regardless of
        // how many addresses already exist.
        val count = AddressController.addressList.size
        // The listener does nothing; success is detected by the list growing.
        AddressController.addAddress(main, Address(name, "1 Beach Road", "Near the pier", "Kozhikode", "no-pin", "", "9000000000", lat, lng),
            object : BaseController.TaskListener {
                override fun onStarted() {}
                override fun onSuccess() {}
                override fun onFailed() {}
            })
        waitUntil("address $name") { AddressController.addressList.size == count + 1 }
        // A new address is added at the front of the list, so index 0 is the one just saved.
        return AddressController.addressList[0]
    }

    /** Waits until AddressController has answered a refresh from the server. */
    fun reloadAddresses(main: MainActivity) {
        var answered = false
        // The flag flips on any dataChanged, so this only proves that some answer arrived, not
        // what it held.
        val listener = object : BaseController.Listener {
            override fun dataChanged(sender: BaseController, code: Int) { answered = true }
        }
        // The listener is registered before the refresh starts, so a quick answer cannot be
        // missed.
        AddressController.addListener(listener, true)
        AddressController.refreshAddressFromServer(main)
        waitUntil("addresses") { answered }
        // Removing the listener stops later changes from writing to this call's flag.
        AddressController.removeListener(listener)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Dialog> latest(): T = ShadowDialog.getLatestDialog() as T

    /**
     * Null when no toast has been shown.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * True if any toast so far had this text, not only the latest one, so an earlier toast still
     * counts.
     */
    fun toasted(text: String) = ShadowToast.showedToast(text)

    fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Sets the text directly, without key events or focus changes.
     */
    fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Reads the error that a form check set on the field; null when the field passed or was not
     * checked.
     */
    fun Dialog.error(id: Int): String? = findViewById<EditText>(id).error?.toString()

    fun Dialog.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The text of the newest snackbar under [root]. That snackbar is then taken off, as a swipe would, so that
     * the next one shows at once: one queued behind another is held only weakly and a garbage collection drops it.
     */
    fun snackbar(root: View): String? {
        // Running pending main-looper tasks first attaches any snackbar that was just queued.
        shadowOf(Looper.getMainLooper()).idle()
        // Walks the whole view tree below root and collects every snackbar text view in child
        // order.
        fun texts(v: View): List<TextView> = when {
            v.id == R.id.snackbar_text -> listOf(v as TextView)
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        val newest = texts(root).lastOrNull() ?: return null
        // Two levels up from the text view is the bar view that is detached below.
        val bar = newest.parent.parent as View
        (bar.parent as ViewGroup).removeView(bar)
        // Idling again lets the snackbar queue react to the removal before the next check.
        shadowOf(Looper.getMainLooper()).idle()
        return newest.text.toString()
    }
}
