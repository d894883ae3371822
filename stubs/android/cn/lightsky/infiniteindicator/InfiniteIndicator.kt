// Stand-in for the InfiniteIndicator carousel view (cn.lightsky.infiniteindicator), which is not
// served here. A small carousel: a ViewPager showing one page at a time, swipeable, each page an
// ImageView loaded through the configured ImageLoader (tagged with its Page); a click on a page
// reports its position and Page to the configured OnPageClickListener. No auto-scrolling.
package cn.lightsky.infiniteindicator

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

class InfiniteIndicator(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private var configuration: IndicatorConfiguration? = null
    private val pages = ArrayList<Page>()
    private val pager = ViewPager(context)
    private val adapter = object : PagerAdapter() {
        override fun getCount() = pages.size

        override fun isViewFromObject(view: View, item: Any) = view === item

        // every page view is rebuilt when the pages change
        override fun getItemPosition(item: Any) = POSITION_NONE

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = pages[position]
            val imageView = ImageView(container.context)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.tag = page
            imageView.setOnClickListener { configuration?.onPageClickListener?.onPageClick(position, page) }
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            configuration?.imageLoader?.load(container.context, imageView, page.res)
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        pager.adapter = adapter
    }

    fun init(configuration: IndicatorConfiguration) {
        this.configuration = configuration
    }

    fun notifyDataChange(pages: List<Page>) {
        this.pages.clear()
        this.pages.addAll(pages)
        adapter.notifyDataSetChanged()
    }
}
