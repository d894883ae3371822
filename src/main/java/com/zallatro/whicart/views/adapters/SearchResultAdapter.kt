/*
 * Lists search result items with name, description, quantity already in the cart, owning shop name
 * and image. Tapping an item opens its details page. Rows are bound only when the row's context is
 * a BaseActivity, because the shop lookup and navigation need one. setData replaces the list and
 * redraws every row.
 */
package com.zallatro.whicart.views.adapters

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.CategoryController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.utils.CustomImageLoader
import com.zallatro.whicart.utils.ImageUtil
import com.zallatro.whicart.utils.Item
import com.zallatro.whicart.utils.qtyFormat
import com.zallatro.whicart.views.activities.BaseActivity

class SearchResultAdapter : RecyclerView.Adapter<SearchResultAdapter.ViewHolder>() {

    private var mSearchResultData: List<Item> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_search_product, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mSearchResultData[position])
    }

    override fun getItemCount(): Int {
        return mSearchResultData.size
    }

    fun setData(data: List<Item>) {
        mSearchResultData = data
        notifyDataSetChanged()
    }

    class ViewHolder(private val mView: View) : RecyclerView.ViewHolder(mView) {

        fun bind(item: Item) {
            // The safe cast yields null instead of throwing. In that case nothing in the row is
            // set.
            val activity = mView.context as? BaseActivity
            if (activity != null) {
                mView.findViewById<TextView>(R.id.tvName).text = item.name
                mView.findViewById<AppCompatTextView>(R.id.tvDescription).text = item.description
                // The quantity reflects the cart at bind time and changes on screen only after a
                // rebind.
                mView.findViewById<AppCompatTextView>(R.id.tvQty).text = item.getQtyInCart().qtyFormat()

                val shop = ShopsController.getShop(activity, item.shopId)
                // When no shop matches the item's shopId, "---" is shown.
                mView.findViewById<TextView>(R.id.tvShopName).text = shop?.name ?: "---"

                val url = ImageUtil.getImageUrl(item.image)

                // No image load starts when getImageUrl returns null.
                if (url != null) {
                    val imageLoader = CustomImageLoader.with(mView.context).load(url)
                    (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) imageLoader
                    else imageLoader.placeholder(R.drawable.ic_photo_default).error(R.drawable.ic_photo_default))
                        .into(mView.findViewById<AppCompatImageView>(R.id.ivShopLogo))
                }


                // The item is captured per bind, so a recycled row opens the item it currently
                // shows. The context is cast again at click time.
                mView.setOnClickListener{ view ->
                    (view.context as? BaseActivity)?.also {
                        CategoryController.openItemDetailsPage(it, item)
                    }
                }
            }
        }
    }
}
