/*
 * Banner image with optional shop, item and category ids, which Gson reads from snake_case keys.
 */
package com.zallatro.whicart.utils

import com.google.gson.annotations.SerializedName

data class ActionBanner(
    val id: Int,
    val image: String,
    @SerializedName("action_shop_id") val actionShopId : Int?,
    @SerializedName("action_item_id") val actionItemId : Int?,
    @SerializedName("action_category_id") val actionCategoryId : Int?
)
