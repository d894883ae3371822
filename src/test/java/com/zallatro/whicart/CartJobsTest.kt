/*
 * Drives the shopping screens end to end against the stub server: the item page reached from a
 * category, the cart tab with its bill, a cart the server holds for a logged-in user, and the
 * search tab. The top-level helpers open MainActivity on a shop whose categories have loaded and
 * switch tabs. post writes data on the server under a session's headers before the app reads it.
 * Each new screen is built by Robolectric from the intent the previous one started, and settle or
 * waitUntil lets the asynchronous answers land before the views are read.
 */
package com.zallatro.whicart

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zallatro.whicart.controllers.AddressController
import com.zallatro.whicart.controllers.CartController
import com.zallatro.whicart.controllers.CategoryController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.stubserver.ShopServer
import com.zallatro.whicart.views.activities.CategoryDetailActivity
import com.zallatro.whicart.views.activities.ItemActivity
import com.zallatro.whicart.views.activities.MainActivity
import com.zallatro.whicart.views.activities.SplashActivity
import com.zallatro.whicart.views.fragments.CartFragment
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Opens MainActivity in Kozhikode with [shopId] selected as the shop list's tap does, once its categories are in. */
internal fun AppTestBase.openShop(shopId: Int): MainActivity {
    selectCity(AppTestBase.KOZHIKODE)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The chain arrives asynchronously after setup, and getShop below needs it.
    waitUntil("chain") { ShopsController.getChain(main) != null }
    ShopsController.setSelected(main, ShopsController.getShop(main, shopId))
    // The tests read category rows and their item rows, which need this shop's categories to be
    // cached.
    waitUntil("categories") { CategoryController.getCategories(shopId) != null }
    settle()
    return main
}

internal fun MainActivity.tab(id: Int) {
    // Setting selectedItemId runs the view's item-selected listener, so this switches the screen
    // as a user's tap would.
    findViewById<BottomNavigationView>(R.id.nvHome).selectedItemId = id
}

internal fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** The item page, the cart, the server's cart at app start, search. */
class CartJobsTest : AppTestBase() {

    private fun post(session: ShopServer.Session, path: String, json: String) {
        val request = Request.Builder().url(server.apiUrl + path)
            .post(RequestBody.create(MediaType.get("application/json"), json))
        session.headers.forEach { (k, v) -> request.header(k, v) }
        // Sends synchronously from the test thread and fails the test unless the reply contains
        // "ok", so the server holds the data before the app asks for it.
        OkHttpClient().newCall(request.build()).execute().use { assertTrue(it.body()!!.string().contains("\"ok\"")) }
    }

    @Test
    fun itemPageFromAnItemRowShowsTheItemAndChangesTheCart() {
        val main = openShop(1)
        main.view<RecyclerView>(R.id.rvCategoryList).row(0).findViewById<View>(R.id.btSeeAll).performClick()
        val detail = Robolectric.buildActivity(CategoryDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()
        val rows = detail.view<RecyclerView>(R.id.rvItemsList)
        // Puts one unit of the first item in the cart before its page opens, so the page must then
        // show "1 units in cart".
        rows.row(0).findViewById<View>(R.id.btAddQty).performClick()
        rows.row(0).performClick()
        val page = Robolectric.buildActivity(ItemActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        settle()
        val root = page.window.decorView
        assertEquals("Tomato 1kg", root.text(R.id.tvItemName))
        assertEquals("Ripe red tomatoes", root.text(R.id.tvItemDesc))
        assertEquals("₹ 40", root.text(R.id.tvPrice))
        assertEquals(View.VISIBLE, page.view<View>(R.id.layoutDiscount).visibility)
        assertEquals("5.0", root.text(R.id.tvDiscount))
        assertEquals(R.drawable.circle_veg, shadowOf(page.view<ImageView>(R.id.ivVeg).drawable).createdFromResId)
        assertEquals(View.GONE, page.view<View>(R.id.tvSoldOut).visibility)
        assertEquals("1 units in cart", root.text(R.id.tvCartCount))

        page.view<View>(R.id.btAddCart).performClick()
        assertEquals("2 units in cart", root.text(R.id.tvCartCount))
        page.view<View>(R.id.btReduceCart).performClick()
        // Two reductions from 2 units empty the line, so the page falls back to its not-in-cart
        // text and hides the reduce button.
        page.view<View>(R.id.btReduceCart).performClick()
        assertEquals("Item not in cart", root.text(R.id.tvCartCount))
        assertEquals(View.GONE, page.view<View>(R.id.btReduceCart).visibility)
        assertEquals(0, CartController.getCartItemsCount())

        // an item of an inactive category is sold out and can't be added
        CategoryController.openItemDetailsPage(main, 9, 4, 1)
        // openItemDetailsPage started the activity from main for item 9 of category 4 in shop 1,
        // whose category is inactive.
        val cake = Robolectric.buildActivity(ItemActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()
        assertEquals(View.VISIBLE, cake.view<View>(R.id.tvSoldOut).visibility)
        cake.view<View>(R.id.btAddCart).performClick()
        assertEquals(0, CartController.getCartItemsCount())

        // The cart count on the item page starts a new MainActivity that opens on the cart
        // fragment.
        page.view<View>(R.id.layoutCartCount).performClick()
        val again = Robolectric.buildActivity(MainActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        settle()
        assertTrue(again.supportFragmentManager.findFragmentById(R.id.flContent) is CartFragment)
    }

    @Test
    fun cartTabListsLinesWithBadgeAndBillAndRefusesCoupons() {
        val session = loginAs("9800000006")
        // 0.08° north of Fresh Mart: 8.9 km
        post(session, "addresses", """{"name":"Home","address_1":"1 Beach Rd","city":"Kozhikode","pin":"673001","phone":"9800000006","lat":11.339,"lng":75.781}""")
        val main = openShop(1)
        waitUntil("address") { AddressController.selected() != null }
        val vegetables = { main.view<RecyclerView>(R.id.rvCategoryList).row(0).findViewById<RecyclerView>(R.id.rvItemsList) }
        // Add then increase gives 2 tomatoes at 40 each, the ₹ 80 line. The second item adds one
        // unit, so the cart has 2 lines, and the badge shows 2 although there are 3 units.
        vegetables().row(0).findViewById<View>(R.id.btAddQty).performClick()
        vegetables().row(0).findViewById<View>(R.id.btIncreaseQty).performClick()
        vegetables().row(1).findViewById<View>(R.id.btAddQty).performClick()

        main.tab(R.id.navigation_cart)
        settle()
        val root = main.window.decorView
        val lines = main.view<RecyclerView>(R.id.rvCartItems)
        val badge = main.view<BottomNavigationView>(R.id.nvHome).getBadge(R.id.navigation_cart)!!
        assertEquals(2, lines.adapter!!.itemCount)
        assertEquals("2", lines.row(0).text(R.id.tvQty))
        assertEquals("₹ 80", lines.row(0).text(R.id.tvItemTotal))
        assertEquals(2, badge.number)
        assertEquals("₹ 115", root.text(R.id.tvTotal))
        // The offer is 2 % of the 115 total, which is 2.3, because 115 is below Fresh Mart's
        // threshold.
        assertEquals("₹ 2.3", root.text(R.id.tvOffer))
        assertEquals("₹ 100", root.text(R.id.tvDelivery)) // 30 + 7 started km beyond 2 km × 10
        // 8.9 km is shown rounded up to 9 KM, and since it is beyond 7 km the alert is shown too.
        assertEquals("9 KM", root.text(R.id.tvDeliveryDistance))
        assertEquals("We will deliver only up to 7KM from the shop", root.text(R.id.tvDistanceAlert))
        assertEquals(View.VISIBLE, main.view<View>(R.id.tvDistanceAlert).visibility)
        // 115 − 2.3 + 100 = 212.7: the offer comes off the total, then the delivery charge is
        // added.
        assertEquals("₹ 212.7", root.text(R.id.tvBillTotal))

        // Reducing the single unit of the second line removes the line, so both the list and the
        // badge drop to 1.
        lines.row(1).findViewById<View>(R.id.btReduceQty).performClick()
        settle()
        assertEquals(1, lines.adapter!!.itemCount)
        assertEquals(1, badge.number)

        // The apply button is pressed without a code being typed, and a toast refuses it.
        main.view<View>(R.id.btApply).performClick()
        assertEquals("Invalid coupon code!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loggedInUsersOpenServerCartComesBackAtAppStart() {
        val session = loginAs("9800000007")
        // The server's cart holds two lines, item 1 ×2 and item 4 ×1, before the app starts.
        post(session, "carts", """{"items":[{"id":1,"quantity":2},{"id":4,"quantity":1}]}""")
        selectCity(KOZHIKODE)
        // Starting from SplashActivity with a saved login and a chosen city brings the server's
        // cart into CartController; the wait only checks for its two lines.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        waitUntil("server cart") { CartController.getCartItemsCount() == 2 }
        val line = CartController.getCart()!!.items.first { it.item.id == 1 }
        assertEquals(2f, line.quantity)
        // The line price is quantity times unit price, 2 × 40 = 80, so the 530 total leaves 450
        // for item 4's line.
        assertEquals(80f, line.price)
        assertEquals(530f, CartController.getCart()!!.totalPrice)
    }

    @Test
    fun searchTabListsMatchesWithShopAndCartQuantityAndOpensTheItem() {
        val main = openShop(1)
        // Two tomatoes in the cart let the first search row show a cart quantity.
        CartController.addToCart(main, CategoryController.getItem(1, 1, 1)!!, 2f)
        main.tab(R.id.navigation_search)
        settle()
        val field = main.view<EditText>(R.id.tvSearch)
        val results = main.view<RecyclerView>(R.id.rvData)
        field.setText("tomato")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The search answers asynchronously, and two items match "tomato".
        waitUntil("results") { results.adapter?.itemCount == 2 }
        assertEquals("Tomato 1kg", results.row(0).text(R.id.tvName))
        assertEquals("Fresh Mart", results.row(0).text(R.id.tvShopName))
        assertEquals("2", results.row(0).text(R.id.tvQty))
        assertEquals("Country Tomato 1kg", results.row(1).text(R.id.tvName))
        // The second match is not in the cart, so its quantity reads 0.
        assertEquals("0", results.row(1).text(R.id.tvQty))

        results.row(0).performClick()
        val page = Robolectric.buildActivity(ItemActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()
        assertEquals("Tomato 1kg", page.window.decorView.text(R.id.tvItemName))
        assertEquals("2 units in cart", page.window.decorView.text(R.id.tvCartCount))

        field.setText("")
        // An empty query clears the results at once and shows the empty view.
        main.view<View>(R.id.btSearch).performClick()
        assertEquals(0, results.adapter?.itemCount)
        assertEquals(View.VISIBLE, main.view<View>(R.id.emptyView).visibility)
    }
}
