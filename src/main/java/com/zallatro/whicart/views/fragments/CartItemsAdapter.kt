/*
 * Shows the cart as a list of rows, one per CartItem, each with the item name, formatted quantity,
 * formatted price and a veg marker. Each row has buttons that call CartController to add or reduce
 * that item, and tapping the name opens the item's details page. The adapter holds no link to
 * CartController's state, so rows change only when setData is called again with a new list.
 */
package com.zallatro.whicart.views.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.CartController
import com.zallatro.whicart.controllers.CategoryController
import com.zallatro.whicart.utils.CartItem
import com.zallatro.whicart.utils.Item
import com.zallatro.whicart.utils.amountFormat
import com.zallatro.whicart.utils.qtyFormat
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.activities.MainActivity

class CartItemsAdapter :
    RecyclerView.Adapter<CartItemsAdapter.ViewHolder>() {

    /**
     * Starts empty, so getItemCount is 0 until setData runs. The list is held by reference, not
     * copied.
     */
    private var mCartItems: List<CartItem> = listOf()

    fun setData(data: List<CartItem>) {
        this.mCartItems = data
        // Every row is redrawn, since no diff between the old and new lists is computed.
        this.notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position comes from getItemCount, so it always lies within mCartItems.
        holder.bind(mCartItems[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_cart_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = mCartItems.size

    inner class ViewHolder(private val mView: View) :
        RecyclerView.ViewHolder(mView) {

        fun bind(cartItem: CartItem) {
            mView.findViewById<TextView>(R.id.tvItemName).apply {
                text = cartItem.item.name
            }

            mView.findViewById<TextView>(R.id.tvQty).apply {
                text = qtyFormat(cartItem.quantity)
            }

            mView.findViewById<TextView>(R.id.tvItemTotal).apply {
                // The total field shows cartItem.price, not item.price.
                text = amountFormat(cartItem.price, mView.context)
            }

            // isVeg has three cases: null hides the marker, true shows the veg circle and false
            // shows the non-veg one. The else branch sets VISIBLE again because a recycled row may
            // have been hidden by an earlier null item.
            if (cartItem.item.isVeg == null) mView.findViewById<ImageView>(R.id.ivVeg).visibility =
                View.GONE
            else {
                mView.findViewById<ImageView>(R.id.ivVeg).visibility = View.VISIBLE
                if (cartItem.item.isVeg == true) mView.findViewById<ImageView>(R.id.ivVeg)
                    .setImageResource(R.drawable.circle_veg)
                else mView.findViewById<ImageView>(R.id.ivVeg).setImageResource(R.drawable.circle_non_veg)
            }

            // increase qty btn
            mView.findViewById<TextView>(R.id.btIncreaseQty).apply {
                // Listeners are replaced on each bind, so a recycled row always acts on the item
                // it was bound to last.
                setOnClickListener {
                    // addToCart gets the clicked view as well as the item, while reduceFromCart
                    // gets only the item.
                    CartController.addToCart(it, cartItem.item)
                }
            }

            // decrease qty btn
            mView.findViewById<TextView>(R.id.btReduceQty).apply {
                setOnClickListener {
                    CartController.reduceFromCart(cartItem.item)
                }
            }

            // product name
            mView.findViewById<TextView>(R.id.tvItemName).apply {
                setOnClickListener {
                    openProductPage(it, cartItem.item)
                }
            }

        }
    }

    /**
     * Does nothing, not even setting mOpenFragment, when the view's context is not a BaseActivity.
     * From the cart the value is CART; ItemsAdapter sets SHOP_HOME.
     */
    internal fun openProductPage(view: View, product: Item) {
        (view.context as? BaseActivity)?.let {
            // Set before the page is opened, so the value is already recorded when
            // openItemDetailsPage runs.
            MainActivity.mOpenFragment = MainActivity.CART
            CategoryController.openItemDetailsPage(it, product)
        }
    }
}
