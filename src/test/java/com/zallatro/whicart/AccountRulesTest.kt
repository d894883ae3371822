/*
 * Checks the rules behind login, addresses and ordering by driving the same dialogs and screens as
 * AccountJobsTest and asserting the exact toast, field error or snackbar that each refusal gives.
 * Several tests walk a chain of checks by fixing one fault at a time, so each assertion shows
 * which check fires first. Switching the selected city between KOZHIKODE and KANNUR toggles
 * whether the chain is open, which reaches the closed-shop branches. NO_TASK is a do-nothing
 * listener for controller calls whose outcome is awaited by polling state.
 */
package com.zallatro.whicart

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import com.zallatro.whicart.controllers.AddressController
import com.zallatro.whicart.controllers.CartController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.controllers.UserController
import com.zallatro.whicart.utils.Address
import com.zallatro.whicart.utils.Cart
import com.zallatro.whicart.views.activities.LocationPickerActivity
import com.zallatro.whicart.views.dialogs.AddressDialog
import com.zallatro.whicart.views.dialogs.LoginDialog
import com.zallatro.whicart.views.dialogs.OrderPreviewDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The rules that login, addresses and orders rest on: login checks, address checks and selection,
 * the order checks.
 */
class AccountRulesTest : AccountTestBase() {

    @Test
    fun loginRefusesBadInputAndANewUserMustFillTheProfile() {
        val main = startMain()
        // Opens the login dialog directly instead of through a screen that needs a login.
        UserController.login(main, null)
        val login = latest<LoginDialog>()
        // An empty phone number is refused locally with a toast, before any request is made.
        login.click(R.id.btSendOtp)
        assertEquals("Enter mobile number to proceed", toast())
        // Five digits fail the local length check.
        login.type(R.id.etPhone, "98765"); login.click(R.id.btSendOtp)
        assertEquals("Please enter 10 digit mobile number", toast())
        login.type(R.id.etPhone, "98765abcde"); login.click(R.id.btSendOtp)   // ten characters, but the server wants digits
        waitUntil("server's refusal") { toast() == "Error: phone must be a 10 digit mobile number" }
        // After the server refuses, the send button is enabled again and the OTP step stays
        // hidden, so the user can correct the number.
        assertTrue(login.findViewById<View>(R.id.btSendOtp).isEnabled && !login.shown(R.id.llOtp))

        val phone = newPhone()
        login.type(R.id.etPhone, phone); login.click(R.id.btSendOtp)
        waitUntil("OTP step") { login.shown(R.id.llOtp) }
        login.click(R.id.btVerify)
        assertEquals("Enter OTP to proceed", login.error(R.id.etOtp))
        val otp = server.lastOtp(phone)!!
        // The wrong code is chosen so that it can never equal the real one: 222222 when the real
        // code is 111111, otherwise 111111.
        login.type(R.id.etOtp, if (otp == "111111") "222222" else "111111"); login.click(R.id.btVerify)
        waitUntil("refusal") { toast() == "Invalid OTP" }
        assertTrue(UserController.isNotLoggedIn())
        // A wrong code leaves the dialog on the OTP step with Verify enabled for another try.
        assertTrue(login.findViewById<View>(R.id.btVerify).isEnabled && login.shown(R.id.llOtp))

        login.type(R.id.etOtp, otp); login.click(R.id.btVerify)
        waitUntil("profile step") { login.shown(R.id.llUserInfo) }
        val checks = listOf(R.id.etFirstName to "Enter your first name to proceed", R.id.etLastName to "Enter your last name to proceed",
            R.id.etEmail to "Enter your email to proceed")
        // Each press shows the error only on the first still-empty field of the list; filling that
        // field with "x" moves the error to the next one.
        for ((field, message) in checks) {
            login.click(R.id.btUpdateUserInfo)
            assertEquals(message, login.error(field))
            login.type(field, "x")
        }
        assertTrue(login.isShowing)
    }

    @Test
    fun aReturningUserClosesAtOnceAndTheWaitingDialogOpens() {
        val main = startMain()
        tab(main, R.id.navigation_cart)
        main.view<View>(R.id.btAddAddress).performClick()   // adding an address needs a login first
        val login = latest<LoginDialog>()
        // A fixed number rather than newPhone, so the server already knows this user and has a
        // name for them.
        login.type(R.id.etPhone, "9876543210"); login.click(R.id.btSendOtp)
        waitUntil("OTP step") { login.shown(R.id.llOtp) }
        login.type(R.id.etOtp, server.lastOtp("9876543210")!!); login.click(R.id.btVerify)
        // A user whose profile is already filled skips the profile step, and the dialog closes
        // right after verification.
        waitUntil("login closed") { !login.isShowing }
        assertEquals("Asha Menon", UserController.user?.getName())
        // The address dialog that asked for the login opens once the login succeeds.
        assertTrue(latest<android.app.Dialog>() is AddressDialog && latest<AddressDialog>().isShowing)
    }

    @Test
    fun addressDialogChecksFieldsTopToBottom() {
        val main = startMain()
        val dialog = AddressDialog(main).apply { show() }
        val fields = listOf(R.id.etName, R.id.etAddress1, R.id.etAddress2, R.id.etCity, R.id.etMapLocation, R.id.etPhone)
        val messages = listOf("Name should not be empty", "Address line 1 should not be empty", "Address line 2 should not be empty",
            "City should not be empty", "Map Location should be selected", "Phone should not be empty")
        for (i in fields.indices) {
            dialog.click(R.id.btCreate)
            // Each press must leave exactly one error, on the field being tested, and null on all
            // the others, which proves the top-to-bottom order.
            assertEquals(fields.map { if (it == fields[i]) messages[i] else null }, fields.map { dialog.error(it) })
            if (fields[i] == R.id.etMapLocation) {
                dialog.type(R.id.etMapLocation, "11.3, 75.8")   // typed text is no map position
                dialog.click(R.id.btCreate)
                assertEquals(messages[i], dialog.error(R.id.etMapLocation))
                // Sets the position that the map-location check actually looks for.
                dialog.setSelectedGpsLocation(11.3, 75.8)
            } else dialog.type(fields[i], "x")
        }
    }

    @Test
    fun addressesKeepTheSelectionFallBackToTheFirstAndGiveTheDistance() {
        val main = startMain()
        loginAs(newPhone())
        pickShop(main)   // Fresh Mart at 11.259, 75.781
        val near = saveAddress(main, "Near", 11.289, 75.781)
        val far = saveAddress(main, "Far", 11.319, 75.781)
        // The newer address comes first.
        assertEquals(listOf(far, near), AddressController.addressList)
        assertEquals(far, AddressController.selected())
        // 1° of latitude is about 111.19 km, so Far's 0.06° is about 6.67 km and Near's 0.03°
        // below is about 3.34 km, each checked within 0.001.
        assertEquals(6.6717, AddressController.getDistanceToSelectedShop(main)!!, 0.001)

        AddressController.setSelected(near)
        reloadAddresses(main)
        // The chosen address survives a reload from the server.
        assertEquals(near, AddressController.selected())
        assertEquals(3.3359, AddressController.getDistanceToSelectedShop(main)!!, 0.001)

        // Deleting the selected address makes the selection fall back to the first address that
        // remains.
        AddressController.deleteAddress(1, AddressController.addressList.toMutableList(), near.id, main, NO_TASK)
        waitUntil("deleted") { AddressController.addressList == listOf(far) }
        assertEquals(far, AddressController.selected())
        // Clearing and reloading shows that the delete reached the server.
        AddressController.clear()
        reloadAddresses(main)
        assertEquals(listOf(far), AddressController.addressList)

        // Without a latitude no distance can be worked out, so null is returned instead of a
        // number.
        AddressController.setSelected(far.copy(lat = null))
        assertNull(AddressController.getDistanceToSelectedShop(main))
    }

    @Test
    fun placeOrderChecksCartAddressOpeningAndLoginInThatOrder() {
        val main = startMain()
        val tomato = pickShop(main)
        tab(main, R.id.navigation_cart)
        val place = main.view<View>(R.id.btPlaceOrder)
        // The checks run in this order: empty cart, then no address, then a closed chain, then
        // login. Each step fixes one fault and expects the next message.
        place.performClick()
        assertEquals("Add items in cart to place your order", snackbar(main.window.decorView))
        CartController.addToCart(main, tomato)
        place.performClick()
        assertEquals("Select an address to place your order", snackbar(main.window.decorView))
        // Sets a selected address in memory only; no server call is made.
        AddressController.setSelected(Address(1, "Home", "1", "1 Beach Road", "", "Kozhikode", "no-pin", "", "9000000000", 11.289, 75.781))
        selectCity(KANNUR)   // its chain is closed
        waitUntil("closed chain") { ShopsController.getChain(main)?.isOpen == false }
        place.performClick()
        assertEquals("The delivery service has been closed for the day. Please try again tomorrow.", snackbar(main.window.decorView))
        selectCity(KOZHIKODE)
        // With everything else satisfied and nobody logged in, only the login check is left, so
        // the login dialog opens.
        place.performClick()
        assertTrue(latest<android.app.Dialog>() is LoginDialog)
    }

    @Test
    fun orderPreviewRefusesAnEmptyCartOrClosedShopAndRestoresTheButtonOnFailure() {
        val main = startMain()
        loginAs(newPhone())
        val tomato = pickShop(main)
        val home = saveAddress(main, "Home", 11.289, 75.781)
        // An empty Cart is refused by the preview itself, with a snackbar, before any request.
        var preview = OrderPreviewDialog(main, Cart(), home).apply { show() }
        preview.click(R.id.btPlaceOrderConfirm)
        assertEquals("Cart is empty, Please add items to cart to place order", snackbar(preview.window!!.decorView))
        preview.dismiss()

        CartController.addToCart(main, item(3), 1f)   // Potato, no longer sold: the server refuses the cart
        // The closed chain is checked before any cart sync, so the unsellable item does not matter
        // yet.
        selectCity(KANNUR)
        waitUntil("closed chain") { ShopsController.getChain(main)?.isOpen == false }
        preview = OrderPreviewDialog(main, CartController.getCart()!!, home).apply { show() }
        preview.click(R.id.btPlaceOrderConfirm)
        assertEquals("The delivery service has been closed for the day. Please try again tomorrow.", snackbar(preview.window!!.decorView))

        selectCity(KOZHIKODE)
        // With the chain open the sync is attempted and refused. The confirm button then returns
        // enabled with its original label.
        preview.click(R.id.btPlaceOrderConfirm)
        waitUntil("sync refused") { toasted("Unable to sync cart for placing order") }
        assertTrue(preview.findViewById<TextView>(R.id.btPlaceOrderConfirm).let { it.isEnabled && it.text == "PLACE ORDER" })
        preview.dismiss()

        // A cart holding a sellable item passes the sync, so that it is the order request itself
        // that fails.
        CartController.clear(); CartController.addToCart(main, tomato)
        preview = OrderPreviewDialog(main, CartController.getCart()!!, home.copy(id = 999999)).apply { show() }   // not the user's address
        preview.click(R.id.btPlaceOrderConfirm)
        waitUntil("order refused") { toasted("Order placing failed, please retry again") }
        assertTrue(preview.findViewById<TextView>(R.id.btPlaceOrderConfirm).let { it.isEnabled && it.text == "PLACE ORDER" })
        // On that failure the success panel stays hidden.
        assertFalse(preview.shown(R.id.llSuccessNotify))
    }

    @Test
    fun pickerAsksPermissionTakesATapAndRefusesNoProviderOrNoStartPoint() {
        // The start point is passed in the two extras the picker reads.
        val intent = Intent().putExtra(LocationPickerActivity.LOCATION_LAT, 11.5).putExtra(LocationPickerActivity.LOCATION_LONG, 75.7)
        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java, intent).setup().get()
        // Without the permission granted, the picker asks for fine location only.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(picker).lastRequestedPermission.requestedPermissions.toList())
        // A plain click on the map view, with no coordinates; the result below is the start point
        // from the extras.
        picker.supportFragmentManager.findFragmentById(R.id.map)!!.requireView().performClick()
        picker.view<View>(R.id.btSelect).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val result = shadowOf(picker).resultIntent
        assertEquals(listOf(11.5, 75.7), listOf(result.getDoubleExtra("lat", 0.0), result.getDoubleExtra("long", 0.0)))

        shadowOf(picker.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = picker.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With permission granted but both providers off, the picker cannot get a location and
        // reports this with a toast.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { shadowOf(locationManager).setProviderEnabled(it, false) }
        Robolectric.buildActivity(LocationPickerActivity::class.java, intent).setup()
        waitUntil("settings refused") { toast() == "Location unavailable" }

        // Only a latitude is given, so the picker has no start point and finishes at once with a
        // toast.
        val noPoint = Robolectric.buildActivity(LocationPickerActivity::class.java, Intent().putExtra("lat", 11.5)).setup().get()
        assertTrue(noPoint.isFinishing)
        assertEquals("Invalid location provided", toast())
    }

    private companion object {
        /**
         * Shared by the calls whose outcome the tests detect by waiting on AddressController's
         * list.
         */
        val NO_TASK = object : com.zallatro.whicart.controllers.BaseController.TaskListener {
            override fun onStarted() {}
            override fun onSuccess() {}
            override fun onFailed() {}
        }
    }
}
