/*
 * Shown when the shop is closed, with a reload button that asks ShopsController to refresh the
 * chain details. Tapping it swaps the button for a reloading message. The next ShopsController
 * change notification swaps them back, whatever the outcome. The fragment listens only between
 * onResume and onPause.
 */
package com.zallatro.whicart.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.views.activities.BaseActivity

class ShopClosedFragment : Fragment(), BaseController.Listener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mView = inflater.inflate(R.layout.fragment_shop_closed, container, false)

        //********************************************_Set Up_****************************************************//
        setupListeners(mView)

        return mView
    }

    private fun setupListeners(view: View) {
        // If the tapped view's context is not a BaseActivity, the tap neither changes the views
        // nor requests a refresh.
        view.findViewById<AppCompatTextView>(R.id.btReload).setOnClickListener {
            (it.context as? BaseActivity)?.let { context ->
                requireView().findViewById<AppCompatTextView>(R.id.btReload).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.tvReloadingMessage).visibility = View.VISIBLE
                ShopsController.refreshChainDetails(context)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        ShopsController.removeListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Unlike the other listeners here, this one is registered with true as the second
        // argument.
        ShopsController.addListener(this, true)
    }

    /**
     * Any ShopsController notification, whatever its code, restores the reload button. The change
     * runs on the UI thread because it touches views.
     */
    override fun dataChanged(sender: BaseController, code: Int) {
        when (sender) {
            is ShopsController -> {
                (context as? BaseActivity)?.runOnUiThread {
                    requireView().findViewById<AppCompatTextView>(R.id.btReload).visibility = View.VISIBLE
                    requireView().findViewById<AppCompatTextView>(R.id.tvReloadingMessage).visibility = View.GONE
                }
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): ShopClosedFragment {
            val fragment = ShopClosedFragment()
            val args = Bundle()

            fragment.arguments = args
            return fragment
        }
    }
}
