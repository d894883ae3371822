/*
 * Searches items by the text in a search box and lists matching results, switching between a list,
 * an empty placeholder and a progress bar. A search starts from the search button or the
 * keyboard's search action and first asks ItemController for cached results. When none are cached,
 * the progress bar stays up until ItemController notifies dataChanged, which rereads the box and
 * shows any cached results. The listener is registered only between onResume and onPause.
 */
package com.zallatro.whicart.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.ItemController
import com.zallatro.whicart.utils.Item
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.adapters.SearchResultAdapter

class SearchFragment : Fragment(), BaseController.Listener {

    /**
     * Created in setupShopsList during onCreateView; displayProducts assumes it already exists.
     */
    private lateinit var mSearchResultAdapter: SearchResultAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mView = inflater.inflate(R.layout.fragment_search, container, false)

        //********************************************_Set Up_****************************************************//
        setupShopsList(mView)
        setupListeners(mView)

        return mView
    }

    private fun setupListeners(view: View) {
        view.findViewById<AppCompatImageView>(R.id.btSearch).setOnClickListener { attemptSearch(true) }
        // Only IME_ACTION_SEARCH is consumed; other editor actions return false so the default
        // handling still runs.
        view.findViewById<AppCompatEditText>(R.id.tvSearch).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                attemptSearch(true)
                return@setOnEditorActionListener true
            }
            false
        }
    }

    /**
     * Empty text clears the list. Without force, text under 3 characters also clears it, so "ab"
     * shows nothing but "abc" searches. Both callers pass true, so any non-empty text searches.
     */
    private fun attemptSearch(force: Boolean) {
        val text = requireView().findViewById<AppCompatEditText>(R.id.tvSearch).text.toString()
        if (text.isEmpty()) {
            displayProducts(listOf())
        } else if (!force && text.length < 3) {
            displayProducts(listOf())
        } else {
            // A non-null cached result is shown at once. Null only shows the progress bar, and the
            // results are then drawn by dataChanged.
            ItemController.getCachedSearchResults(context as BaseActivity, text)?.let {
                displayProducts(it)
            } ?: run {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }
        }
    }

    private fun setupShopsList(view: View) {
        mSearchResultAdapter = SearchResultAdapter()
        // Nested scrolling and focus are turned off on the list.
        view.findViewById<RecyclerView>(R.id.rvData).isNestedScrollingEnabled = false
        view.findViewById<RecyclerView>(R.id.rvData).isFocusable = false
        view.findViewById<RecyclerView>(R.id.rvData).adapter = mSearchResultAdapter
    }

    override fun onPause() {
        super.onPause()
        ItemController.removeListener(this)
    }

    override fun onResume() {
        super.onResume()
        ItemController.addListener(this, false)
    }

    /**
     * The code is ignored. The update runs on the UI thread because it touches views, and it uses
     * the current box text, so results for an older query are never redrawn.
     */
    override fun dataChanged(sender: BaseController, code: Int) {
        when (sender) {
            is ItemController -> {
                (context as? BaseActivity)?.runOnUiThread {
                    val text = requireView().findViewById<AppCompatEditText>(R.id.tvSearch).text.toString()
                    if (text.isEmpty()) {
                        displayProducts(listOf())
                    } else {
                        // If nothing is cached yet for the text, nothing changes and the progress
                        // bar stays visible.
                        ItemController.getCachedSearchResults(activity as BaseActivity, text)?.let {
                            displayProducts(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Always hides the progress bar, then shows either the empty placeholder or the list, never
     * both.
     */
    private fun displayProducts(data: List<Item>) {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        mSearchResultAdapter.setData(data)
        if (data.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.emptyView).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvData).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.emptyView).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvData).visibility = View.VISIBLE
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): SearchFragment {
            val fragment = SearchFragment()
            val args = Bundle()

            fragment.arguments = args
            return fragment
        }
    }
}
