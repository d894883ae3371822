/*
 * Keeps a per-shop cache of category lists fetched from the server, each stamped with the time it
 * was stored, and opens the category and item detail screens. Every lookup by shop, category or
 * item reads that cache through getCategories(shopId) and yields null once an entry expires. Only
 * init, refreshCategoriesFromServer and the two detail openers start a fetch. A fetch runs on the
 * IO scheduler, delivers on the main thread, stores the list under its shop id and calls
 * notifyAllListeners, so callers read again when notified instead of using a return value.
 */
package com.zallatro.whicart.controllers

import android.content.Intent
import android.widget.Toast

import com.zallatro.whicart.server.ApiCallback
import com.zallatro.whicart.server.ApiService
import com.zallatro.whicart.server.BaseResponseModel
import com.zallatro.whicart.server.CategoriesResponseModel
import com.zallatro.whicart.utils.Category
import com.zallatro.whicart.utils.Const
import com.zallatro.whicart.utils.Item
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.activities.CategoryDetailActivity
import com.zallatro.whicart.views.activities.ItemActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Date

object CategoryController : BaseController() {
    /**
     * Keyed by shop id; each value pairs the list with the Date it was stored, which decides its
     * expiry.
     */
    private var mShopCategories = mutableMapOf<Int, ShopCategories>()
    /**
     * Set just before subscribing and reset in both success and error; while true, a load for any
     * shop returns at once, so a second shop's request during a fetch is dropped, not queued.
     */
    private var mFetchingData = false

    /**
     * Does the same as refreshCategoriesFromServer: it fetches for the shop ShopsController
     * reports as selected, and does nothing when no shop is selected.
     */
    fun init(activity: BaseActivity) {
        loadCategoriesFromServer(activity)
    }

    fun refreshCategoriesFromServer(activity: BaseActivity) {
        loadCategoriesFromServer(activity)
    }

    /**
     * Null when the id is absent and also when the shop's entry is missing or expired; this never
     * starts a load.
     */
    fun getCategory(categoryId: Int, shopId: Int): Category? {
        return getCategories(shopId)?.firstOrNull { category ->
            category.id == categoryId
        }
    }

    /**
     * The inner return leaves this function with the cache lookup for the selected shop; with no
     * selected shop the result is null.
     */
    fun getCategories(activity: BaseActivity): List<Category>? {
        return ShopsController.getSelected(activity)?.let {
            return getCategories(it.id)
        }
    }

    /**
     * Returns null when the shop has no entry or its entry is older than DATA_CACHE_DURATION (15
     * minutes). Unlike the city and item lookups, this never starts a fetch.
     */
    fun getCategories(shopId: Int): List<Category>? {
        mShopCategories[shopId]?.let {
            // Age in milliseconds; an entry stored 600000 ms (ten minutes) ago passes and is
            // returned, while an expired one falls through to null but stays in the map until
            // overwritten or cleared.
            val diff = Date().time - it.date.time
            // Cached categories stay valid for 15 minutes
            if (diff <= Const.DATA_CACHE_DURATION) {
                return it.categories
            }
        }

        return null
    }

    /**
     * Null if the category lookup fails, its items are null, or no item has this id.
     */
    fun getItem(itemId: Int, categoryId: Int, shopId: Int): Item? {
        val category = getCategory(categoryId, shopId)
        return category?.items?.firstOrNull { it.id == itemId }
    }

    fun clear() {
        mShopCategories = mutableMapOf()
        notifyAllListeners()
    }

    private fun loadCategoryIfEmpty(activity: BaseActivity, categoryId: Int, shopId: Int) {
        // Fetches the whole shop's list whenever the category lookup yields null, whether the
        // entry is missing, expired or lacks that category.
        getCategory(categoryId, shopId) ?: loadCategoriesFromServer(activity, shopId)
    }

    private fun loadCategoriesFromServer(activity: BaseActivity) {
        ShopsController.getSelected(activity)?.let {
            loadCategoriesFromServer(activity, it.id)
        }
    }

    private fun loadCategoriesFromServer(activity: BaseActivity, shopId: Int) {
        if (mFetchingData) {
            return
        }

        // When ApiService.get yields null, nothing is requested and the flag stays false.
        ApiService.get(activity)?.let { apiService ->
            mFetchingData = true
            apiService.getCategories(shopId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ApiCallback() {
                        override fun success(baseResponse: BaseResponseModel) {
                            val result = baseResponse as CategoriesResponseModel
                            // Uses the shopId captured by this call, not the currently selected
                            // shop, so a late response is still filed under the shop it was asked
                            // for.
                            updateCategoriesList(result.data, shopId)
                            mFetchingData = false
                        }
                        override fun error(message: String) {
                            // A failure leaves the cache as it was and sends no notification.
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                            mFetchingData = false
                        }
                    })
        }
    }

    private fun updateCategoriesList(categories: List<Category>, shopId: Int) {
        // Replaces any earlier entry for this shop and restarts its age at zero.
        mShopCategories[shopId] = ShopCategories(Date(), categories)
        notifyAllListeners()
    }

    fun openCategoryDetailsPage(activity: BaseActivity, categoryId: Int, shopId: Int) {
        // Any needed fetch runs in the background while the screen starts at once, so the category
        // may not be cached yet when CategoryDetailActivity opens.
        loadCategoryIfEmpty(activity, categoryId, shopId)

        val intent = Intent(activity, CategoryDetailActivity::class.java)
        intent.putExtra("shop_id", shopId)
        intent.putExtra("category_id", categoryId)
        activity.startActivity(intent)
    }

    fun openItemDetailsPage(activity: BaseActivity, item: Item) {
        openItemDetailsPage(activity, item.id, item.categoryId, item.shopId)
    }

    fun openItemDetailsPage(activity: BaseActivity, productId: Int, categoryId: Int, shopId: Int) {
        loadCategoryIfEmpty(activity, categoryId, shopId)

        val intent = Intent(activity, ItemActivity::class.java)
        intent.putExtra("shop_id", shopId)
        intent.putExtra("category_id", categoryId)
        intent.putExtra("product_id", productId)
        activity.startActivity(intent)    }

    data class ShopCategories(val date: Date, val categories: List<Category>)
}
