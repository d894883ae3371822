/*
 * Wraps GlideApp.with so callers get Glide requests tied to a context.
 */
package com.zallatro.whicart.utils

import android.content.Context

object CustomImageLoader {

    fun with(context: Context): GlideRequests {
        return GlideApp.with(context)
    }

}
