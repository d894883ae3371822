/*
 * Shows a swipeable banner carousel and turns a tap on a banner into navigation. The carousel is
 * built once with no pages. While the fragment is resumed it listens to ShopsController, and every
 * change from that controller rebuilds the pages on the UI thread. mActionBanners is replaced
 * alongside the pages so that a tapped position indexes the matching banner. That banner may first
 * switch the selected shop and then open an item or category page for that shop.
 */
package com.zallatro.whicart.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import cn.lightsky.infiniteindicator.IndicatorConfiguration
import cn.lightsky.infiniteindicator.InfiniteIndicator
import cn.lightsky.infiniteindicator.OnPageClickListener
import cn.lightsky.infiniteindicator.Page
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.CategoryController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.utils.ActionBanner
import com.zallatro.whicart.utils.ImageUtil
import com.zallatro.whicart.utils.PicassoLoader
import com.zallatro.whicart.utils.WhicartConst
import com.zallatro.whicart.views.activities.BaseActivity

class AdBannersFragment : Fragment(), BaseController.Listener {

    private lateinit var mBannerIndicator: InfiniteIndicator
    /**
     * Assigned only in updateBanners and kept in the same order as the carousel pages.
     */
    private lateinit var mActionBanners: List<ActionBanner>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_ad_banners, container, false)
        setupBanners(rootView)
        return rootView
    }

    private fun setupBanners(rootView: View) {
        mBannerIndicator = rootView.findViewById(R.id.iiBannerIndicator) as InfiniteIndicator
        val indicatorConfiguration = IndicatorConfiguration.Builder()
                .imageLoader(PicassoLoader())
                .isStopWhileTouch(true)
                .direction(0)
                .onPageClickListener(object : OnPageClickListener {
                    override fun onPageClick(position: Int, page: Page) {
                        val activity: BaseActivity? = (context as? BaseActivity)
                        activity?.let {
                            // Guards against a page position beyond the banner list, e.g. position
                            // 3 with three banners.
                            if (mActionBanners.size <= position) return
                            val banner = mActionBanners[position]
                            val activeShop = ShopsController.getSelected(activity)
                            var shopId = activeShop?.id
                            // Switch to the banner's shop when it differs from the selected one
                            if (banner.actionShopId != null && banner.actionShopId != shopId) {
                                // Example: selected shop 3 and banner shop 7. If shop 7 is found,
                                // it becomes selected and the page opens under 7. If it is not
                                // found, shopId becomes null and the tap ends below.
                                val shop = ShopsController.getShop(activity, banner.actionShopId!!)
                                if (shop != null)
                                    ShopsController.setSelected(activity, shop)
                                shopId = shop?.id
                            }
                            if (shopId == null) return

                            // Opening an item needs both an item and a category id. A category
                            // alone opens the category page, and a banner with neither does
                            // nothing beyond any shop switch.
                            if (banner.actionItemId != null && banner.actionCategoryId != null)
                                CategoryController.openItemDetailsPage(activity, banner.actionItemId!!, banner.actionCategoryId!!, shopId)
                            else if (banner.actionCategoryId != null)
                                CategoryController.openCategoryDetailsPage(activity, banner.actionCategoryId, shopId)
                        }
                    }
                })
                .position(IndicatorConfiguration.IndicatorPosition.Center_Bottom)
                .build()
        mBannerIndicator.init(indicatorConfiguration)
        // Starts with no pages until the first ShopsController change triggers updateBanners.
        mBannerIndicator.notifyDataChange(emptyList())
    }

    private fun updateBanners() {
        val activity = context as? BaseActivity
        if (activity != null) {
            // The fragment's own view id picks the source: the bottom slot shows the constant
            // banner set, and any other placement asks ShopsController.
            val actionBanners: List<ActionBanner> = if (id == R.id.bottomAdBanners) WhicartConst.getBottomAdBanners()
            else ShopsController.getBanners(activity)
            mActionBanners = actionBanners
            val banners = ArrayList<Page>(actionBanners.size)
            actionBanners.forEach {
                val imgUrl = ImageUtil.getImageUrl(it.image)
                // A missing image URL becomes an empty string, and the page title is "Banner "
                // plus the banner id.
                banners.add(Page("Banner " + it.id, imgUrl ?: ""))
            }
            mBannerIndicator.notifyDataChange(banners)
        }
    }

    override fun onPause() {
        super.onPause()
        // Listening stops while paused, so no rebuild happens for an off-screen fragment.
        ShopsController.removeListener(this)
    }

    override fun onResume() {
        super.onResume()
        ShopsController.addListener(this, false)
    }

    override fun dataChanged(sender: BaseController, code: Int) {
        // Changes may arrive off the UI thread, so the rebuild is posted there. Without an
        // attached activity nothing runs, and senders other than ShopsController are ignored.
        activity?.runOnUiThread {
            if (sender is ShopsController) updateBanners()
        }
    }
}
