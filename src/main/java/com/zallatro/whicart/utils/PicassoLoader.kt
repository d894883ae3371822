/*
 * Loads images for the infinite-indicator ImageLoader interface and into a bitmap target, both
 * through CustomImageLoader. Each public load picks drawable or bitmap output and passes the
 * request to getImageRequest. That method chooses the load source by its type, center-crops, and
 * on Lollipop or later adds a default placeholder.
 */
package com.zallatro.whicart.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.widget.ImageView

import cn.lightsky.infiniteindicator.ImageLoader

import com.bumptech.glide.request.target.CustomTarget
import com.zallatro.whicart.R

import java.io.File

class PicassoLoader : ImageLoader {
    override fun load(context: Context, targetView: ImageView, res: Any?) {
        // A null source is skipped, leaving the view unchanged.
        if (res != null) {
            val request = CustomImageLoader.with(context).asDrawable()
            getImageRequest(request, res).into(targetView)
        }
    }

    fun load(context: Context, target: CustomTarget<Bitmap>, res: Any) {
        val request = CustomImageLoader.with(context).asBitmap()
        getImageRequest(request, res)
            .into(target)
    }

    private fun <T> getImageRequest(request: GlideRequest<T>, res: Any?): GlideRequest<T> {
        var imageLoader: GlideRequest<T>? = null
        when (res) {
            is String -> imageLoader = request.load(res)
            is File -> imageLoader = request.load(res)
            is Int -> imageLoader = request.load(res)
        }
        // Only String, File and Int sources set imageLoader; any other type makes this !! throw.
        imageLoader = imageLoader!!.centerCrop()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return imageLoader.placeholder(R.drawable.ic_photo_default)
        }
        return imageLoader
    }
}
