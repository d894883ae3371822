/*
 * Shows a list of orders, one row per order with its id, shop name, readable status, formatted
 * payable amount, and creation date and time. Tapping a row opens OrderActivity for that order.
 * The whole list is replaced through setOrders, which redraws every row.
 */
package com.zallatro.whicart.views.activities

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.OrderController
import com.zallatro.whicart.utils.DateFormatUtil
import com.zallatro.whicart.utils.Order
import com.zallatro.whicart.utils.amountFormat

class OrdersAdapter : RecyclerView.Adapter<OrdersAdapter.ViewHolder>() {

    /**
     * Starts empty, so no rows show until setOrders is called.
     */
    private var mOrders: List<Order> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_order, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mOrders[position])
    }

    override fun getItemCount(): Int {
        return mOrders.size
    }

    fun setOrders(orders: List<Order>) {
        mOrders = orders
        // Every row is rebound because no diff is computed. The RecyclerView does not notice a new
        // list unless it is notified.
        notifyDataSetChanged()
    }

    inner class ViewHolder(private val mView: View) : RecyclerView.ViewHolder(mView) {

        fun bind(order: Order) {
            // Views are looked up with findViewById on each bind rather than cached in the holder.
            mView.findViewById<TextView>(R.id.tvOrderId).text = order.id.toString()
            mView.findViewById<TextView>(R.id.tvShopName).text = order.shop.name
            mView.findViewById<TextView>(R.id.tvStatus).text = OrderController.getReadableStatus(order.status)
            // The amount is formatted with the row's own context.
            mView.findViewById<TextView>(R.id.tvTotal).text = order.cart.amountPayable.amountFormat(mView.context)
            // Date and time both come from the same createdAt value and are only split for
            // display.
            mView.findViewById<TextView>(R.id.tvDate).text = DateFormatUtil.getDate(order.createdAt)
            mView.findViewById<TextView>(R.id.tvTime).text = DateFormatUtil.getTime(order.createdAt)

            // The listener is replaced on every bind. A recycled row therefore opens the order it
            // currently shows, not one it showed earlier.
            mView.setOnClickListener { view ->
                val intent = Intent(view.context, OrderActivity::class.java)
                // Only the numeric id travels in the intent, not the Order object itself.
                intent.putExtra("order_id", order.id)
                view.context.startActivity(intent)
            }
        }
    }
}
