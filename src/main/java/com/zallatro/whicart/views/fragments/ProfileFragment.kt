/*
 * Shows the signed-in user's profile menu, with actions to log in or out, call customer care, open
 * order history, share the app and open a feedback form. The views are filled only from
 * dataChanged: UserController changes redraw the login row and header, and OrderController changes
 * redraw the active-order badge. onResume registers with both controllers before asking
 * OrderController to refresh from the server, and onPause unregisters, so updates arrive only
 * while the fragment is resumed. mView is assigned in onCreateView, so setUpViews and setListeners
 * must not run before it.
 */
package com.zallatro.whicart.views.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.OrderController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.controllers.UserController
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.activities.OrdersActivity

class ProfileFragment : Fragment(), BaseController.Listener {

    /**
     * Set in onCreateView and read by setUpViews and the click listeners; reading it before
     * inflation throws for an uninitialized lateinit.
     */
    private lateinit var mView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_profile, container, false)

        //********************************************_Set Up_****************************************************//
        setListeners()

        return mView
    }

    override fun onPause() {
        super.onPause()
        OrderController.removeListener(this)
        UserController.removeListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Listeners are added before the refresh below is requested, so a notification raised by
        // that refresh can reach dataChanged.
        OrderController.addListener(this, false)
        UserController.addListener(this, false)
        (context as? BaseActivity)?.let {
            OrderController.refreshOrdersFromServer(it)
        }
    }

    /**
     * Logged-out state hides order history and shows the app name as the header; logged-in state
     * shows order history and the user's name.
     */
    private fun setUpViews() {
        if (UserController.isNotLoggedIn()) {
            mView.findViewById<LinearLayout>(R.id.llOrderHistory).visibility = View.GONE
            mView.findViewById<TextView>(R.id.tvLogIn).text = "Login"
            mView.findViewById<TextView>(R.id.tvMobile).text = context!!.resources.getString(R.string.app_name)
        } else {
            // When logged in, user must be set, or the `!!` throws here.
            val user = UserController.user!!
            mView.findViewById<LinearLayout>(R.id.llOrderHistory).visibility = View.VISIBLE
            mView.findViewById<TextView>(R.id.tvLogIn).text = "Logout"
            // An empty name falls back to the phone with a country prefix: name "" and phone
            // "9876543210" give "+91 9876543210".
            mView.findViewById<TextView>(R.id.tvMobile).text = if (user.getName() == "") "+91 " + UserController.user!!.phone else user.getName()
        }
    }

    private fun setListeners() {

        // Tapping the row logs in when no one is logged in and logs out otherwise; if the host is
        // not a BaseActivity, the tap does nothing.
        mView.findViewById<LinearLayout>(R.id.llLogin).setOnClickListener {
            (context as? BaseActivity)?.let {
                if (UserController.isNotLoggedIn()) {
                    UserController.login(it, null)
                } else {
                    UserController.logout(context)
                }
            }
        }

        mView.findViewById<LinearLayout>(R.id.llHelp).setOnClickListener {
            (it.context as? BaseActivity)?.let {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${ShopsController.getCustomerCareNumber(it)}")
                startActivity(intent)
            }
        }

        mView.findViewById<LinearLayout>(R.id.llOrderHistory).setOnClickListener {
            val intent = Intent(context, OrdersActivity::class.java)
            startActivity(intent)
        }

        mView.findViewById<LinearLayout>(R.id.llShare).setOnClickListener {
            // Sends a plain-text invitation through any app that accepts ACTION_SEND.
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Hi, " + "\n " + "I was using showcart for shopping, click below link to start using it " +
                    "http://onelink.to/yeej22")
            startActivity(shareIntent)
        }

        mView.findViewById<LinearLayout>(R.id.llFeedbackForm).setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://forms.gle/nRTfLD1Zdqd3kJDb9"))
            startActivity(browserIntent)
        }

    }

    /**
     * A count of 0 hides the badge; 3 shows it with text "3". The text is set in both cases.
     */
    private fun updateActiveOrderCount() {
        val count = OrderController.getActiveOrderCount()
        if (count > 0) {
            requireView().findViewById<TextView>(R.id.tvActiveOrders).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvActiveOrders).visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.tvActiveOrders).text = count.toString()
    }



    /**
     * The change code is ignored; only the sender's type decides which part is redrawn.
     */
    override fun dataChanged(sender: BaseController, code: Int) {
        when (sender) {
            is UserController -> setUpViews()
            is OrderController -> updateActiveOrderCount()
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): ProfileFragment {
            val fragment = ProfileFragment()
            val args = Bundle()

            fragment.arguments = args
            return fragment
        }
    }
}
