// Stand-in for the InfiniteIndicator carousel library's ImageLoader (cn.lightsky.infiniteindicator),
// which is not served here. The app implements it to load a page's image into its view.
package cn.lightsky.infiniteindicator

import android.content.Context
import android.widget.ImageView

interface ImageLoader {
    fun load(context: Context, targetView: ImageView, res: Any?)
}
