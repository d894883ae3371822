/*
 * Binds a list of shop items to RecyclerView rows, each with name, description, price, veg mark,
 * photo, sold-out overlay and cart buttons. The list is replaced as a whole through setItems,
 * which redraws every row. Each bind reads the row's cart quantity from CartController and
 * switches the row between an add button and a reduce/quantity/increase group. The row's buttons
 * send changes to CartController, and tapping the row opens the item page through
 * CategoryController.
 */
package com.zallatro.whicart.views.activities

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.CartController
import com.zallatro.whicart.controllers.CategoryController
import com.zallatro.whicart.utils.CustomImageLoader
import com.zallatro.whicart.utils.ImageUtil
import com.zallatro.whicart.utils.Item
import com.zallatro.whicart.utils.amountFormat
import com.zallatro.whicart.utils.qtyFormat

class ItemsAdapter : RecyclerView.Adapter<ItemsAdapter.ViewHolder>() {

    /**
     * Assigning a new list always calls notifyDataSetChanged, so every visible row rebinds, even
     * when only one item differs.
     */
    private var mItems = emptyList<Item>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mItems[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return layoutInflater.inflate(
            R.layout.list_item_product_detail,
            parent,
            false
        ).let { ViewHolder(it) }
    }

    override fun getItemCount(): Int = mItems.size

    /**
     * The page opens only when the row's context is a BaseActivity; any other context makes the
     * tap do nothing.
     */
    fun openProductPage(v: View, item: Item) {
        (v.context as? BaseActivity)?.let {
            CategoryController.openItemDetailsPage(it, item)
        }
    }

    fun setItems(items: List<Item>) {
        mItems = items
    }

    inner class ViewHolder(private val mView: View) : RecyclerView.ViewHolder(mView) {

        /**
         * Rows are recycled, so every view state and click listener is set again on each bind.
         * Otherwise a reused row would keep the previous item's listeners and visibility.
         */
        fun bind(item: Item) {
            mView.findViewById<TextView>(R.id.tvItemName).text = item.name
            mView.findViewById<TextView>(R.id.tvItemDesc).text = item.description
            mView.findViewById<TextView>(R.id.tvItemPrice).text =
                amountFormat(item.price, mView.context)
            // The add and increase buttons both call addToCart with the tapped view. They differ
            // only in which one is visible for the current cart state.
            mView.findViewById<TextView>(R.id.btAddQty).setOnClickListener {
                CartController.addToCart(it, item)
            }
            mView.findViewById<TextView>(R.id.btIncreaseQty).setOnClickListener {
                CartController.addToCart(it, item)
            }
            mView.findViewById<TextView>(R.id.btReduceQty).setOnClickListener {
                CartController.reduceFromCart(item)
            }
            mView.setOnClickListener {
                openProductPage(it, item)
            }
            // isVeg has three states: null hides the icon, true shows the veg icon and false shows
            // the non-veg icon.
            if (item.isVeg == null) {
                mView.findViewById<ImageView>(R.id.ivVeg).visibility = View.GONE
            } else {
                mView.findViewById<ImageView>(R.id.ivVeg).visibility = View.VISIBLE
                if (item.isVeg == true)
                    mView.findViewById<ImageView>(R.id.ivVeg).setImageResource(R.drawable.circle_veg)
                else
                    mView.findViewById<ImageView>(R.id.ivVeg).setImageResource(R.drawable.circle_non_veg)
            }
            var imageUrl: String = ImageUtil.getImageUrl(item.image);
            CustomImageLoader.with(mView.context)
                .let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        it.load(imageUrl)
                            .placeholder(R.drawable.ic_photo_default)
                            .error(R.drawable.ic_photo_default)
                    } else {
                        it.load(imageUrl)
                    }
                }
                .into(mView.findViewById<ImageView>(R.id.ivItemPhoto))
            (CartController.getCartItem(item)).let {
                if (it == null) {
                    setCartEmptyUi()
                } else {
                    mView.findViewById<TextView>(R.id.tvQty).text = qtyFormat(it.quantity)
                    setCartQtyUi()
                }
            }
            // The sold-out overlay is reset in both branches, so a recycled row never keeps
            // another item's overlay.
            if (item.isAvailableForSales) {
                mView.findViewById<RelativeLayout>(R.id.viewSoldOut).visibility = View.GONE
            } else {
                mView.findViewById<RelativeLayout>(R.id.viewSoldOut).visibility = View.VISIBLE
            }
        }

        /**
         * This and setCartQtyUi set the same four views to opposite visibilities, so exactly one
         * of the add button and the quantity group is visible.
         */
        private fun setCartEmptyUi() {
            mView.findViewById<TextView>(R.id.btReduceQty).visibility = View.GONE
            mView.findViewById<TextView>(R.id.btIncreaseQty).visibility = View.GONE
            mView.findViewById<TextView>(R.id.tvQty).visibility = View.GONE
            mView.findViewById<TextView>(R.id.btAddQty).visibility = View.VISIBLE
        }

        private fun setCartQtyUi() {
            mView.findViewById<TextView>(R.id.btReduceQty).visibility = View.VISIBLE
            mView.findViewById<TextView>(R.id.btIncreaseQty).visibility = View.VISIBLE
            mView.findViewById<TextView>(R.id.tvQty).visibility = View.VISIBLE
            mView.findViewById<TextView>(R.id.btAddQty).visibility = View.GONE
        }
    }
}
