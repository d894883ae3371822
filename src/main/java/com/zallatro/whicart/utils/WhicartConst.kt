/*
 * Keeps fixed app settings, such as default coordinates, chain id, shop name, contact and link
 * strings and a delivery-distance limit. It also builds the bottom ad banner list, whose image
 * URLs change once per clock hour.
 */
package com.zallatro.whicart.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object WhicartConst {
    const val CHAIN_DEFAULT_LAT = 11.5620912
    const val CHAIN_DEFAULT_LONG = 75.7552283
    const val SHOP_CHAIN_ID = 2
    const val SHOP_NAME = "democart"
    const val TERMS_AND_CONDITIONS = "http://terms-and-condition.democart.example"
    const val CUSTOMER_CARE_NO = "+910000000000"

    /**
     * Declared nullable, so every reader must handle null even though the value set here is 7.
     */
    val MAX_DELIVERY_DISTANCE_IN_KM:Float? = 7f

    const val APP_SHARE_MESSAGE = "Hi, \n I was using democart for shopping, click below link to start using it " +
            "http://onelink.to/APP_LINK_ID"

    const val FEEDBACK_FORM = "https://forms.gle/FEEDBACK_FORM_ID"
    fun getBottomAdBanners(): List<ActionBanner> {
        val actionList = ArrayList<ActionBanner>()
        // The pattern resolves only to the hour, so every call within one clock hour yields the
        // same stamp, and the banner URLs stay identical until the hour changes.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd-HH", Locale.getDefault())
        val calendar = Calendar.getInstance()
        val timeStamp: String = dateFormat.format(calendar.time)
        // Ten banners are built, with image numbers 1 to 10. Their ids are 1, 2, and then 3 for
        // the remaining eight, and the last three arguments are null for every banner.
        actionList.add(ActionBanner(1, "https://ads.example/democart/ads/1.jpeg?$timeStamp", null, null, null))
        actionList.add(ActionBanner(2, "https://ads.example/democart/ads/2.jpeg?$timeStamp", null, null, null))
        actionList.add(ActionBanner(3, "https://ads.example/democart/ads/3.jpeg?$timeStamp", null, null, null))
        actionList.add(ActionBanner(3, "https://ads.example/democart/ads/4.jpeg?$timeStamp", null, null, null))
        actionList.add(ActionBanner(3, "https://ads.example/democart/ads/5.jpeg?$timeStamp", null, null, null))
        actionList.add(ActionBanner(3, "https://ads.example/democart/ads/6.jpeg?$timeStamp", null, null, null))
        actionList.add(ActionBanner(3, "https://ads.example/democart/ads/7.jpeg?$timeStamp", null, null, null))
        actionList.add(ActionBanner(3, "https://ads.example/democart/ads/8.jpeg?$timeStamp", null, null, null))
        actionList.add(ActionBanner(3, "https://ads.example/democart/ads/9.jpeg?$timeStamp", null, null, null))
        actionList.add(ActionBanner(3, "https://ads.example/democart/ads/10.jpeg?$timeStamp", null, null, null))
        return actionList
    }
}
