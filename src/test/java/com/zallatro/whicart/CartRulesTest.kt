/*
 * Checks the cart's business rules by calling the controllers directly: line prices and
 * quantities, switching shops, the delivery charge and offer, which items can be sold, the
 * 15-minute caches of categories and search, and the bill on the cart tab. Each test opens Fresh
 * Mart through openShop. It then calls CartController, ShopsController or AddressController, or
 * changes the cached maps read by reflection, and finally checks numbers or views. Addresses come
 * from northOfShop, so the distance to the shop, and with it the charge, is set in kilometres.
 */
package com.zallatro.whicart

import android.view.View
import com.zallatro.whicart.controllers.AddressController
import com.zallatro.whicart.controllers.CartController
import com.zallatro.whicart.controllers.CategoryController
import com.zallatro.whicart.controllers.ItemController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.utils.Address
import com.zallatro.whicart.utils.Item
import com.zallatro.whicart.views.activities.MainActivity
import com.zallatro.whicart.views.dialogs.ConfirmDialog
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/**
 * The rules that the item page, the cart and search rest on: cart lines, delivery and offer,
 * availability, the caches, the cart's bill.
 */
class CartRulesTest : AppTestBase() {

    /**
     * Reads the item from the cached categories and fails if that shop's categories have not
     * loaded, so openShop must run first.
     */
    private fun item(id: Int, categoryId: Int, shopId: Int = 1) = CategoryController.getItem(id, categoryId, shopId)!!

    /** An address [km] due north of Fresh Mart (11.259, 75.781). */
    private fun northOfShop(km: Double, lat: Double? = 11.259 + km / 111.19493) =
        Address(7, "Home", "", "1 Beach Rd", "", "Kozhikode", "673001", "Kozhikode", "9800000000", lat, 75.781)

    /**
     * Backdates a cache entry by m minutes, placing it either side of the 15-minute expiry.
     */
    private fun minutesAgo(m: Int) = Date(System.currentTimeMillis() - m * 60_000L)

    /**
     * Reads a private static field by reflection so that a test can replace the cache entries held
     * there with backdated ones.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> static(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }.get(null) as T

    @Test
    fun cartLinesAddRecomputeReduceAndIgnoreItemsNotForSale() {
        val main = openShop(1)
        val tomato = item(1, 1)
        // An explicit price is kept as given, 99, until the next change recomputes the line from
        // the unit price: 3 × 40 = 120, then 2 × 40 = 80.
        CartController.addToCart(main, tomato, 2f, 99f, 0f, 0f)
        assertEquals(99f, CartController.getCartItem(tomato)!!.price)
        CartController.addToCart(main, tomato)
        assertEquals(3f, CartController.getCartItem(tomato)!!.quantity)
        assertEquals(120f, CartController.getCartItem(tomato)!!.price)
        CartController.reduceFromCart(tomato)
        assertEquals(80f, CartController.getCartItem(tomato)!!.price)
        CartController.reduceFromCart(tomato, 2f)
        // Removing the line's last 2 units drops the line itself, not just its quantity.
        assertNull(CartController.getCartItem(tomato))
        assertEquals(0, CartController.getCartItemsCount())

        CartController.addToCart(main, item(3, 1)) // inactive item
        CartController.addToCart(main, item(9, 4)) // inactive category
        // Items that are not for sale are skipped and create no line.
        assertEquals(0, CartController.getCartItemsCount())
    }

    @Test
    fun anItemOfAnotherShopAsksThenClearsTheCartAndSwitchesTheShop() {
        val main = openShop(1)
        CartController.addToCart(main, item(1, 1))
        CategoryController.openItemDetailsPage(main, 10, 5, 2) // as a search result's tap: loads Green Basket's categories
        waitUntil("shop 2 categories") { CategoryController.getCategories(2) != null }
        val banana = item(10, 5, 2)

        // Adding an item of another shop while the cart holds Fresh Mart's item asks first, and
        // the message names the shop the cart belongs to.
        CartController.addToCart(main, banana)
        var dialog = ShadowDialog.getLatestDialog() as ConfirmDialog
        assertTrue(dialog.findViewById<android.widget.TextView>(R.id.tvMessage).text.contains("Fresh Mart shop"))
        // No leaves the cart exactly as it was.
        dialog.findViewById<View>(R.id.btNo).performClick()
        settle()
        assertEquals(listOf(1), CartController.getCart()!!.items.map { it.item.id })

        CartController.addToCart(main, banana)
        dialog = ShadowDialog.getLatestDialog() as ConfirmDialog
        // Yes empties the cart, adds the banana and makes Green Basket, shop 2, the selected shop.
        dialog.findViewById<View>(R.id.btYes).performClick()
        settle()
        assertEquals(listOf(10), CartController.getCart()!!.items.map { it.item.id })
        assertEquals(2, ShopsController.getSelected(main)?.id)
    }

    @Test
    fun deliveryChargeFreeAtThresholdElseBasePlusEachStartedKmAndNullWhenUnknown() {
        val main = openShop(1) // threshold 300, charge 30, base 2 km, 10 per km
        AddressController.setSelected(northOfShop(4.3))
        // At 300 delivery is free. At 299 and 4.3 km it costs 30 plus 3 started km beyond 2, times
        // 10, which is 60.
        assertEquals(0f, CartController.getDeliveryCharge(main, 300f))
        assertEquals(60f, CartController.getDeliveryCharge(main, 299f))
        AddressController.setSelected(northOfShop(1.5))
        // 1.5 km lies within the base 2 km, so only the charge of 30 applies.
        assertEquals(30f, CartController.getDeliveryCharge(main, 299f))
        AddressController.setSelected(northOfShop(1.5, lat = null))
        // An address without a latitude gives no charge at all, null rather than 0.
        assertNull(CartController.getDeliveryCharge(main, 299f))
        AddressController.setSelected(northOfShop(4.3))
        // The base distance must be cleared on both the shop and the chain before the charge
        // becomes null.
        ShopsController.getSelected(main)!!.deliveryBaseKm = null
        ShopsController.getChain(main)!!.deliveryBaseKm = null
        assertNull(CartController.getDeliveryCharge(main, 299f))
    }

    @Test
    fun offerUsesTheLowerPercentBelowTheThresholdAndNoneWhenDisabled() {
        val main = openShop(1) // 2% below 500, 5% from 500
        // 400 × 2 % = 8, and 500 × 5 % = 25.
        assertEquals(8f, CartController.getOfferAmount(main, 400f), 0.001f)
        assertEquals(25f, CartController.getOfferAmount(main, 500f), 0.001f)
        ShopsController.setSelected(main, ShopsController.getShop(main, 2))
        // Shop 2 has no offer, so even 600 yields 0.
        assertEquals(0f, CartController.getOfferAmount(main, 600f))
    }

    @Test
    fun availableForSaleNeedsActiveItemAndKnownActiveCategoryCachedFor15Minutes() {
        openShop(1)
        val tomato = item(1, 1)
        assertTrue(tomato.isAvailableForSales)
        // Item 3 is inactive, and item 9 belongs to an inactive category.
        assertFalse(item(3, 1).isAvailableForSales)
        assertFalse(item(9, 4).isAvailableForSales)
        // An item in category 99, which is not among the cached categories, is not for sale.
        assertFalse(Item(1, "Tomato 1kg", 40f, 45f, "", "", null, "", 99, true, true, 1).isAvailableForSales)

        val cache = static<MutableMap<Int, CategoryController.ShopCategories>>(CategoryController::class.java, "mShopCategories")
        val categories = CategoryController.getCategories(1)!!
        // An entry 14 minutes old is still served as the same list object. At 16 minutes
        // getCategories gives null, and with no known category the tomato is no longer for sale.
        cache[1] = CategoryController.ShopCategories(minutesAgo(14), categories)
        assertSame(categories, CategoryController.getCategories(1))
        cache[1] = CategoryController.ShopCategories(minutesAgo(16), categories)
        assertNull(CategoryController.getCategories(1))
        assertFalse(tomato.isAvailableForSales)
    }

    @Test
    fun searchIsCachedFor15MinutesAndAsksForOneKeyAtATime() {
        val main = openShop(1)
        // Each call returns only a cached result. An empty key gives null, and the first miss for
        // "tomato" starts the one request allowed at a time.
        assertNull(ItemController.getCachedSearchResults(main, ""))
        assertNull(ItemController.getCachedSearchResults(main, "tomato"))
        assertNull(ItemController.getCachedSearchResults(main, "milk")) // dropped while "tomato" is asked
        waitUntil("tomato") { ItemController.getCachedSearchResults(main, "tomato") != null }
        settle(500)
        // After tomato's answer lands, milk is still uncached, so the earlier call left nothing
        // pending for it; the wait below depends on a later call asking for it.
        assertNull(ItemController.getCachedSearchResults(main, "milk"))
        waitUntil("milk") { ItemController.getCachedSearchResults(main, "milk") != null }
        // Only item 12 matches "milk".
        assertEquals(listOf(12), ItemController.getCachedSearchResults(main, "milk")!!.map { it.id })

        val cache = static<MutableMap<String, ItemController.SearchResult>>(ItemController::class.java, "mSearchResults")
        val tomatoes = cache.getValue("tomato").products
        // The same 14- and 16-minute backdating as for categories: an expired entry reads as null
        // and is then fetched again.
        cache["tomato"] = ItemController.SearchResult(minutesAgo(14), tomatoes)
        assertSame(tomatoes, ItemController.getCachedSearchResults(main, "tomato"))
        cache["tomato"] = ItemController.SearchResult(minutesAgo(16), tomatoes)
        assertNull(ItemController.getCachedSearchResults(main, "tomato"))
        waitUntil("fresh tomato") { ItemController.getCachedSearchResults(main, "tomato") != null }
    }

    /**
     * Reads a bill label on the cart tab as text.
     */
    private fun MainActivity.bill(id: Int) = window.decorView.text(id)

    @Test
    fun billTakesTheOfferBeforeDeliveryAndRoundsTheDistanceUp() {
        val main = openShop(1)
        main.tab(R.id.navigation_cart)
        CartController.addToCart(main, item(5, 2)) // 140
        CartController.addToCart(main, item(7, 3)) // 160
        settle()
        assertEquals("₹ 300", main.bill(R.id.tvTotal))
        // The offer is 2 % of 300, which is 6, so with no address the bill is 300 − 6 = 294 and
        // the delivery reads as missing.
        assertEquals("₹ 6", main.bill(R.id.tvOffer))
        assertEquals("No address", main.bill(R.id.tvDelivery))
        assertEquals("--", main.bill(R.id.tvDeliveryDistance))
        assertEquals("₹ 294", main.bill(R.id.tvBillTotal))

        AddressController.setSelected(northOfShop(2.3))
        settle()
        assertEquals("₹ 40", main.bill(R.id.tvDelivery)) // charged on 294, under the 300 threshold
        // 2.3 km is shown rounded up to 3 KM, and the bill is 294 + 40 = 334.
        assertEquals("3 KM", main.bill(R.id.tvDeliveryDistance))
        assertEquals("₹ 334", main.bill(R.id.tvBillTotal))

        // 6.5 km rounds up to 7 KM, within the 7 km limit, so no alert. 7.2 km rounds up to 8 KM
        // and shows the alert.
        AddressController.setSelected(northOfShop(6.5))
        settle()
        assertEquals("7 KM", main.bill(R.id.tvDeliveryDistance))
        assertEquals(View.GONE, main.view<View>(R.id.tvDistanceAlert).visibility)
        AddressController.setSelected(northOfShop(7.2))
        settle()
        assertEquals("8 KM", main.bill(R.id.tvDeliveryDistance))
        assertEquals(View.VISIBLE, main.view<View>(R.id.tvDistanceAlert).visibility)
    }

    @Test
    fun billShowsUnknownDeliveryAndHidesTheOfferOnlyForASelectedShopWithoutOffers() {
        val main = openShop(1)
        CartController.addToCart(main, item(1, 1)) // 40
        AddressController.setSelected(northOfShop(1.5))
        ShopsController.getChain(main)!!.deliveryPerKm = null
        ShopsController.getSelected(main)!!.deliveryPerKm = null
        main.tab(R.id.navigation_cart)
        settle()
        // With no per-km rate on either the shop or the chain, the delivery reads Unknown and is
        // left out of the bill: 40 − 0.8 = 39.2.
        assertEquals("Unknown", main.bill(R.id.tvDelivery))
        assertEquals("₹ 39.2", main.bill(R.id.tvBillTotal))

        ShopsController.setSelected(main, ShopsController.getShop(main, 2))
        settle()
        main.tab(R.id.navigation_cart)
        settle()
        // Green Basket gives no offer, so the offer row is hidden and the bill is the plain 40.
        assertEquals(View.GONE, main.view<View>(R.id.rrOffer).visibility)
        assertEquals("₹ 40", main.bill(R.id.tvBillTotal))

        ShopsController.setSelected(main, null)
        settle()
        main.tab(R.id.navigation_cart)
        settle()
        // With no shop selected the offer row stays visible and shows ₹ 0.
        assertEquals(View.VISIBLE, main.view<View>(R.id.rrOffer).visibility)
        assertEquals("₹ 0", main.bill(R.id.tvOffer))
    }
}
