/*
 * Hosts the main shopping screen, swapping one of six fragments into a single content frame as the
 * bottom navigation bar is used or as shop, cart, order and city data change. The companion's
 * mOpenFragment records which fragment is showing; onStart uses it to restore the screen and tab.
 * While resumed, the activity listens to four controllers, and dataChanged turns their
 * notifications into a new home-tab fragment, updated cart and profile badges, or a new toolbar
 * title. Which home-tab fragment appears is decided in one place, from whether the chain is open
 * and how many shops it has.
 */
package com.zallatro.whicart.views.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.AddressController
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.CartController
import com.zallatro.whicart.controllers.CategoryController
import com.zallatro.whicart.controllers.CityController
import com.zallatro.whicart.controllers.OrderController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.views.dialogs.AddressDialog
import com.zallatro.whicart.views.dialogs.CityListDialog
import com.zallatro.whicart.views.fragments.CartFragment
import com.zallatro.whicart.views.fragments.ProfileFragment
import com.zallatro.whicart.views.fragments.SearchFragment
import com.zallatro.whicart.views.fragments.ShopClosedFragment
import com.zallatro.whicart.views.fragments.ShopHomeFragment
import com.zallatro.whicart.views.fragments.ShopListFragment

class MainActivity : BaseActivity(false), BaseController.Listener {
    companion object {
        /**
         * These codes are the only values mOpenFragment takes, and onStart and onBackPressed
         * branch on them.
         */
        const val SHOP_LIST = 1
        const val SHOP_HOME = 2
        const val SHOP_CLOSED = 3
        const val CART = 4
        const val PROFILE = 5
        const val SEARCH = 6

        /**
         * It lives in the companion, so it outlasts any one activity instance while the process
         * runs, and a new MainActivity reopens the last screen instead of always starting at the
         * shop list.
         */
        var mOpenFragment = SHOP_LIST
    }

    private var fm = supportFragmentManager
    private lateinit var mShopListFragment: ShopListFragment
    private lateinit var mShopHomeFragment: ShopHomeFragment
    private lateinit var mShopClosedFragment: ShopClosedFragment
    private lateinit var mCartFragment: CartFragment
    private lateinit var mProfileFragment: ProfileFragment
    private lateinit var mSearchFragment: SearchFragment
    /**
     * Both badges are created once in onCreate and are then only shown, hidden or renumbered by
     * the badge helpers below.
     */
    private lateinit var mCartCountBadge: BadgeDrawable
    private lateinit var mProfileCountBadge: BadgeDrawable

    /**
     * Returning true lets the bottom bar mark the tapped item as checked, and returning false for
     * any other id leaves the selection as it was.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                // The home tab has no fixed fragment: the shop state decides between the list, the
                // home and the closed screen.
                handleHomeFragmentPressed()
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_cart -> {
                mOpenFragment = CART
                setContentView(mCartFragment)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_profile -> {
                mOpenFragment = PROFILE
                setContentView(mProfileFragment)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_search -> {
                mOpenFragment = SEARCH
                setContentView(mSearchFragment)
                return@OnNavigationItemSelectedListener true
            }
        }
        return@OnNavigationItemSelectedListener false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<BottomNavigationView>(R.id.nvHome).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        mCartCountBadge = findViewById<BottomNavigationView>(R.id.nvHome).getOrCreateBadge(R.id.navigation_cart)
        mProfileCountBadge = findViewById<BottomNavigationView>(R.id.nvHome).getOrCreateBadge(R.id.navigation_profile)

        // The fragments must exist before onStart runs, because onStart replaces the content with
        // one of them.
        createFragmentObjects()
    }

    override fun onRestart() {
        super.onRestart()
        // onRestart runs only when the activity comes back from being stopped, so the chain
        // details are refreshed on return but not on first launch.
        ShopsController.refreshChainDetails(this)
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the activity becomes visible, re-showing the recorded fragment and
        // checking its tab to match.
        when(mOpenFragment) {
            SHOP_LIST -> setContentView(mShopListFragment, R.id.navigation_home)
            SHOP_HOME -> setContentView(mShopHomeFragment, R.id.navigation_home)
            SHOP_CLOSED -> setContentView(mShopClosedFragment, R.id.navigation_home)
            CART -> setContentView(mCartFragment, R.id.navigation_cart)
            PROFILE -> setContentView(mProfileFragment, R.id.navigation_profile)
            SEARCH -> setContentView(mSearchFragment, R.id.navigation_search)
        }
        AddressController.refreshAddressFromServer(this)
        OrderController.refreshOrdersFromServer(this)
    }

    override fun onResume() {
        super.onResume()
        // Listeners are registered only between onResume and onPause, so dataChanged is called
        // only while the activity is in the foreground.
        ShopsController.addListener(this, false)
        CartController.addListener(this, false)
        OrderController.addListener(this, false)
        CityController.addListener(this, false)
    }

    override fun onPause() {
        super.onPause()
        ShopsController.removeListener(this)
        CartController.removeListener(this)
        CityController.removeListener(this)
        OrderController.removeListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LocationPickerActivity.LOCATION_REQUEST_CODE &&
                resultCode == Activity.RESULT_OK) {
            // Missing latitude or longitude extras fall back to 0.0.
            if (mOpenDialog != null && mOpenDialog is AddressDialog) {
                (mOpenDialog as AddressDialog).setSelectedGpsLocation(
                    data!!.extras!!.getDouble(LocationPickerActivity.LOCATION_LAT, 0.0),
                    data.extras!!.getDouble(LocationPickerActivity.LOCATION_LONG, 0.0)
                )
            }
        }
    }

    override fun onBackPressed() {
        when(mOpenFragment) {
            // From cart or profile, back returns to the home tab instead of leaving, while search
            // falls through to the default behaviour.
            CART, PROFILE -> {
                openShopListOrHomeFragment()
            }
            SHOP_HOME -> {
                if (ShopsController.isMultipleShopAvailable(this)) {
                    // With several shops, back clears the chosen shop and is consumed here, and
                    // the activity is not closed.
                    ShopsController.setSelected(this, null)
                    return
                }
                super.onBackPressed()
            }
            else -> super.onBackPressed()
        }
    }

    private fun createFragmentObjects() {
        mShopListFragment = ShopListFragment.newInstance()
        mShopHomeFragment = ShopHomeFragment.newInstance()
        mShopClosedFragment = ShopClosedFragment.newInstance()
        mCartFragment = CartFragment.newInstance()
        mProfileFragment = ProfileFragment.newInstance()
        mSearchFragment = SearchFragment.newInstance()
    }

    private fun handleHomeFragmentPressed() {
        // Tapping home while a shop's home is already open clears the selection, but only when
        // there is more than one shop to go back to.
        if (mOpenFragment == SHOP_HOME) {
            if (ShopsController.isMultipleShopAvailable(this)) {
                ShopsController.setSelected(this, null)
            }
        }
        openShopListOrHomeFragment()
    }

    private fun openShopListOrHomeFragment() {
        val selected = ShopsController.getSelected(this)
        val chain = ShopsController.getChain(this)

        // A closed chain wins over everything else. For example, with no shop selected and three
        // shops the list is shown, with one shop the home is shown, and with a null chain the
        // count is 0 so the home is shown too, because isOpen then compares as null, not false.
        if (chain?.isOpen == false) {
            mOpenFragment = SHOP_CLOSED
            setContentView(mShopClosedFragment, R.id.navigation_home)
        } else if (selected == null && (chain?.shops?.size ?: 0) > 1) {
            mOpenFragment = SHOP_LIST
            setContentView(mShopListFragment, R.id.navigation_home)
        } else {
            // Categories are refreshed only when the shop home is about to be shown.
            CategoryController.refreshCategoriesFromServer(this)
            mOpenFragment = SHOP_HOME
            setContentView(mShopHomeFragment, R.id.navigation_home)
        }
    }

    private fun setContentView(fragment: Fragment) {
        val transaction = fm.beginTransaction()
        // replace removes whatever fragment occupied flContent, so only one of the six is ever
        // attached there.
        transaction.replace(R.id.flContent, fragment)
        transaction.commit()
    }

    private fun setContentView(fragment: Fragment, selectedItem: Int) {
        // These calls do not come from a tap, so the matching tab is checked here to keep the bar
        // in step with the content.
        findViewById<BottomNavigationView>(R.id.nvHome).menu.findItem(selectedItem).isChecked = true
        setContentView(fragment)
    }

    /**
     * ShopsController's CODE_SELECT_SHOP and CODE_SHOP_TYPE always re-route the home tab. Any
     * other code does so only while a home-tab fragment is showing, so the cart, profile or search
     * tabs are not replaced.
     */
    override fun dataChanged(sender: BaseController, code: Int) {
        if (sender is ShopsController) {
            if (code == ShopsController.CODE_SELECT_SHOP ||
                code == ShopsController.CODE_SHOP_TYPE ||
                mOpenFragment == SHOP_LIST ||
                mOpenFragment == SHOP_HOME ||
                mOpenFragment == SHOP_CLOSED) {
                openShopListOrHomeFragment()
            }
        }
        else if (sender is CartController) {
            setCartItemsBadge()
        }
        else if (sender is OrderController) {
            setActiveOrdersBadge()
        } else if (sender is CityController) {
            setupCitiesSpinnerOnHeader()
        }
    }

    private fun setCartItemsBadge() {
        val items = CartController.getCartItemsCount()
        // With zero items, the badge is hidden and its number cleared, so no stale count shows
        // when it appears again.
        if (items > 0) {
            mCartCountBadge.isVisible = true
            mCartCountBadge.number = items
        } else {
            mCartCountBadge.isVisible = false
            mCartCountBadge.clearNumber()
        }
    }

    private fun setActiveOrdersBadge() {
        val activeItems = OrderController.getActiveOrderCount()
        if (activeItems > 0) {
            mProfileCountBadge.isVisible = true
            mProfileCountBadge.number = activeItems
        } else {
            mProfileCountBadge.isVisible = false
            mProfileCountBadge.clearNumber()
        }
    }

    private fun setupCitiesSpinnerOnHeader() {
        // A null cached list is treated as empty, so with no cities or only one, the title is just
        // the app name and the toolbar is not clickable.
        val data = CityController.getCachedCityList(this) ?: listOf()
        val city = CityController.selectedCity
        if (data.size <= 1) {
            supportActionBar?.setTitle(getString(R.string.app_name))
            supportActionBar?.setLogo(null)
            findViewById<Toolbar>(R.id.toolbar).setOnClickListener(null)
        } else {
            supportActionBar?.setLogo(R.drawable.ic_location_24_white)
            // The city name follows the location logo with two leading spaces, and when no city is
            // selected the app name takes its place.
            val cityText = "  ${city?.name?: getString(R.string.app_name)}"
            supportActionBar?.setTitle(cityText)
            findViewById<Toolbar>(R.id.toolbar).setOnClickListener {
                // A tap on the toolbar opens the city picker only when there is more than one city
                // to choose from.
                CityListDialog(this).show()
            }
        }
    }
}
