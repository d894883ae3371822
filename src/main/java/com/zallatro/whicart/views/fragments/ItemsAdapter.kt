/*
 * Renders products as cards showing name, description, price, veg marker, a photo loaded through
 * CustomImageLoader and a sold-out overlay. Each card shows either an Add button or a reduce,
 * quantity and increase group, depending on whether CartController.getCartItem finds the item, and
 * the buttons call CartController to change the cart. With no items set, it reports three rows and
 * binds none of them. CategoryListAdapter keeps one instance per category and calls
 * notifyCartChanged so the affected card reads the cart again when it is rebound.
 */
package com.zallatro.whicart.views.fragments

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.CartController
import com.zallatro.whicart.controllers.CategoryController
import com.zallatro.whicart.utils.CustomImageLoader
import com.zallatro.whicart.utils.ImageUtil
import com.zallatro.whicart.utils.Item
import com.zallatro.whicart.utils.amountFormat
import com.zallatro.whicart.utils.qtyFormat
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.activities.MainActivity

class ItemsAdapter :
    RecyclerView.Adapter<ItemsAdapter.ViewHolder>() {

    /**
     * null means no items are loaded yet; getItemCount then reports three placeholder rows.
     */
    private var mItems: List<Item>? = null

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // While mItems is null, the placeholder rows skip bind and keep whatever the layout or an
        // earlier bind left in them.
        mItems?.get(position)?.let {
            holder.bind(it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_product, parent, false)
        return ViewHolder(view)
    }

    /**
     * Example: null gives 3 rows, and an empty list gives 0 rows.
     */
    override fun getItemCount() = mItems?.size ?: 3

    fun setItems(items: List<Item>?) {
        this.mItems = items
        this.notifyDataSetChanged()
    }

    fun notifyCartChanged(item: Item) {
        mItems?.also {
            // The position comes from indexOf, which relies on Item's equals. Rebinding that row
            // makes bind call getCartItem again and refresh the quantity UI.
            notifyItemChanged(it.indexOf(item))
        }
    }

    inner class ViewHolder(private val mView: View) :
        RecyclerView.ViewHolder(mView) {

        fun bind(item: Item) {
            mView.findViewById<TextView>(R.id.tvItemName).apply {
                text = item.name
            }

            mView.findViewById<AppCompatTextView>(R.id.tvItemDesc).apply {
                text = item.description
            }

            mView.findViewById<TextView>(R.id.tvItemPrice).apply {
                text = amountFormat(item.price, mView.context)
            }

            // add to cart
            mView.findViewById<TextView>(R.id.btAddQty).apply {
                setOnClickListener {
                    // Add and increase both call addToCart; which of the two is visible depends on
                    // the cart state found in bind.
                    CartController.addToCart(it, item)
                }
            }

            // increase qty btn
            mView.findViewById<TextView>(R.id.btIncreaseQty).apply {
                setOnClickListener {
                    CartController.addToCart(it, item)
                }
            }

            // decrease qty btn
            mView.findViewById<TextView>(R.id.btReduceQty).apply {
                setOnClickListener {
                    CartController.reduceFromCart(item)
                }
            }

            // open product page
            mView.setOnClickListener {
                openProductPage(it, item)
            }

            // A null isVeg falls through to the non-veg circle here, unlike the cart row, which
            // hides the marker.
            if (item.isVeg == true) mView.findViewById<AppCompatImageView>(R.id.ivVeg)
                .setImageResource(R.drawable.circle_veg)
            else mView.findViewById<AppCompatImageView>(R.id.ivVeg)
                .setImageResource(R.drawable.circle_non_veg)


            // image
            ImageUtil.getImageUrl(item.image)?.let {
                var builder = CustomImageLoader.with(mView.context)
                    .load(it)
                // Placeholder and error drawables are added only on API 21 and above. Below that,
                // the image loads without them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder =
                    builder.placeholder(R.drawable.ic_photo_default).error(R.drawable.ic_photo_default)
                builder.into(mView.findViewById<ImageView>(R.id.ivItemPhoto))
            }

            // The cart is looked up on every bind, so the quantity shown is current as of the last
            // rebind.
            val cartItem = CartController.getCartItem(item)

            // Example: an item not in the cart shows only Add, while one with quantity 2 shows
            // qtyFormat(2) between the reduce and increase buttons.
            if (cartItem == null) setCartEmptyUi() else {
                mView.findViewById<TextView>(R.id.tvQty).apply {
                    text = qtyFormat(cartItem.quantity)
                }

                setCartQtyUi()
            }

            // Visibility is set both ways on each bind, so a recycled card never carries over
            // another item's overlay. The cart buttons stay wired under it.
            if (item.isAvailableForSales) mView.findViewById<RelativeLayout>(R.id.viewSoldOut).visibility =
                View.GONE
            else mView.findViewById<RelativeLayout>(R.id.viewSoldOut).visibility = View.VISIBLE

        }

        /**
         * This helper and setCartQtyUi mirror each other, so exactly one of Add or the quantity
         * group is visible.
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

    /**
     * Records SHOP_HOME in MainActivity.mOpenFragment before opening; skipped entirely if the
     * context is not a BaseActivity.
     */
    internal fun openProductPage(view: View, product: Item) {
        (view.context as? BaseActivity)?.let {
            // Set only when the context cast succeeds, before openItemDetailsPage runs.
            MainActivity.mOpenFragment = MainActivity.SHOP_HOME
            CategoryController.openItemDetailsPage(it, product)
        }
    }
}
