/*
 * Shows every shop in a RecyclerView backed by ShopListAdapter. The adapter is created in
 * onCreateView. While the fragment is resumed it listens to ShopsController, and each change
 * replaces the adapter's data with the controller's current shop list on the UI thread.
 */
package com.zallatro.whicart.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.adapters.ShopListAdapter

class ShopListFragment : Fragment(), BaseController.Listener {
    /**
     * Set in onCreateView before onResume adds the listener, so dataChanged can use it safely.
     */
    private lateinit var mShopsListAdapter: ShopListAdapter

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
        val view = inflater.inflate(R.layout.fragment_shop_list, container, false)
        setupShopsList(view)
        return view
    }

    private fun setupShopsList(view: View) {
        mShopsListAdapter = ShopListAdapter()
        view.findViewById<RecyclerView>(R.id.rvShopList).apply {
            isNestedScrollingEnabled = false
            isFocusable = false
            adapter = mShopsListAdapter
        }
    }

    /**
     * Removing the listener here pairs with adding it in onResume, so callbacks arrive only while
     * the fragment is resumed.
     */
    override fun onPause() {
        super.onPause()

        ShopsController.removeListener(this)
    }

    override fun onResume() {
        super.onResume()

        ShopsController.addListener(this, false)
    }

    /**
     * Callbacks from any sender other than ShopsController are ignored, and they are dropped when
     * the context is not a BaseActivity.
     */
    override fun dataChanged(sender: BaseController, code: Int) {
        when (sender) {
            is ShopsController -> {
                (context as? BaseActivity)?.let { activity ->
                    activity.runOnUiThread {
                        // The full shop list is fetched and passed to setData on every change
                        // rather than updating single rows.
                        ShopsController.getShops(activity).apply {
                            mShopsListAdapter.setData(this)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Attaches an empty argument Bundle, which onCreate reads without taking any values from
         * it.
         */
        @JvmStatic
        fun newInstance() =
                ShopListFragment().apply {
                    arguments = Bundle().apply { }
                }
    }
}
