/*
 * Keeps an in-memory cache of the user's orders loaded from the server and answers queries on it:
 * active orders, lookup by id and display labels for statuses. init and refreshOrdersFromServer
 * both reload the cache, and a successfully placed order reloads it too. Each reload replaces the
 * whole list and then calls notifyAllListeners. The checkout preview and the purchase also log
 * Firebase Analytics events with the cart total in INR.
 */
package com.zallatro.whicart.controllers

import android.widget.Toast

import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.zallatro.whicart.server.ApiCallback
import com.zallatro.whicart.server.ApiService
import com.zallatro.whicart.server.BaseResponseModel
import com.zallatro.whicart.server.OrderReqModel
import com.zallatro.whicart.server.OrdersResponseModel
import com.zallatro.whicart.utils.Address
import com.zallatro.whicart.utils.Cart
import com.zallatro.whicart.utils.Order
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.dialogs.OrderPreviewDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object OrderController : BaseController() {
  /**
   * Only these statuses count as active; orders that are "canceled" or "delivered" drop out of
   * getActiveOrders and getActiveOrderCount.
   */
  val activeOrderStatuses = arrayListOf("placed", "processed", "dispatched")

  /**
   * The server code is "canceled" while its label is "Cancelled".
   */
  val statuses = mapOf("placed" to "Placed", "processed" to "Processed",
    "dispatched" to "Dispatched", "canceled" to "Cancelled", "delivered" to "Delivered"
  )

  var orders: List<Order> = ArrayList()

  fun init(activity: BaseActivity) {
    loadOrdersFromServer(activity)
  }

  fun refreshOrdersFromServer(activity: BaseActivity) {
    loadOrdersFromServer(activity)
  }

  fun clear() {
    orders = ArrayList()
  }

  fun getActiveOrders(): List<Order> {
    return orders.filter { activeOrderStatuses.contains(it.status) }
  }

  fun getActiveOrderCount(): Int {
    return getActiveOrders().size
  }

  fun showOrderPreviewDialog(activity: BaseActivity, cart: Cart, address: Address) {
    if (UserController.isNotLoggedIn()) {
      return
    }
    // The begin_checkout event is logged right after the dialog is shown, with the price and item
    // count sent as strings.
    OrderPreviewDialog(activity, cart, address).show()
    val analytics = Firebase.analytics
    val builder = ParametersBuilder()
    builder.param("price", cart.totalPrice.toString())
    builder.param("currency", "INR")
    builder.param("items", cart.items.size.toString())
    analytics.logEvent("begin_checkout", builder.bundle)
  }

  private fun loadOrdersFromServer(activity: BaseActivity) {
    // When the user is logged out, the cache is left unchanged and no error is shown.
    if (UserController.isNotLoggedIn()) {
      return
    }
    ApiService.get(activity)?.getOrders()
      ?.subscribeOn(Schedulers.io())
      ?.observeOn(AndroidSchedulers.mainThread())
      ?.subscribe(object : ApiCallback() {
        override fun success(baseResponse: BaseResponseModel) {
          // The cast is unchecked, so a response of any other type throws ClassCastException here.
          val ordersResponseModel = baseResponse as OrdersResponseModel
          updateOrderList(ordersResponseModel.data)
        }

        override fun error(message: String) {
          Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
      })
  }

  fun placeOrdersToServer(activity: BaseActivity, address: Address, cart: Cart, orderNote: String, listener: TaskListener) {
    listener.onStarted()
    // The order uses the id of CartController's current cart, not the cart argument, which only
    // feeds the analytics price. If getCart returns null, the !! throws after onStarted has run
    // and before any request is made.
    val cartObj = CartController.getCart()
    ApiService.get(activity)?.placeOrder(OrderReqModel(cartObj!!.id, address.id, orderNote))
      ?.subscribeOn(Schedulers.io())
      ?.observeOn(AndroidSchedulers.mainThread())
      ?.subscribe(object : ApiCallback() {
        override fun success(baseResponse: BaseResponseModel) {
          // The reload runs in the background while the listener hears of success at once, so
          // getOrders may still return the old list when onSuccess runs.
          loadOrdersFromServer(activity)
          listener.onSuccess()
          val analytics = Firebase.analytics
          val builder = ParametersBuilder()
          builder.param("price", cart.totalPrice.toString())
          builder.param("currency", "INR")
          builder.param("success", true.toString())
          analytics.logEvent("purchase", builder.bundle)
        }

        override fun error(message: String) {
          listener.onFailed()
          Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
      })
  }

  private fun updateOrderList(orders: List<Order>) {
    // Copies the list into a new one, so the cache does not share the response's list.
    this.orders = orders.toMutableList()
    notifyAllListeners()
  }

  fun getOrder(orderId: Int): Order? {
    return orders.firstOrNull { it.id == orderId }
  }

  fun getReadableStatus(status: String): String {
    // Unknown codes pass through unchanged: "canceled" yields "Cancelled", while "returned" stays
    // "returned".
    return statuses[status] ?: status
  }

  fun isActiveOrder(order: Order): Boolean {
    return activeOrderStatuses.contains(order.status)
  }
}
