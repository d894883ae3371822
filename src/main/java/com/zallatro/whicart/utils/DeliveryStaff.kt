package com.zallatro.whicart.utils

import com.google.gson.annotations.SerializedName

/**
 * The staff member who delivers an order. upiId is null when they take no UPI payments.
 */
data class DeliveryStaff(
    val id: Int,
    @SerializedName("first_name") val firstName: String,
    @SerializedName("last_name") val lastName: String?,
    val phone: String,
    @SerializedName("upi_id") val upiId: String?
) {
    fun name() = if (lastName.isNullOrEmpty()) firstName else "$firstName $lastName"
}
