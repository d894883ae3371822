/*
 * Shows cart lines in a RecyclerView, and setData swaps the whole list and redraws it. Each row
 * shows the item name, a formatted quantity, a formatted price and an optional veg marker. Tapping
 * the name records CART as MainActivity's fragment to open, then opens that item's details page.
 */
package com.zallatro.whicart.views.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.CategoryController
import com.zallatro.whicart.utils.CartItem
import com.zallatro.whicart.utils.Item
import com.zallatro.whicart.utils.amountFormat
import com.zallatro.whicart.utils.qtyFormat

class CartItemsAdapter : RecyclerView.Adapter<CartItemsAdapter.ViewHolder>() {

    /**
     * Starts empty, so no rows appear until setData is called.
     */
    private var mCartItems: List<CartItem> = listOf()

    inner class ViewHolder(private val mView: View) : RecyclerView.ViewHolder(mView) {

        fun bind(cartItem: CartItem) {
            mView.findViewById<TextView>(R.id.tvItemName).text = cartItem.item.name
            mView.findViewById<TextView>(R.id.tvQty).text = cartItem.quantity.qtyFormat()
            mView.findViewById<TextView>(R.id.tvItemTotal).text = cartItem.price.amountFormat(mView.context)
            // Set again on every bind because holders are reused, so the tap always opens the item
            // currently bound.
            mView.findViewById<TextView>(R.id.tvItemName).setOnClickListener {
                openProductPage(it, cartItem.item)
            }
            // isVeg has three states: null hides the marker, true shows circle_veg and false shows
            // circle_non_veg. Visibility is set in both branches so that a reused row never keeps
            // a stale state.
            if(cartItem.item.isVeg == null)
                mView.findViewById<AppCompatImageView>(R.id.ivVeg).visibility = View.GONE
            else {
                mView.findViewById<AppCompatImageView>(R.id.ivVeg).visibility = View.VISIBLE
                if(cartItem.item.isVeg == true)
                    mView.findViewById<AppCompatImageView>(R.id.ivVeg).setImageResource(R.drawable.circle_veg)
                else
                    mView.findViewById<AppCompatImageView>(R.id.ivVeg).setImageResource(R.drawable.circle_non_veg)
            }
        }

    }

    fun setData(data: List<CartItem>) {
        mCartItems = data
        // Refreshes the whole list with no per-item diff, so every visible row binds again.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mCartItems[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.list_item_order_item, parent, false
        )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mCartItems.size
    }

    internal fun openProductPage(view: View, product: Item) {
        (view.context as? BaseActivity)?.let {
            MainActivity.mOpenFragment = MainActivity.CART
            CategoryController.openItemDetailsPage(it, product)
        }
    }
}
