package com.zallatro.whicart.utils

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Glide's processor generates GlideApp, GlideRequests and GlideRequest from this module.
 */
@GlideModule
class WhicartGlideModule : AppGlideModule()
