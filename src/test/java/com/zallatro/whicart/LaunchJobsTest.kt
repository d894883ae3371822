/*
 * Follows the app from launch through the city and shop screens: SplashActivity's city dialog, the
 * toolbar's city switch, the chain's shop list and shop home, the closed-chain screen and a
 * category's detail page. Each test picks a city, either directly or through the dialog, and
 * builds MainActivity. It then waits, through the private helpers, until the fragment in flContent
 * and its lists hold the expected content, because the chain, categories and banners arrive
 * asynchronously. Activities started by taps are checked through the intent Robolectric records,
 * and are built from that intent when the test goes on inside them.
 */
package com.zallatro.whicart

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import cn.lightsky.infiniteindicator.Page
import com.google.android.material.textfield.TextInputEditText
import com.zallatro.whicart.controllers.CityController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.utils.City
import com.zallatro.whicart.views.activities.CategoryDetailActivity
import com.zallatro.whicart.views.activities.ItemActivity
import com.zallatro.whicart.views.activities.MainActivity
import com.zallatro.whicart.views.activities.SplashActivity
import com.zallatro.whicart.views.dialogs.CityListDialog
import com.zallatro.whicart.views.fragments.ShopClosedFragment
import com.zallatro.whicart.views.fragments.ShopHomeFragment
import com.zallatro.whicart.views.fragments.ShopListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Launch and city, switching city, the chain's shops, the shop home. */
class LaunchJobsTest : AppTestBase() {

    @Test
    fun launchListsCitiesAndPickingOneOpensMain() {
        // resetApp leaves no city selected, so the splash shows the city dialog, which fills with
        // the server's seven cities.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitUntil("city dialog") { ShadowDialog.getLatestDialog() is CityListDialog }
        val dialog = ShadowDialog.getLatestDialog() as CityListDialog
        val list = dialog.findViewById<RecyclerView>(R.id.rvData)
        waitUntil("cities") { list.adapter?.itemCount == 7 }
        assertEquals(View.VISIBLE, dialog.findViewById<RelativeLayout>(R.id.etSearchLayout).visibility)

        // The filter runs as the text changes, and "calicut" matches only Kozhikode, through its
        // second name.
        dialog.findViewById<TextInputEditText>(R.id.etSearch).setText("calicut")
        assertEquals(1, list.adapter?.itemCount)
        assertEquals("Kozhikode", list.row(0).findViewById<TextView>(R.id.tvName).text)
        list.row(0).performClick()

        // The pick starts MainActivity, with Kozhikode selected and its chain of two shops loaded.
        waitUntil("main screen") { shadowOf(splash).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertEquals(1, CityController.selectedCity?.id)
        assertEquals(2, ShopsController.getChain(splash)?.shops?.size)
    }

    @Test
    fun toolbarShowsTheCityAndANewPickReloadsTheChain() {
        val main = openMain(KOZHIKODE)
        // The title is the city name after two spaces.
        waitUntil("city title") { main.supportActionBar?.title == "  Kozhikode" }
        val toolbar = main.view<Toolbar>(R.id.toolbar)
        assertNotNull(toolbar.logo)
        // Tapping the toolbar reopens the city dialog. Picking Kannur replaces the chain with
        // Kannur's, id 2, which is closed.
        toolbar.performClick()

        val dialog = ShadowDialog.getLatestDialog() as CityListDialog
        dialog.findViewById<TextInputEditText>(R.id.etSearch).setText("kannur")
        dialog.findViewById<RecyclerView>(R.id.rvData).row(0).performClick()
        waitUntil("Kannur's chain") { ShopsController.getChain(main)?.id == 2 && main.content() is ShopClosedFragment }
        assertEquals("  Kannur", main.supportActionBar?.title)
    }

    @Test
    fun shopListSelectsAShopAndChangeShopOrBackGoesBackToIt() {
        val main = openMain(KOZHIKODE)
        val row = shopList(main).row(0)
        assertEquals("Fresh Mart", row.text(R.id.tvShopName))
        assertEquals("Groceries, vegetables and fresh meat", row.text(R.id.tvShopDescription))
        assertEquals("Rating: 4/5", row.text(R.id.tvShopRating))
        assertEquals("Delivers in 30 mins", row.text(R.id.tvShopDeliveryTime))
        assertEquals("Shop is open for orders", row.text(R.id.tvShopOpen))

        // Tapping a row selects that shop and shows the shop home. Change shop returns to the
        // list, where the second row opens Green Basket.
        row.performClick()
        assertEquals("Fresh Mart", shopHome(main).requireView().text(R.id.tvShopName))
        shopHome(main).requireView().findViewById<View>(R.id.btChangeShop).performClick()
        shopList(main).row(1).performClick()
        assertEquals("Green Basket", shopHome(main).requireView().text(R.id.tvShopName))
        // Back from the shop home returns to the list and clears the selected shop.
        main.onBackPressed()
        shopList(main)
        assertEquals(null, ShopsController.getSelected(main))
    }

    @Test
    fun closedChainShowsTheClosedScreenWhoseReloadAsksAgain() {
        val main = openMain(KANNUR)
        waitUntil("closed screen") { main.content() is ShopClosedFragment }
        val closed = main.content()!!.requireView()
        // Reload shows the reloading message at once. When the answer comes, the button returns
        // and the message is hidden.
        closed.findViewById<View>(R.id.btReload).performClick()
        assertEquals(View.VISIBLE, closed.findViewById<View>(R.id.tvReloadingMessage).visibility)
        waitUntil("reloaded") { closed.findViewById<View>(R.id.btReload).visibility == View.VISIBLE }
        assertEquals(View.GONE, closed.findViewById<View>(R.id.tvReloadingMessage).visibility)
    }

    @Test
    fun shopHomeShowsCategoriesAndBannersAndSeeAllOpensTheCategory() {
        val main = openMain(KOZHIKODE)
        shopList(main).row(0).performClick()
        val home = shopHome(main)
        val categories = home.requireView().findViewById<RecyclerView>(R.id.rvCategoryList)
        // Fresh Mart has four categories. The first is Vegetables, whose first item row is the
        // tomato.
        waitUntil("categories") { categories.adapter?.itemCount == 4 }
        val vegetables = categories.row(0)
        assertEquals("Vegetables", vegetables.text(R.id.tvCategoryName))
        assertEquals("Tomato 1kg", vegetables.findViewById<RecyclerView>(R.id.rvItemsList).row(0).text(R.id.tvItemName))

        // The top banner titled "Banner 3" opens the item page for product 4.
        banner(home.childFragmentManager.findFragmentById(R.id.topAdBanners)!!, "Banner 3").performClick()
        val item = shadowOf(main).nextStartedActivity
        assertEquals(ItemActivity::class.java.name, item.component?.className)
        assertEquals(4, item.getIntExtra("product_id", -1))
        assertEquals(10, bannerCount(home.childFragmentManager.findFragmentById(R.id.bottomAdBanners)!!))

        // See all opens the detail page for category 1, which lists three items.
        vegetables.findViewById<View>(R.id.btSeeAll).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(1, intent.getIntExtra("category_id", -1))
        val detail = Robolectric.buildActivity(CategoryDetailActivity::class.java, intent).setup().get()
        val items = detail.view<RecyclerView>(R.id.rvItemsList)
        waitUntil("items") { items.adapter?.itemCount == 3 }
        items.row(0).findViewById<View>(R.id.btAddQty).performClick()
        // 40 less Fresh Mart's 2 % offer below its threshold; no address, so no delivery charge yet
        assertEquals("₹ 39.2", detail.view<TextView>(R.id.tvTotalAmount).text.toString())
        assertEquals("1", detail.view<TextView>(R.id.tvCount).text.toString())
        // View cart tells MainActivity to open the cart and finishes the detail page.
        detail.view<View>(R.id.btViewCart).performClick()
        assertEquals(MainActivity.CART, MainActivity.mOpenFragment)
        assertTrue(detail.isFinishing)
    }

    /**
     * Sets the city before setup so that MainActivity loads that city's chain.
     */
    private fun openMain(city: City): MainActivity {
        selectCity(city)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The fragment now shown in MainActivity's content frame, or null.
     */
    private fun MainActivity.content(): Fragment? = supportFragmentManager.findFragmentById(R.id.flContent)

    private fun shopList(main: MainActivity): RecyclerView {
        // Waits until the shop list fragment shows both of Kozhikode's shops.
        waitUntil("shop list") { (main.content() as? ShopListFragment)?.view?.findViewById<RecyclerView>(R.id.rvShopList)?.adapter?.itemCount == 2 }
        return main.content()!!.requireView().findViewById(R.id.rvShopList)
    }

    private fun shopHome(main: MainActivity): Fragment {
        // Waits until the shop home fragment is shown and has its view.
        waitUntil("shop home") { (main.content() as? ShopHomeFragment)?.view != null }
        return main.content()!!
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The indicator's first child is the pager. Its children are the page views the pager has
     * built, each tagged with a Page whose data is the banner title.
     */
    private fun pages(banners: Fragment): List<View> {
        val pager = banners.requireView().findViewById<ViewGroup>(R.id.iiBannerIndicator).getChildAt(0) as ViewGroup
        return (0 until pager.childCount).map { pager.getChildAt(it) }
    }

    private fun bannerCount(banners: Fragment): Int {
        waitUntil("banners") { pages(banners).isNotEmpty() }
        // A ViewPager keeps only some pages as child views, so the total comes from its adapter
        // once at least one page exists.
        return ((banners.requireView().findViewById<ViewGroup>(R.id.iiBannerIndicator).getChildAt(0) as androidx.viewpager.widget.ViewPager).adapter!!.count)
    }

    private fun banner(banners: Fragment, title: String): View {
        // Waits until the page with that title has been built, then returns it so the test can tap
        // it.
        waitUntil("banner $title") { pages(banners).any { (it.tag as Page).data == title } }
        return pages(banners).first { (it.tag as Page).data == title }
    }
}
