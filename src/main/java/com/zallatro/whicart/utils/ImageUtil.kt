/*
 * Turns stored image paths into full URLs and loads them as bitmaps. downloadBitmap resolves the
 * URL with getImageUrl, then hands it to PicassoLoader with a target that reports the bitmap, or
 * null on failure, through the callback.
 */
package com.zallatro.whicart.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

object ImageUtil {

    fun getImageUrlOptional(url: String?): String? {
        // Null or empty input yields null instead of a bare backend address.
        if(url == null || url == "")  {
            return null
        }

        return getImageUrl(url)
    }

    fun getImageUrl (url: String): String {
        var tUrl = url

        if(
            !tUrl.startsWith("http://") &&
            !tUrl.startsWith("https://")
        ) {
            tUrl =  "${Const.BACKEND_URL}${url}"
        }

        // Example: "/img/a.png" first becomes BACKEND_URL + "/img/a.png", then GUMLET_URL is put
        // in front; an external https URL passes through unchanged.
        if (tUrl.startsWith(Const.BACKEND_URL)) {
            tUrl = "${Const.GUMLET_URL}${tUrl}"
        }

        return tUrl
    }

    fun downloadBitmap(context: Context, url: String, callback: (Bitmap?) -> Unit) {
        val imageUrl = getImageUrl(url)

        PicassoLoader().load(context, object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                callback(resource)
            }
            override fun onLoadFailed(error: Drawable?) {
                callback(null)
            }
            override fun onLoadCleared(placeholder: Drawable?){}
        }, imageUrl)
    }
}
