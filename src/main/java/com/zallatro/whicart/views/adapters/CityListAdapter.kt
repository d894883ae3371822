/*
 * Fills the city picker dialog. Until setData supplies a list, it shows three grey shimmer
 * placeholder rows, then one row per city. getItemViewType picks data or shimmer per position by
 * whether the list covers it. onCreateViewHolder inflates the same list_item_city layout for both
 * and calls setup once to style the holder. Tapping a city saves it through CityController with
 * the constructor's activity, then dismisses the dialog.
 */
package com.zallatro.whicart.views.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.CityController
import com.zallatro.whicart.utils.City
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.dialogs.CityListDialog

/**
 * Instances are made only through the secondary constructor, which sets both the activity and the
 * dialog.
 */
class CityListAdapter private constructor() : RecyclerView.Adapter<CityListAdapter.ViewHolder>() {

    /**
     * Null means not yet loaded and yields placeholders. An empty list yields zero rows.
     */
    private var mCityData: List<City>? = null

    private var mActivity: BaseActivity? = null
    private var mDialog: CityListDialog? = null

    private val VIEW_TYPE_SHIMMER = 1
    private val VIEW_TYPE_DATA = 2

    constructor(activity: BaseActivity, dialog: CityListDialog) : this() {
        mActivity = activity
        mDialog = dialog
    }

    override fun getItemViewType(position: Int): Int {
        val data = mCityData
        // With five cities, positions 0–4 are data rows. With no list, positions 0–2 are shimmer
        // rows.
        return if (data != null && data.size > position) VIEW_TYPE_DATA
        else VIEW_TYPE_SHIMMER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_city, parent, false)
        val viewHolder = if (VIEW_TYPE_DATA == viewType)
            DataViewHolder(view)
        else
            ShimmerViewHolder(view)
        // Setup runs at creation only, not per bind. Holders are reused only within the same view
        // type, so the style stays correct.
        viewHolder.setup()
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is DataViewHolder) {
            // Local copies are needed because Kotlin cannot smart-cast mutable properties to
            // non-null.
            val data = mCityData
            val activity = mActivity
            val dialog = mDialog

            if (activity != null && dialog != null && data != null && data.size > position)
                holder.bind(activity, dialog, data[position])
        }
    }

    // Placeholder shimmer rows are shown until the city list is set
    override fun getItemCount(): Int = mCityData?.size ?: 3

    fun setData(data: List<City>) {
        // Going from null to a list changes both the count and the view types, so a full notify is
        // used.
        mCityData = data
        notifyDataSetChanged()
    }

    abstract class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        abstract fun setup()
    }

    class DataViewHolder(view: View) : ViewHolder(view) {
        override fun setup() {
            // Stopping and hiding the shimmer leaves a plain row for real city data.
            mView.findViewById<ShimmerFrameLayout>(R.id.shimmerView).stopShimmer()
            mView.findViewById<ShimmerFrameLayout>(R.id.shimmerView).hideShimmer()
        }

        fun bind(activity: BaseActivity, dialog: CityListDialog, city: City) {
            mView.findViewById<TextView>(R.id.tvName).text = city.name
            // Every city gets the same fixed description text.
            mView.findViewById<TextView>(R.id.tvDescription).text = "Kerala, India"

            mView.setOnClickListener {
                // The city is saved before the dialog closes.
                CityController.saveSelectedCity(activity, city)
                dialog.dismiss()
            }
        }
    }

    class ShimmerViewHolder(view: View) : ViewHolder(view) {
        override fun setup() {
            val greyColor = ContextCompat.getColor(mView.context, R.color.grey_dark)
            mView.findViewById<TextView>(R.id.tvName).setBackgroundColor(greyColor)
            mView.findViewById<TextView>(R.id.tvDescription).setBackgroundColor(greyColor)
            mView.findViewById<AppCompatImageView>(R.id.ivLocation).setBackgroundColor(greyColor)
            // An alpha of zero hides the location icon, leaving only its grey block as a
            // placeholder.
            mView.findViewById<AppCompatImageView>(R.id.ivLocation).imageAlpha = 0
        }
    }
}
