/*
 * Shows the home screen's categories, each row holding the category name, a shimmer placeholder
 * and a nested RecyclerView backed by its own ItemsAdapter. While no data is set, the list reports
 * three rows that bind null, which keeps the shimmer running as a loading skeleton. setData builds
 * one CategoryDetails per category, pairing it with a fresh ItemsAdapter that is kept across
 * rebinds. notifyCartChanged sends a cart update to the nested adapter whose category id matches
 * the item.
 */
package com.zallatro.whicart.views.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.facebook.shimmer.ShimmerFrameLayout
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.CategoryController
import com.zallatro.whicart.utils.Category
import com.zallatro.whicart.utils.Item
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.activities.MainActivity

class CategoryListAdapter :
    RecyclerView.Adapter<CategoryListAdapter.ViewHolder>() {

    /**
     * null means the data is still loading, and bind treats each row as a placeholder.
     */
    private var mCategoriesData: List<CategoryDetails>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_home_category, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mCategoriesData?.get(position))
    }

    /**
     * Example: null gives 3 placeholder rows, and an empty list gives 0 rows.
     */
    override fun getItemCount() = mCategoriesData?.size ?: 3

    fun setData(data: List<Category>?) {
        if (data == null)
            mCategoriesData = null
        else mCategoriesData = ArrayList<CategoryDetails>().apply {
            for (category in data) {
                // The ItemsAdapter is made here rather than in bind, so it survives row recycling
                // and notifyCartChanged can still reach it.
                add(CategoryDetails(category, ItemsAdapter()))
            }
        }
        this.notifyDataSetChanged()
    }

    fun notifyCartChanged(item: Item) {
        // Only the first category whose id matches item.categoryId is notified. If nothing
        // matches, or the data is null, nothing happens.
        mCategoriesData?.firstOrNull { it.category.id == item.categoryId }?.also {
            it.adapter.notifyCartChanged(item)
        }
    }

    class ViewHolder(private val mView: View) :
        RecyclerView.ViewHolder(mView) {

        fun bind(categoryData: CategoryDetails?) {
            // Placeholder rows start the shimmer. Real rows both stop it and hide it.
            if (categoryData == null) {
                mView.findViewById<ShimmerFrameLayout>(R.id.shimmerView).startShimmer()
            } else {
                mView.findViewById<ShimmerFrameLayout>(R.id.shimmerView).stopShimmer()
                mView.findViewById<ShimmerFrameLayout>(R.id.shimmerView).hideShimmer()
            }

            mView.findViewById<AppCompatTextView>(R.id.tvCategoryName).apply {
                text = categoryData?.category?.name ?: ""
            }

            mView.findViewById<RecyclerView>(R.id.rvItemsList).apply {
                // A placeholder row gets a throwaway ItemsAdapter whose null items make it report
                // three placeholder products.
                val adapter =
                    (categoryData?.adapter) ?: (ItemsAdapter())
                this.adapter = adapter
                // The adapter is attached before setItems, so its notifyDataSetChanged reaches
                // this RecyclerView.
                adapter.setItems(categoryData?.category?.items)
            }

            mView.findViewById<AppCompatTextView>(R.id.btSeeAll).apply {
                setOnClickListener {
                    // Tapping on a placeholder row does nothing.
                    categoryData?.let {
                        (mView.context as? BaseActivity)?.let {
                            CategoryController.openCategoryDetailsPage(
                                it,
                                categoryData.category.id,
                                categoryData.category.shopId
                            )
                        }
                        // Set after the page opens, and even when the context is not a
                        // BaseActivity.
                        MainActivity.mOpenFragment = MainActivity.SHOP_HOME
                    }
                }
            }
        }
    }

    class CategoryDetails(val category: Category, val adapter: ItemsAdapter)
}
