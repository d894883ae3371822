/*
 * Holds an order as deserialized by Gson, bundling its cart, shop and optional delivery staff,
 * with creation and delivery times read into Date.
 */
package com.zallatro.whicart.utils

import com.google.gson.annotations.SerializedName

import java.util.Date

open class Order(val id: Int, val status: String, val note: String, @SerializedName("address_id") var addressId: Int,
     var cart: Cart, val pin: String, val shop: Shop, @SerializedName("created_at") val createdAt: Date,
     @SerializedName("delivery_time") val deliveryTime: Date, @SerializedName("delivery_staff") val deliveryStaff: DeliveryStaff?)
