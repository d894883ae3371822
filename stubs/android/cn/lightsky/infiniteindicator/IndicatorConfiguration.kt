// Stand-in for the InfiniteIndicator carousel library's IndicatorConfiguration
// (cn.lightsky.infiniteindicator), which is not served here. isStopWhileTouch, direction and
// position are only stored: the stand-in carousel has no timer and draws no indicator.
package cn.lightsky.infiniteindicator

class IndicatorConfiguration private constructor(builder: Builder) {
    internal val imageLoader: ImageLoader? = builder.imageLoader
    internal val isStopWhileTouch: Boolean = builder.isStopWhileTouch
    internal val direction: Int = builder.direction
    internal val onPageClickListener: OnPageClickListener? = builder.onPageClickListener
    internal val position: IndicatorPosition = builder.position

    enum class IndicatorPosition { Center_Bottom }

    class Builder {
        internal var imageLoader: ImageLoader? = null
        internal var isStopWhileTouch = false
        internal var direction = 0
        internal var onPageClickListener: OnPageClickListener? = null
        internal var position = IndicatorPosition.Center_Bottom

        fun imageLoader(loader: ImageLoader) = apply { imageLoader = loader }
        fun isStopWhileTouch(stop: Boolean) = apply { isStopWhileTouch = stop }
        fun direction(direction: Int) = apply { this.direction = direction }
        fun onPageClickListener(listener: OnPageClickListener) = apply { onPageClickListener = listener }
        fun position(position: IndicatorPosition) = apply { this.position = position }
        fun build() = IndicatorConfiguration(this)
    }
}
