/*
 * Shows a list of shops in a RecyclerView, one inflated row per Shop. setData swaps in the whole
 * list and redraws every row, and onBindViewHolder hands the shop at each position to
 * ViewHolder.bind. bind fills the texts, the open-status label and colour and the logo, and makes
 * a tap mark that shop as selected through ShopsController.
 */
package com.zallatro.whicart.views.adapters

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.utils.CustomImageLoader
import com.zallatro.whicart.utils.ImageUtil
import com.zallatro.whicart.utils.Shop
import com.zallatro.whicart.views.activities.BaseActivity

class ShopListAdapter : RecyclerView.Adapter<ShopListAdapter.ViewHolder>() {

    private var mShopsData: List<Shop> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_shop, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mShopsData[position])
    }

    override fun getItemCount() = mShopsData.size

    /**
     * Keeps the given list as it is and refreshes all rows at once, with no per-item change
     * animation.
     */
    fun setData(data: List<Shop>) {
        mShopsData = data
        notifyDataSetChanged()
    }

    class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        fun bind(shop: Shop) {
            mView.findViewById<TextView>(R.id.tvShopName).text = shop.name
            mView.findViewById<TextView>(R.id.tvShopDescription).text = shop.description
            mView.findViewById<AppCompatTextView>(R.id.tvShopRating).text = "Rating: ${shop.rating}/5"
            mView.findViewById<AppCompatTextView>(R.id.tvShopDeliveryTime).text = "Delivers in ${shop.deliveryTime}"

            // A null isOpen counts as closed. Both branches set the text and the colour, since a
            // recycled row would otherwise keep the previous shop's status.
            if (shop.isOpen == true) {
                mView.findViewById<TextView>(R.id.tvShopOpen).text = "Shop is open for orders"
                mView.findViewById<TextView>(R.id.tvShopOpen).setTextColor(ContextCompat.getColor(mView.context, R.color.green))
            } else {
                mView.findViewById<TextView>(R.id.tvShopOpen).text = "Shop is not serving now"
                mView.findViewById<TextView>(R.id.tvShopOpen).setTextColor(ContextCompat.getColor(mView.context, R.color.red))
            }

            val url = ImageUtil.getImageUrlOptional(shop.image)

            // Glide takes a null url as a failed load, so a shop without a logo doesn't keep the
            // previous shop's one.
            url.let {
                val builder = CustomImageLoader.with(mView.context).load(it)
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.placeholder(R.drawable.ic_photo_default)
                            .error(R.drawable.ic_photo_default)
                } else {
                    builder
                }).into(mView.findViewById<AppCompatImageView>(R.id.ivShopLogo))
            }

            mView.setOnClickListener {
                (it.context as? BaseActivity)?.let { context ->
                    ShopsController.setSelected(context, shop)
                }
            }
        }
    }
}
