// Stand-in for the InfiniteIndicator carousel library's Page and OnPageClickListener
// (cn.lightsky.infiniteindicator), which are not served here. A page is a title/id and the image
// (url or resource) handed to the ImageLoader.
package cn.lightsky.infiniteindicator

class Page(val data: String, val res: Any?)

interface OnPageClickListener {
    fun onPageClick(position: Int, page: Page)
}
