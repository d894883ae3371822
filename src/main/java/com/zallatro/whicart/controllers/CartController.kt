/*
 * Keeps one in-memory shopping cart in step with the server and with the screens that show it. The
 * cart is loaded from the server into mCart, and the addToCart and reduceFromCart overloads all
 * end in a full-argument version that edits it and then notifies registered listeners. Adding an
 * item from a shop other than the cart's current shop first asks the user to clear the cart.
 * syncCartForOrder sends item ids and quantities to the server and replaces mCart with the
 * server's reply. Delivery charge and offer amount are computed from the selected shop's settings.
 */
package com.zallatro.whicart.controllers

import android.view.View
import android.widget.Toast
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.zallatro.whicart.server.ApiCallback
import com.zallatro.whicart.server.ApiService
import com.zallatro.whicart.server.BaseResponseModel
import com.zallatro.whicart.server.CartCreateReqModel
import com.zallatro.whicart.server.CartCreateReqModelItem
import com.zallatro.whicart.server.CartResponseModel
import com.zallatro.whicart.server.CartsResponseModel
import com.zallatro.whicart.utils.Cart
import com.zallatro.whicart.utils.CartItem
import com.zallatro.whicart.utils.Item
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.dialogs.ConfirmDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlin.math.ceil

object CartController : BaseController() {

    /**
     * A null value means there is no cart: the getters treat it as empty, and addToCart creates a
     * new Cart when it needs one.
     */
    private var mCart: Cart? = null

    /**
     * Listeners of this type get the changed item through cartDataChanged; other BaseController
     * listeners get dataChanged with CODE_DEFAULT instead.
     */
    interface Listener : BaseController.Listener {
        fun cartDataChanged(item: Item)
    }

    fun init(activity: BaseActivity) {
        loadCartFromServer(activity)
    }

    fun refreshCartFromServer(activity: BaseActivity) {
        loadCartFromServer(activity)
    }

    fun addToCart(view: View, item: Item) {
        // Does nothing unless the view's context is a BaseActivity.
        if (view.context is BaseActivity)
            addToCart(view.context as BaseActivity, item)
    }

    fun addToCart(activity: BaseActivity, item: Item) {
        // Items not available for sale are ignored; otherwise one unit is added.
        if (item.isAvailableForSales)
            addToCart(activity, item, 1f)
    }

    fun addToCart(activity: BaseActivity, item: Item, qty: Float) {
        // The line price defaults to unit price times quantity, so a price of 40 and qty 2 gives
        // 80; this throws if item.price is null.
        addToCart(activity, item, qty, item.price!! * qty, 0f, 0f)
    }

    fun addToCart(activity: BaseActivity, item: Item, qty: Float, price: Float, tax: Float, discount: Float) {
        if (mCart == null) {
            mCart = Cart()
        }

        // Check alternative shop is selected or not
        // If yes change the other shop details and set initial cart list
        // Else add the new item to existing cart list

        if (mCart!!.items.isNotEmpty() && mCart!!.items!![0].item!!.shopId != item.shopId) {
            // The cart holds items from one shop, judged by the first item's shopId. On a mismatch
            // nothing is added now, and the add is replayed only if the user confirms the dialog.
            confirmCartClear(activity, mCart!!.items!![0].item!!.shopId, item, qty, price, tax, discount)
        } else {

            // Matches an existing line by Item equality, not by id.
            var i: CartItem? = mCart!!.items.firstOrNull { x -> x.item == item }

            if (i == null) {
                i = CartItem(
                    0,
                    item = item,
                    quantity = qty,
                    price = price,
                    tax = tax,
                    discount = discount
                )

                mCart!!.items.add(i)
            } else {
                // For an existing line the passed price, tax and discount are not used; the price
                // is recomputed from the unit price, so quantity 2 plus 1 at 40 gives 120.
                i.quantity += qty
                i.price = i.quantity * item.price!!
            }

            notifyAllListeners(item)

            Firebase.analytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART) {
                param(FirebaseAnalytics.Param.ITEM_ID, item.id.toString())
                param(FirebaseAnalytics.Param.ITEM_NAME, item.name!!)
                param(
                    FirebaseAnalytics.Param.ITEM_CATEGORY,
                    CategoryController.getCategory(item.categoryId, item.shopId)?.name ?: "Unspecified"
                )
                param(FirebaseAnalytics.Param.CURRENCY, "INR")
                // Logs the cart line's total price after this add, not the unit price.
                param(
                    FirebaseAnalytics.Param.PRICE, when (i) {
                        null -> price.toString()
                        else -> i.price!!.toString()
                    }
                )
            }
        }
    }

    private fun confirmCartClear(
        activity: BaseActivity, selectedShop: Int, item: Item, qty: Float, price: Float, tax: Float,
        discount: Float
    ) {
        val shopId = item.shopId
        val s1 = ShopsController.getShop(activity, selectedShop)
        val s2 = ShopsController.getShop(activity, shopId)

        // Generic words replace the shop names when a lookup returns null.
        val dialog = ConfirmDialog(activity,
            "You have some items in your cart from ${s1?.name ?: "a different"} shop, " +
                    "Do you want to clear that and switch selected shop to ${s2?.name ?: "new"}?",
            {
                // Clearing first leaves the cart empty, so the addToCart call below takes the
                // plain add path instead of opening another dialog.
                clear()

                // Update new shop details to locally

                ShopsController.setSelected(activity, s2)

                addToCart(activity, item, qty, price, tax, discount)
            },
            {
                // do nothing
            })

        dialog.show()
    }

    fun reduceFromCart(item: Item) {
        reduceFromCart(item, 1f)
    }

    fun reduceFromCart(item: Item, qty: Float) {
        reduceFromCart(item, qty, 0f)
    }

    fun reduceFromCart(item: Item, qty: Float, discount: Float) {
        // If the item is not in the cart, nothing changes and no listener is notified.
        val i = mCart?.items?.firstOrNull { x -> x.item == item }

        i?.let { _i ->
            _i.quantity -= qty

            // The price is recomputed from the remaining quantity. For example, 3 units at 40
            // reduced by 1 leaves 2 units priced at 80.
            _i.price = _i.quantity * item.price!!

            // A quantity of zero or below removes the line, so reducing 1 unit by 2 drops it
            // rather than keeping a negative count.
            if (_i.quantity <= 0) {
                mCart!!.items.remove(_i)
            }

            notifyAllListeners(item)
        }
    }

    fun notifyAllListeners(item: Item) {
        listeners.forEach { l ->
            if (l is Listener)
                l.cartDataChanged(item)
            else
                l.dataChanged(this, CODE_DEFAULT)
        }
    }

    fun getCart(): Cart? = mCart

    fun getCartItem(item: Item): CartItem? = mCart?.items?.firstOrNull { x -> x.item == item }

    fun getCartItemsCount(): Int = mCart?.items?.size ?: 0

    /**
     * Drops the whole cart, including its server data, not just its items.
     */
    fun clear() {
        mCart = null
        notifyAllListeners()
    }

    fun removeCart() {
        clear()
        notifyAllListeners()
    }

    /**
     * The request runs on the io scheduler, and results come back on the main thread, so the Toast
     * and listener callbacks run on the UI thread. If ApiService.get returns null, no request is
     * made.
     */
    private fun loadCartFromServer(activity: BaseActivity) {
        val s = ApiService.get(activity)

        s?.getCartDetails()
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : ApiCallback() {
                override fun success(baseResponse: BaseResponseModel) {
                    // The cast and data!! assume a successful reply always carries a
                    // CartsResponseModel with data; anything else throws.
                    updateCartDetails((baseResponse as CartsResponseModel).data!!)
                }

                override fun error(message: String) {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }
            })
    }

    fun updateCartDetails(carts: List<Cart>) {
        // Only the first cart is kept, and an empty list leaves no cart.
        mCart = carts.firstOrNull()

        notifyAllListeners()
    }

    /**
     * Calls listener.onStarted at once, then onSuccess or onFailed when the request finishes. If
     * ApiService.get returns null, neither of those is called.
     */
    fun syncCartForOrder(activity: BaseActivity, cart: Cart, listener: TaskListener) {
        listener.onStarted()

        // The request holds only item ids and quantities; prices, tax and discounts are not sent.
        val cartCreateReqModel = ArrayList<CartCreateReqModelItem>(cart.items!!.size)

        cart.items.forEach { item ->
            cartCreateReqModel.add(
                CartCreateReqModelItem(
                    id = item.item!!.id!!,
                    quantity = item.quantity
                )
            )
        }

        // Failing to find the shop, for example for an empty cart, only shows a toast and records
        // the exception; the cart request is still sent.
        try {
            // Make the shop of the cart's items the selected one

            val shop = ShopsController.getShop(activity, cart.items.firstOrNull()?.item!!.shopId)
            ShopsController.setSelected(activity, shop!!)
        } catch (e: Exception) {
            Toast.makeText(activity, "Couldn't find shop details", Toast.LENGTH_SHORT).show()
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        val s = ApiService.get(activity)

        s?.createCart(CartCreateReqModel(cartCreateReqModel))
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : ApiCallback() {
                override fun success(baseResponse: BaseResponseModel) {
                    // The server's cart replaces the local one, and listeners are not notified
                    // here.
                    updateCart((baseResponse as CartResponseModel).data)

                    listener.onSuccess()
                }

                override fun error(message: String) {
                    // ignored server's message and taking custom message

                    Toast.makeText(activity, "Sorry, error occurred in our server!", Toast.LENGTH_SHORT).show()

                    listener.onFailed()
                }
            })
    }

    fun updateCart(data: Cart?) {
        mCart = data
    }

    fun isCartEmpty(): Boolean {
        return mCart?.isEmpty() ?: true
    }

    /**
     * Returns 0 once the total reaches the threshold. Otherwise it charges the base fee for the
     * base km plus the per-km fee for each started extra km. For example, base 30, base km 3, per
     * km 10 and a distance of 4.2 give an extraKm of 1.2, which rounds up to 2, so 30 + 20 = 50.
     * Returns null when a setting or the distance is missing.
     */
    fun getDeliveryCharge(activity: BaseActivity, total: Float): Float? {
        if (ShopsController.getDeliveryThreshold(activity) <= total) {
            // Delivery charge waived off
            return 0f
        } else {
            val baseCharge = ShopsController.getDeliveryBaseCharge(activity)
            val baseKm = ShopsController.getDeliveryBaseKm(activity)
            val perKmCharge = ShopsController.getDeliveryPerKmCharge(activity)

            if (baseCharge != null && baseKm != null && perKmCharge != null) {

                // Km to the destination
                AddressController.getDistanceToSelectedShop(activity)?.let {

                    val extraKm = it - baseKm

                    if (extraKm > 0) {
                        // Extra km
                        return baseCharge + ceil(extraKm).toInt() * perKmCharge
                    } else {
                        // Within base km charge
                        return baseCharge
                    }
                }
            }

            // If above parameters are invalid
            return null
        }
    }

    /**
     * Below the threshold the lower-tier percent applies; at or above it the other percent
     * applies. For example, a total of 500, a threshold of 1000 and 5 percent give 25. A missing
     * threshold counts as 0, and a disabled offer or no selected shop gives 0.
     */
    fun getOfferAmount(activity: BaseActivity, total: Float): Float {
        if (ShopsController.getSelected(activity)?.offerEnabled == true) {
            val offerPercentage =
                if ((ShopsController.getSelected(activity)?.offerThreshold ?: 0f) > total)
                    ShopsController.getSelected(activity)?.offerPercentBelowThreshold ?: 0.0f
                else
                    ShopsController.getSelected(activity)?.offerPercentAboveThreshold ?: 0.0f

            return total * offerPercentage / 100
        } else {
            return 0f
        }
    }
}
