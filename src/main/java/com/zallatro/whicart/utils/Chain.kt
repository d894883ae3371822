/*
 * Describes a store chain parsed from JSON by Gson, carrying its shops, delivery pricing settings,
 * open state and action banners. The delivery, open-state and banner fields are declared nullable,
 * so callers must handle them being null.
 */
package com.zallatro.whicart.utils

import com.google.gson.annotations.SerializedName

data class Chain (
    val id: Int,
    val shops: List<Shop>,
    @SerializedName("least_supported_version") val leastSupportVersion: Int,
    @SerializedName("delivery_threshold") var deliveryThreshold: Float?,
    @SerializedName("delivery_charge") var deliveryCharge: Float?,
    @SerializedName("delivery_base_km") var deliveryBaseKm: Float?,
    @SerializedName("delivery_per_km_charge") var deliveryPerKm: Float?,
    @SerializedName("is_open") var isOpen: Boolean?,
    @SerializedName("action_banners") val actionBanners: List<ActionBanner>?,
    @SerializedName("customer_care_number") val customerCareNumber: String
)
