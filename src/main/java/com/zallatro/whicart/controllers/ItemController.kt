/*
 * Caches product search results by query text, each stamped with when it arrived, and fetches
 * missing or stale ones from the server. getCachedSearchResults answers from the cache or returns
 * null and starts a request. The response is stored under its query and notifyAllListeners is
 * called, so the caller asks again to get the data.
 */
package com.zallatro.whicart.controllers

import android.widget.Toast

import com.zallatro.whicart.server.ApiCallback
import com.zallatro.whicart.server.ApiService
import com.zallatro.whicart.server.BaseResponseModel
import com.zallatro.whicart.server.SearchResponseModel
import com.zallatro.whicart.utils.Const
import com.zallatro.whicart.utils.Item
import com.zallatro.whicart.views.activities.BaseActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Date

object ItemController : BaseController() {
    /**
     * Shared by all queries: while one search runs, a search for any other key is skipped and must
     * be requested again later.
     */
    private var mFetchingData = false
    /**
     * Keys are the exact query strings, so queries that differ only in case are cached separately.
     */
    private var mSearchResults: MutableMap<String, SearchResult> = mutableMapOf()

    fun getCachedSearchResults(activity: BaseActivity, key: String): List<Item>? {
        // An empty query neither reads the cache nor reaches the server.
        if (key.isEmpty()) {
            return null
        }

        mSearchResults[key]?.let {
            val diff = Date().time - it.date.time
            // Cached search results stay valid for 15 minutes
            if (diff <= Const.DATA_CACHE_DURATION) {
                return it.products
            }
        }

        // A stale entry stays in the map until this fetch overwrites it.
        searchItemsInServer(activity, key)
        return null
    }

    fun clear() {
        mSearchResults = mutableMapOf()
        notifyAllListeners()
    }

    private fun searchItemsInServer(activity: BaseActivity, key: String) {
        if (mFetchingData) {
            return
        }

        // If ApiService.get yields null, no request is made and the flag stays false.
        ApiService.get(activity)?.let { apiService ->
            mFetchingData = true
            apiService.searchProducts(key)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback() {
                    override fun success(baseResponse: BaseResponseModel) {
                        val result = baseResponse as SearchResponseModel
                        // key is the query captured at call time, so the result is filed under
                        // what was actually searched.
                        updateSearchResults(key, result.data)
                        mFetchingData = false
                    }

                    override fun error(message: String) {
                        // An error leaves any stale entry in place and sends no notification.
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                        mFetchingData = false
                    }
                })
        }
    }

    private fun updateSearchResults(key: String, products: List<Item>) {
        mSearchResults[key] = SearchResult(Date(), products)
        notifyAllListeners()
    }

    fun init(context: BaseActivity) {
    }

    data class SearchResult(val date: Date, val products: List<Item>)
}
