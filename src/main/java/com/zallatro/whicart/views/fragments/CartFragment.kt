/*
 * Runs the cart screen, which shows the cart items, the saved addresses, a bill breakdown and
 * buttons to place an order or add an address. While started, the fragment is registered with
 * CartController and AddressController. Their dataChanged callbacks are moved onto the UI thread
 * and refresh either the address list or the cart, and both paths end by recomputing the bill in
 * loadCartDetails. The bill starts from the cart total, subtracts an offer when the selected shop
 * allows one, then adds a delivery charge. onCreateView must run before any refresh, because every
 * helper reads mView and the adapters it sets up.
 */
package com.zallatro.whicart.views.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.AddressController
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.CartController
import com.zallatro.whicart.controllers.OrderController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.controllers.UserController
import com.zallatro.whicart.utils.Address
import com.zallatro.whicart.utils.Cart
import com.zallatro.whicart.utils.WhicartConst
import com.zallatro.whicart.utils.amountFormat
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.dialogs.AddressDialog
import com.zallatro.whicart.views.dialogs.OrderPreviewDialog

import kotlin.math.ceil

/**
 * Acts as a BaseController.Listener, and the type of the sender decides which half of the screen
 * is refreshed.
 */
class CartFragment : Fragment(), BaseController.Listener {

    /**
     * Latest cart from CartController, set only in cartDataChanged, so it stays null until the
     * first cart notification arrives.
     */
    var mCart: Cart? = null
    /**
     * A fresh copy of AddressController.addressList is taken on each address notification.
     */
    var mAddressList: MutableList<Address> = ArrayList()

    /**
     * Root view assigned in onCreateView, from which the listeners and the refresh methods look up
     * their widgets.
     */
    lateinit var mView: View

    private lateinit var mCartItemsAdapter: CartItemsAdapter
    private lateinit var mAddressListAdapter: AddressListAdapter

    companion object {
        @JvmStatic
        fun newInstance() =
            CartFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    /**
     * mView has to be assigned before the setup calls below, since each of them finds its widgets
     * through it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_cart, container, false)
        mView = view

        setUpCartItemsList()
        setUpAddressList()
        setUpListeners()

        view.findViewById<TextView>(R.id.btApply).setOnClickListener {
            Toast.makeText(context, "Invalid coupon code!", Toast.LENGTH_SHORT).show()
        }

        return view
    }

    private fun setUpListeners() {
        // Setup place order button
        mView.findViewById<TextView>(R.id.btPlaceOrder).setOnClickListener { view ->
            val activity = view.context as? BaseActivity

            // The checks run in a fixed order (cart present, address selected, shop open, user
            // logged in), and only the first failing one is reported. The later !! calls rely on
            // the earlier branches having checked both values for null.
            if(activity != null) {
                if(mCart == null) {
                    Snackbar.make(view, "Add items in cart to place your order", Snackbar.LENGTH_SHORT).show()
                } else if (AddressController.selected() == null) {
                    Snackbar.make(view, "Select an address to place your order", Snackbar.LENGTH_SHORT).show()
                } else if(!ShopsController.isOpened(activity)){
                    Snackbar.make(view, "The delivery service has been closed for the day. Please try again tomorrow.", Snackbar.LENGTH_SHORT).show()
                } else if(UserController.isNotLoggedIn()){
                    // When logged out, the prepared preview dialog is handed to
                    // UserController.login instead of being shown here.
                    UserController.login(activity, OrderPreviewDialog(activity, mCart!!, AddressController.selected()!!))
                } else {
                    OrderController.showOrderPreviewDialog(activity, mCart!!, AddressController.selected()!!)
                }
            }
        }

        // Setup Add new address button
        mView.findViewById<View>(R.id.btAddAddress).setOnClickListener { view ->
            val activity = view.context as? BaseActivity
            if(activity != null) {
                // Adding an address uses the same login gate as placing an order, passing an
                // AddressDialog to the login call.
                if(UserController.isNotLoggedIn()){
                    UserController.login(activity, AddressDialog(activity))
                } else{
                    AddressController.showAddAddressDialog(activity)
                }
            }
        }
    }


    override fun onStart() {
        super.onStart()
        // Listeners are registered only between onStart and onStop, so a stopped fragment receives
        // no refreshes and has to catch up through the next notification.
        CartController.addListener(this, false)
        AddressController.addListener(this, false)
    }

    override fun onStop() {
        super.onStop()
        CartController.removeListener(this)
        AddressController.removeListener(this)
    }

    @SuppressLint("SetTextI18n")
    private fun loadCartDetails() {
        val activity = context as? BaseActivity
        if(activity!=null){

            // Worked example: a cart total of 500 with an offer of 50 gives 450. A delivery charge
            // of 30, computed on that 450, makes the bill 480. tvTotal still shows the original
            // 500.
            var total = mCart?.totalPrice ?: 0F

            mView.findViewById<AppCompatTextView>(R.id.tvTotal).text = amountFormat(total, activity)

            val selectedShop = ShopsController.getSelected(activity)

            // The offer row is hidden only when a shop is selected and has offers disabled, so it
            // also shows when no shop is selected.
            if(selectedShop!=null && !selectedShop.offerEnabled){
                mView.findViewById<RelativeLayout>(R.id.rrOffer).visibility = View.GONE
            }
            else {
                mView.findViewById<RelativeLayout>(R.id.rrOffer).visibility = View.VISIBLE
                val offerAmount = CartController.getOfferAmount(activity, total)
                mView.findViewById<AppCompatTextView>(R.id.tvOffer).text = amountFormat(offerAmount, context)
                total -= offerAmount
            }

            // The delivery charge is computed on the total after the offer has been subtracted.
            total += loadCartDetailsDeliveryCharge(total)

            val distanceToShop = AddressController.getDistanceToSelectedShop(activity)?: 0.0
            // Rounds up, so 2.1 km becomes 3. A missing distance falls back to 0.0, which becomes
            // 0 and is displayed as "--".
            val distanceToShopInInt = ceil(distanceToShop).toInt()

            mView.findViewById<AppCompatTextView>(R.id.tvDeliveryDistance).text = if(distanceToShopInInt==0) "--" else "$distanceToShopInInt KM"

            // The comparison uses the rounded-up distance: with a maximum of 5.0, a distance of
            // 5.2 km becomes 6 and triggers the alert.
            if(WhicartConst.MAX_DELIVERY_DISTANCE_IN_KM!=null && distanceToShopInInt > WhicartConst.MAX_DELIVERY_DISTANCE_IN_KM!!) {
                mView.findViewById<TextView>(R.id.tvDistanceAlert).text = "We will deliver only up to " + WhicartConst.MAX_DELIVERY_DISTANCE_IN_KM!!.toInt() + "KM from the shop"
                mView.findViewById<TextView>(R.id.tvDistanceAlert).visibility = View.VISIBLE
            }
            else {
                mView.findViewById<TextView>(R.id.tvDistanceAlert).visibility = View.GONE
            }

            mView.findViewById<AppCompatTextView>(R.id.tvBillTotal).text = amountFormat(total, activity)
            mView.findViewById<TextView>(R.id.tvTotalAmount).text = amountFormat(total, activity)

        }
    }

    @SuppressLint("SetTextI18n")
    private fun loadCartDetailsDeliveryCharge(total: Float): Float {
        val activity = context as? BaseActivity
        if(activity!=null){
            val selectedAddress = AddressController.selected()
            if(selectedAddress?.lat != null && selectedAddress?.lng != null){
                val deliveryCharge = CartController.getDeliveryCharge(activity, total)
                return if(deliveryCharge == null) {
                    mView.findViewById<AppCompatTextView>(R.id.tvDelivery).text="Unknown"
                    0F
                } else {
                    mView.findViewById<AppCompatTextView>(R.id.tvDelivery).text=amountFormat(deliveryCharge, context)
                    deliveryCharge
                }
            }
            else {
                mView.findViewById<AppCompatTextView>(R.id.tvDelivery).text="No address"
            }
        }

        return 0F
    }

    private fun setUpCartItemsList() {
        mCartItemsAdapter = CartItemsAdapter()
        mView.findViewById<RecyclerView>(R.id.rvCartItems).adapter = mCartItemsAdapter
    }


    private fun setUpAddressList(){
        val activity = context as? BaseActivity
        if(activity!=null){
            mAddressListAdapter = AddressListAdapter(this, activity)
            mView.findViewById<RecyclerView>(R.id.rvAddressList).adapter = mAddressListAdapter
        }
    }

    /**
     * Callbacks may arrive off the main thread, so the work is posted with runOnUiThread. An
     * address change also reloads the bill because the distance and delivery charge depend on the
     * selected address, while cartDataChanged reloads the bill itself.
     */
    override fun dataChanged(sender: BaseController, code: Int) {
        val activity = context as? BaseActivity

        if(activity!=null){
            activity.runOnUiThread {
                if(sender is AddressController){
                    addressDataChanged()
                    loadCartDetails()
                } else {
                    cartDataChanged()
                }
            }
        }
    }

    private fun addressDataChanged() {

        val activity = context as? BaseActivity
        if(activity!=null){
            activity.runOnUiThread {
                // toMutableList makes a new list, so later changes in the controller appear here
                // only after the next notification.
                mAddressList = AddressController.addressList.toMutableList()

                // With no addresses, the list is swapped for the add-address button; otherwise the
                // list is shown and the button is hidden.
                if(mAddressList.isEmpty()){
                    view!!.findViewById<RecyclerView>(R.id.rvAddressList).visibility = View.GONE
                    view!!.findViewById<View>(R.id.btAddAddress).visibility = View.VISIBLE
                } else {
                    view!!.findViewById<RecyclerView>(R.id.rvAddressList).visibility = View.VISIBLE
                    view!!.findViewById<View>(R.id.btAddAddress).visibility = View.GONE
                }

                mAddressListAdapter.notifyDataSetChanged()
            }
        }

    }


    @SuppressLint("SetTextI18n")
    private fun cartDataChanged() {
        mCart = CartController.getCart()

        // A null cart and a cart with no items both show the empty state.
        if(mCart!=null && mCart!!.items.isNotEmpty()) {
            mView.findViewById<LinearLayout>(R.id.llCartEmpty).visibility = View.GONE
            mView.findViewById<View>(R.id.viewCartDetails).visibility = View.VISIBLE
            mCart = CartController.getCart()
            mCartItemsAdapter.setData(mCart!!.items)
            loadCartDetails()
        }
        else {
            mView.findViewById<LinearLayout>(R.id.llCartEmpty).visibility = View.VISIBLE
            mView.findViewById<View>(R.id.viewCartDetails).visibility = View.GONE
            mCartItemsAdapter.setData(emptyList())
            // The bill is still recomputed in the empty state so that the totals reflect the
            // emptied cart instead of the previous one.
            loadCartDetails()
        }
    }
}
