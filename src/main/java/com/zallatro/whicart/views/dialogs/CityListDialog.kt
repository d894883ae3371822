/*
 * Shows the cached city list in a RecyclerView and lets the user narrow it with a search field.
 * While the dialog is started it listens to CityController, and each change notification reloads
 * the list using the current search text. Typing in the field also reloads the list, and the clear
 * button empties the field, which reloads it too. In this class the list is filled only by these
 * two triggers, never directly in onCreate.
 */
package com.zallatro.whicart.views.dialogs

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.CityController
import com.zallatro.whicart.utils.City
import com.zallatro.whicart.utils.Const
import com.zallatro.whicart.utils.Utils
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.adapters.CityListAdapter

class CityListDialog(
    activity: BaseActivity
) : BaseDialog(
    activity
), BaseController.Listener {

    /**
     * Null until onCreate runs setupViews, and loadCityList skips setData while it is null.
     */
    private var mAdapter: CityListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_city_list)
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setupViews()
        setClickListeners()
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with removal in onStop, so reloads happen only while the dialog
        // is started.
        CityController.addListener(this, false)
    }

    override fun onStop() {
        super.onStop()
        CityController.removeListener(this)
    }

    private fun setupViews() {
        mAdapter = CityListAdapter(mActivity, this)
        findViewById<RecyclerView>(R.id.rvData).adapter = mAdapter
    }

    private fun setClickListeners() {
        findViewById<TextInputEditText>(R.id.etSearch).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    p0: CharSequence?, p1: Int, p2: Int, p3: Int
                ) {

                }

                override fun onTextChanged(
                    p0: CharSequence?, p1: Int, p2: Int, p3: Int
                ) {

                }

                // Reads the field text rather than p0 and passes it as the filter key on every
                // edit.
                override fun afterTextChanged(p0: Editable?) {
                    val key = findViewById<TextInputEditText>(R.id.etSearch).text.toString()
                    loadCityList(key)
                }

            }
        )

        findViewById<MaterialTextView>(R.id.btClearSearch).setOnClickListener {
            // Clearing the text fires afterTextChanged, which reloads the list with an empty key.
            findViewById<TextInputEditText>(R.id.etSearch).setText("")
        }
    }

    override fun dataChanged(sender: BaseController, code: Int) {
        when (sender) {
            is CityController -> {
                // Any change from CityController reloads with the text in the search field as the
                // key, whatever the code.
                loadCityList(findViewById<TextInputEditText>(R.id.etSearch).text.toString())
            }
        }
    }

    // The search field is only shown (and applied) when the list is long enough
    private fun loadCityList(
        key: String
    ) {
        // A missing cache is treated as an empty list, which hides the search field.
        var list: List<City> = CityController.getCachedCityList(mActivity) ?: emptyList()
        // The comparison is strict, so a list whose size equals the threshold keeps the search
        // field hidden and is shown unfiltered.
        if (list.size > Const.CITY_THRESHOLD_FOR_SEARCH) {
            findViewById<RelativeLayout>(R.id.etSearchLayout).visibility = View.VISIBLE
            // Focus and the keyboard are requested on every reload above the threshold, including
            // each keystroke.
            findViewById<TextInputEditText>(R.id.etSearch).requestFocus()
            Utils.showKeyBoard(findViewById(R.id.etSearch))
            // The key is applied only in this branch, so below the threshold any typed text is
            // ignored.
            list = CityController.filterWithKey(key, list)
        } else {
            findViewById<RelativeLayout>(R.id.etSearchLayout).visibility = View.GONE
        }
        mAdapter?.setData(list)
    }
}
