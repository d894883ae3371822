/*
 * Shows an order preview and, on confirmation, runs a two-step chain. First it syncs the cart
 * through CartController, and then it places the order through OrderController using the address
 * and the typed note. Each step reports through a TaskListener whose callbacks relabel the single
 * confirm button. The failure callbacks restore and re-enable that button. On success the cart is
 * removed and the preview layout is swapped for a success panel, whose OK button clears the
 * selected shop before dismissing.
 */
package com.zallatro.whicart.views.dialogs

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.CartController
import com.zallatro.whicart.controllers.OrderController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.utils.Address
import com.zallatro.whicart.utils.Cart
import com.zallatro.whicart.views.activities.BaseActivity

class OrderPreviewDialog(activity: BaseActivity, private val mCart: Cart, private val mAddress: Address) : BaseDialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_order_preview)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setClickListeners()
    }

    private fun setClickListeners() {
        findViewById<TextView>(R.id.btCancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.btPlaceOrderConfirm).setOnClickListener {
            // Checks run in order: an empty cart is reported before the shop's opening state is
            // even queried.
            if (mCart.isEmpty())
                Snackbar.make(it, "Cart is empty, Please add items to cart to place order", Snackbar.LENGTH_SHORT).show()
            else if (!ShopsController.isOpened(mActivity))
                Snackbar.make(it, "The delivery service has been closed for the day. Please try again tomorrow.", Snackbar.LENGTH_SHORT).show()
            else {
                // Disabled here to block repeat taps while sync and ordering are in flight; only
                // the two onFailed callbacks turn it back on.
                findViewById<TextView>(R.id.btPlaceOrderConfirm).isEnabled = false
                syncCartForOrder()
            }
        }
        findViewById<TextView>(R.id.btSuccessOk).setOnClickListener {
            ShopsController.setSelected(mActivity, null)
            dismiss()
        }
    }

    private fun syncCartForOrder() {
        CartController.syncCartForOrder(mActivity, mCart, object: BaseController.TaskListener{
            override fun onStarted() {
                findViewById<TextView>(R.id.btPlaceOrderConfirm).text = "Syncing cart..."
            }

            override fun onSuccess() {
                // Ordering starts only after a successful sync, so the server sees the synced
                // cart.
                placeOrder()
            }

            override fun onFailed() {
                mActivity.runOnUiThread {
                    Toast.makeText(mActivity, "Unable to sync cart for placing order", Toast.LENGTH_SHORT).show()
                    findViewById<TextView>(R.id.btPlaceOrderConfirm).text = "PLACE ORDER"
                    findViewById<TextView>(R.id.btPlaceOrderConfirm).isEnabled = true
                }
            }
        })
    }

    internal fun placeOrder() {
        var orderComment = findViewById<TextInputEditText>(R.id.etOrderNote).text.toString()
        // Orders with the cart currently held by CartController rather than mCart. If none is
        // held, no request is made.
        val currentCart = CartController.getCart()
        if (currentCart != null) {
            OrderController.placeOrdersToServer(mActivity, mAddress, currentCart, orderComment, object : BaseController.TaskListener {
                override fun onSuccess() {
                    // The stored cart is dropped before the UI switch, so a later order starts
                    // from no cart.
                    CartController.removeCart()
                    mActivity.runOnUiThread {
                        findViewById<TextView>(R.id.btPlaceOrderConfirm).text = "ORDER PLACED"
                        showSuccessNotification()
                    }
                }

                override fun onFailed() {
                    mActivity.runOnUiThread {
                        Toast.makeText(mActivity, "Order placing failed, please retry again", Toast.LENGTH_SHORT).show()
                        findViewById<TextView>(R.id.btPlaceOrderConfirm).text = "PLACE ORDER"
                        findViewById<TextView>(R.id.btPlaceOrderConfirm).isEnabled = true
                    }
                }

                override fun onStarted() {
                    mActivity.runOnUiThread { findViewById<TextView>(R.id.btPlaceOrderConfirm).text = "Placing order..." }
                }
            })
        }
    }

    internal fun showSuccessNotification() {
        // The two panels share the dialog: hiding the preview and showing the success panel
        // exposes btSuccessOk.
        findViewById<LinearLayout>(R.id.llOrderPreview).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llSuccessNotify).visibility = View.VISIBLE
    }
}
