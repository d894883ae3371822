/*
 * Holds a shop as deserialized by Gson, including offer settings, optional delivery pricing,
 * banners, types and location. The delivery fields, isOpen, deliveryTime, banners, types, image
 * and coordinates are nullable, so callers must handle their absence. Identity is by id alone.
 */
package com.zallatro.whicart.utils

import com.google.gson.annotations.SerializedName

import java.util.Date

open class Shop(
    val id: Int,
    val name: String,
    val code: String,
    @SerializedName("least_supported_version") val leasSupportVersion: Int,
    @SerializedName("offer_enabled") var  offerEnabled : Boolean,
    @SerializedName("offer_threshold")  var offerThreshold: Float,
    @SerializedName("minimum_offer_percentage") var offerPercentBelowThreshold: Float,
    @SerializedName("maximum_offer_percentage") var offerPercentAboveThreshold : Float,
    @SerializedName("delivery_threshold") var deliveryThreshold : Float?,
    @SerializedName("delivery_charge") var deliveryCharge: Float?,
    @SerializedName("delivery_base_km")var deliveryBaseKm: Float?,
    @SerializedName("delivery_per_km_charge")var deliveryPerKm:Float?,
    @SerializedName("created_at") val createdAt: Date,
    @SerializedName("delivery_time") val deliveryTime: String?,
    @SerializedName("customer_care_number")val customerCareNumber: String,
    @SerializedName("is_open")var isOpen : Boolean?,
    @SerializedName("action_banners")val actionBanners: List<ActionBanner>?,
    val types:List<ShopType>?,
    val image:String?,
    val lat:Double?,
    val long : Double?,
val description: String,
val rating : Int
) {
    /**
     * Anything that shows a Shop as a string shows just its name.
     */
    override fun toString(): String {
        return name
    }

    override fun equals(other: Any?)
            : Boolean {
        // Unlike Item, subclasses are accepted: any Shop with the same id is equal, matching
        // hashCode.
        return other != null && other is Shop && other.id == id
    }

    override fun hashCode(): Int {
        return id
    }
}
