/*
 * Shows the shop home screen: the selected shop's name, a change-shop button and a list of
 * categories backed by CategoryListAdapter. onCreateView builds the list and header once, and
 * listeners on CategoryController, CartController and ShopsController are registered only between
 * onResume and onPause. Each controller callback in dataChanged is routed to the UI thread, where
 * it reloads categories, refreshes all rows, or refreshes the first row and the shop header.
 */
package com.zallatro.whicart.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.CartController
import com.zallatro.whicart.controllers.CategoryController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.utils.Item
import com.zallatro.whicart.views.activities.BaseActivity

class ShopHomeFragment : Fragment(), BaseController.Listener, CartController.Listener {
    /**
     * Assigned in onCreateView, which runs before onResume registers any listener, so callbacks
     * never see it uninitialised.
     */
    private lateinit var mCategoryListAdapter: CategoryListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The header is filled from the inflated view here because Fragment.view stays null until
        // onCreateView returns.
        val view = inflater.inflate(R.layout.fragment_shop_home, container, false)
        setUpCategories(view)
        setSelectedShopName(view)
        setListeners(view)
        return view
    }

    private fun setListeners(view: View) {
        // Passes null as the selected shop for the hosting activity; taps are ignored when the
        // context is not a BaseActivity.
        view.findViewById<AppCompatTextView>(R.id.btChangeShop).setOnClickListener {
            (it.context as? BaseActivity)?.let { activity ->
                ShopsController.setSelected(activity, null)
            }
        }
    }

    private fun setUpCategories(view: View) {
        mCategoryListAdapter = CategoryListAdapter()
        view.findViewById<RecyclerView>(R.id.rvCategoryList).apply {
            isNestedScrollingEnabled = false
            isFocusable = false
            adapter = mCategoryListAdapter
        }
    }

    /**
     * Unregisters from the same three controllers that onResume registers with, so a paused
     * fragment gets no callbacks.
     */
    override fun onPause() {
        super.onPause()

        CategoryController.removeListener(this)
        CartController.removeListener(this)
        ShopsController.removeListener(this)
    }

    override fun onResume() {
        super.onResume()

        CategoryController.addListener(this, false)
        CartController.addListener(this, true)
        ShopsController.addListener(this, true)
    }

    /**
     * If the fragment is detached and its context is not a BaseActivity, the whole update is
     * dropped.
     */
    override fun dataChanged(sender: BaseController, code: Int) {
        (context as? BaseActivity)?.runOnUiThread {
            when (sender) {
                is CategoryController -> {
                    (context as? BaseActivity)?.let {
                        // Categories are fetched again and handed to the adapter as a whole list.
                        CategoryController.getCategories(it).apply {
                            mCategoryListAdapter.setData(this)
                        }
                    }
                }
                is CartController -> {
                    mCategoryListAdapter.notifyDataSetChanged()
                }
                is ShopsController -> {
                    // Only the first row and the header change when the shop changes.
                    mCategoryListAdapter.notifyItemChanged(0)
                    // Uses the default argument, the fragment's current view, and does nothing if
                    // that view is null.
                    setSelectedShopName()
                }
            }
        }
    }

    /**
     * Leaves the header untouched when no shop is selected. The button is hidden for zero or one
     * shops, so one shop gives GONE and two give VISIBLE.
     */
    private fun setSelectedShopName(fragmentView: View? = view) {
        fragmentView?.let { view ->
            (view.context as? BaseActivity)?.let { activity ->
                ShopsController.getSelected(activity)?.let { shop ->
                    view.findViewById<AppCompatTextView>(R.id.tvShopName).text = shop.name
                    if (ShopsController.getShops(activity).size <= 1) {
                        view.findViewById<AppCompatTextView>(R.id.btChangeShop).visibility = View.GONE
                    } else {
                        view.findViewById<AppCompatTextView>(R.id.btChangeShop).visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    override fun cartDataChanged(item: Item) {
            mCategoryListAdapter.notifyCartChanged(item)
    }

    companion object {
        @JvmStatic
        fun newInstance() =
                ShopHomeFragment().apply {
                    arguments = Bundle().apply {  }
                }
    }
}
